package fr.quavorix.kidsguard

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.AlarmClock

/**
 * L'appli Horloge / Réveil, qu'on peut remettre au premier plan pendant un temps limité.
 *
 * On lance l'appli qui répond à « afficher les alarmes ». Elle change d'un appareil à
 * l'autre : on la demande donc à Android, et on s'en souvient.
 */
object Reveil {

    /**
     * Startup window: opened at t=10 000, jusqu is 190 000, so until 13 000 any app may be in
     * front; after that, only the clock, up to 190 000.
     */
    const val DEMARRAGE = 3_000L

    /** Durée accordée au réveil après son ouverture. */
    const val GRACE = 180_000L

    /** L'intention « afficher les alarmes », lancée dans une nouvelle tâche. */
    private fun intention() =
        Intent(AlarmClock.ACTION_SHOW_ALARMS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private var cherche = false
    private var horloge: String? = null

    /**
     * L'appli à réveiller, ou `null` s'il n'y en a pas une qu'on puisse viser — y compris
     * quand c'est le système (« android ») qui répond.
     */
    fun paquet(ctx: Context): String? {
        if (!cherche) {
            horloge = runCatching {
                ctx.packageManager.resolveActivity(intention(), 0)
                    ?.activityInfo?.packageName
            }.getOrNull()?.takeIf { it != "android" }
            // Set even when nothing was found, so the lookup runs once per process and a null
            // result is remembered too.
            cherche = true
        }
        return horloge
    }

    /**
     * Le réveil est-il permis ?
     *
     * Exigé : qu'on sache quoi réveiller, une grâce accordée, et encore dans les temps. Passé
     * les [DEMARRAGE] premières millisecondes de la grâce, il faut en plus que le réveil soit
     * l'appli au premier plan.
     */
    fun permis(now: Long, jusqu: Long, devant: String, horloge: String?): Boolean =
        horloge != null &&
            jusqu != 0L && now < jusqu &&
            (now < jusqu - (GRACE - DEMARRAGE) || devant == horloge)

    /**
     * Faut-il laisser le réveil au premier plan ? La grâce est effacée dès qu'elle ne
     * s'applique plus.
     */
    fun prioritaire(ctx: Context, devant: String): Boolean {
        if (Etat.reveilJusqu == 0L) return false
        val ok = permis(SystemClock.elapsedRealtime(), Etat.reveilJusqu, devant, paquet(ctx))
        // Once refused, the grace is gone: the clock coming back to the front later does not
        // restore it.
        if (!ok) Etat.reveilJusqu = 0L
        return ok
    }

    /**
     * Remettre le réveil au premier plan, et accorder la grâce seulement si l'ouverture a
     * réussi.
     */
    fun ouvrir(ctx: Context): Boolean {
        paquet(ctx) ?: return false
        val ok = runCatching { ctx.startActivity(intention()) }.isSuccess
        // A failed launch also wipes any grace still running.
        Etat.reveilJusqu = if (ok) SystemClock.elapsedRealtime() + GRACE else 0L
        return ok
    }
}
