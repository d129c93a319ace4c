package fr.quavorix.kidsguard

import android.os.SystemClock

/**
 * Pendant quelques minutes après une mise à jour soumise, la sentinelle accepte d'elle-même
 * la confirmation de l'installateur.
 */
object Autopilote {
    const val DUREE = 5 * 60_000L

    @Volatile private var jusqu = 0L

    fun armerMiseAJour() {
        jusqu = SystemClock.elapsedRealtime() + DUREE
    }

    val arme: Boolean get() = SystemClock.elapsedRealtime() < jusqu
}
