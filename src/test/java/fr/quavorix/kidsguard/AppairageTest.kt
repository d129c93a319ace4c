/*
 * Drives AppairageActivity under Robolectric against the local ServeurEssai inherited from Essai.
 * It covers the pairing form, the refusal messages, the pairing link, the permission status rows,
 * the parent code and the device-admin request. Each test builds a fresh screen with ecran, sets
 * inputs on its views and clicks. It then reads the views directly, or lets attendre and
 * main-looper idling run the background work until the screen changes. Pairing state is read back
 * through Config(app), so the assertions check both what the screen shows and what was stored.
 */
package fr.quavorix.kidsguard

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AppairageTest : Essai() {

    /**
     * setup() takes the activity through create, start and resume before get() returns it; an
     * intent is passed only when a test supplies one, such as a pairing link.
     */
    private fun ecran(intent: Intent? = null) =
        (if (intent == null) Robolectric.buildActivity(AppairageActivity::class.java)
        else Robolectric.buildActivity(AppairageActivity::class.java, intent)).setup().get()

    private fun AppairageActivity.texte(id: Int) = findViewById<TextView>(id).text.toString()
    private fun AppairageActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Returns the message shown after one attempt. The wait needs the button enabled again and a
     * message that differs from the one before the click, so each chained call must produce a new
     * text or attendre fails once its rounds run out.
     */
    private fun AppairageActivity.relier(code: String): String {
        findViewById<EditText>(R.id.serveur).setText(serveur.adresse)
        findViewById<EditText>(R.id.code).setText(code)
        val avant = texte(R.id.retour)
        findViewById<Button>(R.id.relier).performClick()
        attendre { findViewById<Button>(R.id.relier).isEnabled && texte(R.id.retour) != avant }
        return texte(R.id.retour)
    }

    @Test
    fun leLanceurOuvreLeFormulaire() {
        val a = ecran()
        assertTrue(a.visible(R.id.bloc_appairage))
        assertEquals(Config.SERVEUR_DEFAUT, a.texte(R.id.serveur))
        assertTrue(a.visible(R.id.relier))
    }

    @Test
    fun unBonCodeRelieEtLanceLAgent() {
        val a = ecran()
        a.findViewById<EditText>(R.id.serveur).setText(serveur.adresse)
        a.findViewById<EditText>(R.id.code).setText("abc123")
        a.findViewById<Button>(R.id.relier).performClick()
        // Pairing finishes off the main thread, so the test waits until both the stored config and
        // the status block show it.
        attendre { Config(app).appaire && a.visible(R.id.bloc_etat) }
        // The token and the name come from the fixed reply ServeurEssai gives to the appairer
        // path.
        assertEquals("jeton-essai", Config(app).token)
        assertEquals(a.getString(R.string.etat_titre_prenom, "Léa"), a.texte(R.id.titre_etat))
        assertEquals(AgentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun chaqueRefusASonMessage() {
        val a = ecran()
        // The server still answers 200 here and would pair, so this refusal has to come from the
        // code length check before any request.
        assertEquals(a.getString(R.string.appairage_code_court), a.relier("ABC"))
        // statut applies to every path on the server, so each status below refuses the pairing
        // request itself.
        serveur.statut = 404
        assertEquals(a.getString(R.string.appairage_inconnu), a.relier("ABC123"))
        serveur.statut = 409
        assertEquals(a.getString(R.string.appairage_perime), a.relier("ABC124"))
        serveur.statut = 429
        assertEquals(a.getString(R.string.appairage_trop), a.relier("ABC125"))
        serveur.arreter()
        // With the server stopped the connection fails, and the message names the address that was
        // tried.
        assertEquals(a.getString(R.string.appairage_injoignable, serveur.adresse), a.relier("ABC126"))
        // None of the refused attempts left a token behind.
        assertEquals("", Config(app).token)
    }

    @Test
    fun leLienRemplitEtRelieUneSeuleFois() {
        val lien = { code: String ->
            Intent(Intent.ACTION_VIEW, Uri.parse("https://moteur.example/appairer?code=$code&s=${serveur.adresse}"))
        }
        // The link carries both the code and the server address in its query, so pairing starts
        // without the form being filled in.
        val c = Robolectric.buildActivity(AppairageActivity::class.java, lien("abc123")).setup()
        attendre { Config(app).appaire }
        assertEquals(serveur.adresse, Config(app).serveur)
        // The backup server is the link's own scheme and host, without its path or query.
        assertEquals("https://moteur.example", Config(app).serveurSecours)
        Config(app).serveur = "http://ailleurs.example"
        // A second link on the already paired screen leaves the server as the test set it, so a
        // link is acted on only once.
        c.newIntent(lien("ZZZ999"))
        assertEquals("http://ailleurs.example", Config(app).serveur)
    }

    @Test
    fun lesAutorisationsSuiventLeTelephone() {
        appairer()
        val a = ecran()
        val position = a.texte(R.id.etat_position)
        assertEquals(a.getString(R.string.aut_manque), position)
        assertTrue(a.visible(R.id.aut_position))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Advancing the main clock two seconds lets the screen refresh its rows after each change
        // to permissions or settings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(a.getString(R.string.position_premier_plan), a.texte(R.id.etat_position))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Background location granted but location switched off still reports a problem, not
        // aut_ok.
        assertEquals(a.getString(R.string.position_coupee), a.texte(R.id.etat_position))
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(a.getString(R.string.aut_ok), a.texte(R.id.etat_position))
        assertTrue(!a.visible(R.id.aut_position))
        // Le réglage restreint : l'étape suit le mode de l'app-op.
        shadowOf(app.getSystemService(android.app.AppOpsManager::class.java))
            .setMode("android:access_restricted_settings", android.os.Process.myUid(), app.packageName, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(a.getString(R.string.aut_access_etape1), a.texte(R.id.note_access_restreint))
    }

    @Test
    fun leCodeParentOuvreUneSessionEtLimiteLesEssais() {
        val cfg = appairer()
        val a = ecran()
        fun essayer(code: String): String {
            a.findViewById<EditText>(R.id.parent_code).setText(code)
            a.findViewById<Button>(R.id.parent_liberer).performClick()
            return a.texte(R.id.parent_retour)
        }
        assertEquals(a.getString(R.string.parent_format), essayer("12ab"))
        // The right code is derived from the token and the current time slot, which is the number
        // of seconds since the epoch divided by ParentCode.CRENEAU.
        val bon = ParentCode.code(cfg.token, System.currentTimeMillis() / 1000 / ParentCode.CRENEAU)
        // Adding 500000 modulo one million always changes the code while keeping six digits; for
        // example, 123456 becomes 623456 and 700000 becomes 200000.
        val faux = ((bon.toInt() + 500_000) % 1_000_000).toString().padStart(6, '0')
        assertEquals(a.getString(R.string.parent_faux, 2), essayer(faux))
        val ouvert = essayer(bon)
        // The expected end time formats parentJusqu, which is in seconds, as HH:mm in the default
        // time zone.
        val fin = SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(cfg.parentJusqu * 1000))
        assertEquals(a.getString(R.string.parent_actif, fin), ouvert)
        assertTrue(ParentCode.actif(cfg))
        ParentCode.terminer(cfg)
        // After the session is ended, more wrong codes use up the tries until the next one reports
        // the block.
        essayer(faux); essayer(faux)
        assertEquals(a.getString(R.string.parent_bloque, 5), essayer(faux))
        // L'heure du téléphone avancée de dix minutes ne lève pas l'attente.
        cfg.parentBloqueJusqu -= 600
        // ParentCode.essayer is called directly, so this check does not depend on the screen.
        assertTrue(ParentCode.essayer(cfg, bon) is ParentCode.Resultat.Bloque)
    }

    @Test
    fun lAdministrateurSeDemandeDepuisLEcranEtPrevientAuRetrait() {
        appairer()
        val a = ecran()
        a.findViewById<Button>(R.id.aut_admin).performClick()
        val demande = shadowOf(app).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, demande.action)
        assertEquals(a.getString(R.string.aut_admin_note), demande.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION))
        // The component to grant is taken from the request itself, so the test grants exactly what
        // the screen asked for.
        val admin = demande.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN)!!
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(a.getString(R.string.aut_ok), a.texte(R.id.etat_admin))
        // onDisableRequested returns the warning text shown when the admin right is about to be
        // removed.
        assertEquals(a.getString(R.string.admin_avertissement), AdminReceiver().onDisableRequested(a, Intent()))
    }
}
