package fr.quavorix.kidsguard

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.telecom.TelecomManager

/**
 * Téléphone : appel d'urgence et reconnaissance des apps de téléphonie, qui restent
 * prioritaires pendant un appel ou pendant la fenêtre d'urgence.
 */
object Telephone {

    /** Durée de la fenêtre d'urgence ouverte par [composer]. */
    const val GRACE = 90_000L

    /** Début de la fenêtre pendant lequel toute app reste prioritaire. */
    private const val DEMARRAGE = 3_000L

    /** Numéro d'urgence composé. */
    const val NUMERO = "112"

    /** Ouvre le composeur sur le numéro d'urgence et ouvre la fenêtre d'urgence. */
    fun composer(ctx: Context) {
        // The window is set before dialing, so it stays open even if no dialer starts.
        Etat.urgenceJusqu = SystemClock.elapsedRealtime() + GRACE
        runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:$NUMERO")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** Appel en cours ou sonnerie. */
    fun enAppel(ctx: Context): Boolean {
        val mode = (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode
        // MODE_RINGTONE also counts an incoming call that is still ringing.
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE
    }

    /** Paquets de téléphonie connus ; s'y ajoute le composeur par défaut. */
    private val SYSTEME = setOf(
        "com.android.incallui",
        "com.android.phone",
        "com.android.server.telecom",
        "com.android.dialer",
        "com.google.android.dialer",
        "com.samsung.android.incallui",
        "com.huawei.contacts",
    )

    /** Vrai pour un paquet de téléphonie connu ou pour le composeur par défaut. */
    fun estTelephonie(ctx: Context, paquet: String): Boolean =
        paquet.isNotEmpty() && (
            paquet in SYSTEME ||
                runCatching { (ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager).defaultDialerPackage }.getOrNull() == paquet
        )

    /**
     * Vrai pendant un appel, ou pendant la fenêtre d'urgence : passé DEMARRAGE, seules
     * les apps de téléphonie restent prioritaires.
     */
    fun prioritaire(ctx: Context, paquet: String): Boolean {
        // A call in progress or ringing overrides the window, so every app is priority.
        if (enAppel(ctx)) return true
        val now = SystemClock.elapsedRealtime()
        if (now >= Etat.urgenceJusqu) return false
        // urgenceJusqu − (GRACE − DEMARRAGE) is the dial time plus DEMARRAGE. Dialing at t = 0
        // sets the end to 90 000, so this turns true at 3 000. From then on, only telephony apps
        // stay priority until 90 000.
        val ecoule = now >= Etat.urgenceJusqu - (GRACE - DEMARRAGE)
        return !(ecoule && !estTelephonie(ctx, paquet))
    }

}
