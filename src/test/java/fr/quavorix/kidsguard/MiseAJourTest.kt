package fr.quavorix.kidsguard

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import java.security.MessageDigest
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MiseAJourTest : Essai() {

    private fun annonce(sha: String) = JSONObject().put("apk", JSONObject().put("version_code", 37)
        .put("version_name", "1.0.0").put("url", "/telephone/KidsGuard.apk").put("sha256", sha))

    @Test
    fun uneVersionAnnonceeEstVerifieePuisInstallee() {
        appairer()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pris ici : sous Robolectric, deux fils qui le créent ensemble en auraient chacun un.
        val installateur = app.packageManager.packageInstaller
        serveur.apk = "un apk".toByteArray()
        serveur.reponse = annonce("00")
        service(AgentService::class.java)
        attendre { Etat.majEtat == "empreinte" }
        val a = Robolectric.buildActivity(AppairageActivity::class.java).setup().get()
        assertEquals(a.getString(R.string.maj_versions_dispo, "0.9.9", "1.0.0"),
            a.findViewById<TextView>(R.id.maj_versions).text.toString())
        // La bonne empreinte, puis le bouton qui force un nouvel essai.
        val sha = MessageDigest.getInstance("SHA-256").digest(serveur.apk).joinToString("") { "%02x".format(it) }
        serveur.reponse = annonce(sha)
        val n = serveur.rapports.size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        attendre { serveur.rapports.size > n && MiseAJour.dernierApk?.optString("sha256") == sha }
        a.findViewById<Button>(R.id.maj_forcer).performClick()
        attendre { a.findViewById<TextView>(R.id.maj_retour).text.isNotEmpty() }
        assertEquals("Téléchargement de la 1.0.0 lancé", a.findViewById<TextView>(R.id.maj_retour).text.toString())
        attendre { installateur.mySessions.isNotEmpty() }
        assertEquals(app.packageName, installateur.mySessions[0].appPackageName)
    }

    @Test
    fun leRetourDeLInstallateurFixeLEtat() {
        val recepteur = MiseAJourReceiver()
        val statut = { s: Int -> Intent().putExtra(PackageInstaller.EXTRA_STATUS, s) }
        recepteur.onReceive(app, statut(PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")))
        assertEquals("confirmation", Etat.majEtat)
        assertTrue(Autopilote.arme)
        recepteur.onReceive(app, statut(PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signature"))
        assertEquals("refusee|1 signature", Etat.majEtat)
        recepteur.onReceive(app, statut(PackageInstaller.STATUS_SUCCESS))
        assertEquals("", Etat.majEtat)
    }
}
