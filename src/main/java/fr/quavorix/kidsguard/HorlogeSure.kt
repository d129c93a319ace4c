package fr.quavorix.kidsguard

/**
 * Repère temps fiable pour archiver les événements. L'heure murale du
 * téléphone peut être reculée ; on ancre donc l'heure murale à un temps écoulé
 * depuis le démarrage (`elapsed`), qui ne recule PAS si l'horloge murale est
 * modifiée. Hors ancrage valide, l'heure retenue ne descend jamais sous le
 * plancher `mur` (mur = max).
 *
 * Logique pure (sans dépendance Android) = testable. Le redémarrage est signalé
 * par l'appelant (`memeDemarrage`) ou par une valeur `elapsed` < ancre.
 */
class HorlogeSure(var mur: Long = 0L, var boot: Long = 0L) {

    /**
     * Heure à utiliser pour horodater l'événement.
     * - ancre valide (mur > 0, même démarrage, elapsed >= boot) : mur + temps
     *   écoulé depuis l'ancre ;
     * - sinon : mur = max(mur, heureTel), ré-ancré sur elapsed.
     */
    fun maintenant(elapsed: Long, murTel: Long, memeDemarrage: Boolean): Long {
        // The anchor is valid, so for example mur=1000, boot=200, elapsed=500 gives 1300, whatever
        // the phone clock says.
        if (mur > 0 && memeDemarrage && elapsed >= boot) {
            // Reconstitue l'heure murale depuis le temps écoulé.
            return mur + (elapsed - boot)
        }
        // Taking the maximum keeps a phone clock that was moved back from lowering the time.
        mur = maxOf(murTel, mur)
        // The anchor moves to the current elapsed, so later calls count from here.
        boot = elapsed
        return mur
    }

    /**
     * Recalage sur une heure de référence, ancrée à l'elapsed courant.
     */
    fun caler(epochMs: Long, elapsed: Long) { mur = epochMs; boot = elapsed }
}
