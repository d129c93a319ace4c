package fr.quavorix.kidsguard

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Mise à jour de l'agent.
 *
 * Quand le serveur publie un APK de code plus récent que celui installé,
 * l'APK est téléchargé, son empreinte SHA-256 vérifiée s'il en donne une,
 * puis il est installé via une session `PackageInstaller`.
 *
 * Si l'installateur demande une confirmation, elle est ouverte avec une
 * notification pour la rouvrir (voir [ouvrirConfirmation] et
 * [Autopilote.armerMiseAJour]).
 */
object MiseAJour {
    private const val TAG = "KidsGuard"
    const val ACTION = "fr.quavorix.kidsguard.MISE_A_JOUR"

    // Délai avant de rouvrir une confirmation restée sans réponse.
    private const val FENETRE = 3 * 60_000L

    /** Pause entre deux téléchargements d'un même code publié. */
    private const val RETENTE = 6 * 60 * 60_000L

    @Volatile private var enCours = false
    @Volatile private var prochainEssai = 0L
    @Volatile private var codeTente = 0L

    // Confirmation en attente et moment où elle a été ouverte.
    @Volatile private var confirmation: Intent? = null
    @Volatile private var confirmationOuverte = 0L

    // Dernier APK publié, repris par [forcer].
    @Volatile var dernierApk: JSONObject? = null
        private set
    @Volatile private var derniereApi: Api? = null

    fun installee(ctx: Context): Long {
        val i = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) i.longVersionCode
        else @Suppress("DEPRECATION") i.versionCode.toLong()
    }

    fun autorisee(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    fun examiner(ctx: Context, api: Api, apk: JSONObject?) {
        if (apk != null) { dernierApk = apk; derniereApi = api }
        if (apk == null || enCours) return
        val code = apk.optLong("version_code", 0)
        if (code <= installee(ctx)) {
            // Déjà à jour : plus d'état ni de confirmation en attente.
            Etat.majEtat = ""
            confirmation = null
            return
        }
        // Une confirmation restée sans réponse plus de FENETRE est rouverte
        // si l'écran est allumé.
        val attente = confirmation
        if (Etat.majEtat == "confirmation" && attente != null && code == codeTente &&
            SystemClock.elapsedRealtime() - confirmationOuverte > FENETRE) {
            val ecranAllume = (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
            if (ecranAllume) {
                Log.i(TAG, "Mise à jour $code : confirmation rouverte")
                ouvrirConfirmation(ctx, attente)
                return
            }
        }
        if (!autorisee(ctx)) {
            // Sans l'autorisation d'installer, inutile de télécharger ;
            // l'état le signale.
            if (Etat.majEtat != "non_autorisee") {
                Log.w(TAG, "Mise à jour $code publiée mais « applications inconnues » non accordé")
            }
            Etat.majEtat = "non_autorisee"
            return
        }
        if (code == codeTente && SystemClock.elapsedRealtime() < prochainEssai) return
        enCours = true
        Thread({ try { lancer(ctx, api, apk, code) } finally { enCours = false } },
               "kidsguard-maj").start()
    }

    /** Force une mise à jour : retente ou reconfirme tout de suite. */
    fun forcer(ctx: Context): String {
        val apk = dernierApk
        val api = derniereApi
        if (apk == null || api == null) return "version publiée pas encore connue, réessayer dans une minute"
        val code = apk.optLong("version_code", 0)
        val nom = apk.optString("version_name", code.toString())
        if (code <= installee(ctx)) { Etat.majEtat = ""; return "déjà à jour (${Config.VERSION})" }
        val attente = confirmation
        if (Etat.majEtat == "confirmation" && attente != null && code == codeTente) {
            ouvrirConfirmation(ctx, attente)
            return "confirmation rouverte : toucher « Installer »"
        }
        if (!autorisee(ctx)) { Etat.majEtat = "non_autorisee"; return "autoriser d'abord « Installer des applications inconnues »" }
        if (enCours) return "téléchargement de la $nom en cours"
        // Remettre à zéro le délai de reprise pour un vrai re-essai.
        prochainEssai = 0; codeTente = 0
        examiner(ctx, api, apk)
        return "téléchargement de la $nom lancé"
    }

    private fun lancer(ctx: Context, api: Api, apk: JSONObject, code: Long) {
        codeTente = code
        // Armé avant le téléchargement : un échec ne relance pas tout de suite
        // un nouvel essai pour le même code.
        prochainEssai = SystemClock.elapsedRealtime() + RETENTE
        val url = api.adresseCourante + apk.optString("url", "/telephone/KidsGuard.apk")
        val f = File(ctx.cacheDir, "KidsGuard-$code.apk")
        Etat.majEtat = "en_cours"
        try {
            telecharger(url, f)
            val attendu = apk.optString("sha256", "")
            if (attendu.isNotEmpty() && !sha256(f).equals(attendu, ignoreCase = true)) {
                Log.w(TAG, "Mise à jour $code : empreinte différente, APK écarté")
                Etat.majEtat = "empreinte"
                return
            }
            installer(ctx, f, code)
            Log.i(TAG, "Mise à jour $code soumise à l'installateur")
        } catch (e: Exception) {
            Log.w(TAG, "Mise à jour $code : ${e.javaClass.simpleName} ${e.message.orEmpty()}")
            Etat.majEtat = ("erreur|" + "${e.javaClass.simpleName} ${e.message.orEmpty()}").take(120)
        } finally {
            f.delete()
        }
    }

    private fun telecharger(url: String, dest: File) {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 15_000
            c.readTimeout = 60_000
            c.setRequestProperty("User-Agent", "KidsGuard-Android/${Config.VERSION}")
            if (c.responseCode != 200) error("HTTP ${c.responseCode}")
            c.inputStream.use { ins -> dest.outputStream().use { ins.copyTo(it) } }
        } finally {
            c.disconnect()
        }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(65536)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun installer(ctx: Context, fichier: File, code: Long) {
        val packageInstaller = ctx.packageManager.packageInstaller
        // Abandonner les sessions restées ouvertes.
        packageInstaller.mySessions.forEach { runCatching { packageInstaller.abandonSession(it.sessionId) } }
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Installer sans confirmation quand le système le permet.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = packageInstaller.createSession(params)
        packageInstaller.openSession(sessionId).use { session ->
            session.openWrite("KidsGuard.apk", 0, fichier.length()).use { out ->
                fichier.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val retour = Intent(ctx, MiseAJourReceiver::class.java).setAction(ACTION)
            val pi = PendingIntent.getBroadcast(ctx, code.toInt(), retour,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    // MUTABLE : PackageInstaller ajoute le statut (et la
                    // confirmation) à cet intent, il faut pouvoir le remplir.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            session.commit(pi.intentSender)
        }
    }

    /**
     * Appelé par le récepteur quand l'installateur demande confirmation.
     *
     * Ouvre la confirmation et affiche une notification qui permet de la
     * rouvrir.
     */
    fun ouvrirConfirmation(ctx: Context, confirmation: Intent) {
        confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        this.confirmation = confirmation
        confirmationOuverte = SystemClock.elapsedRealtime()
        Autopilote.armerMiseAJour()
        val pi = PendingIntent.getActivity(ctx, 0, confirmation,
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        val notif = Notification.Builder(ctx, "kidsguard_avert")
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText(ctx.getString(R.string.maj_notif))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(3, notif)
        runCatching { ctx.startActivity(confirmation) }
    }
}
