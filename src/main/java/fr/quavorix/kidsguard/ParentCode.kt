package fr.quavorix.kidsguard

import android.os.SystemClock
import java.math.BigInteger
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Déblocage PARENT.
 *
 * Un code à 6 chiffres (HMAC-SHA256 du jeton sur un créneau de temps, tronqué à 6 chiffres)
 * ouvre une session PARENTALE de durée fixe. Le créneau courant et ses deux voisins sont acceptés.
 * Après 3 échecs, une attente est imposée avant tout nouvel essai.
 */
object ParentCode {
    const val CRENEAU = 600L      // fenêtre de validité du code, en secondes (10 min)
    const val DUREE = 1800L       // durée FIXE d'ouverture parentale, en secondes (30 min)
    const val ESSAIS = 3        // essais avant attente
    const val ATTENTE = 300L   // secondes d'attente après N échecs (5 min)

    sealed class Resultat {
        data class Ok(val jusqu: Long) : Resultat()      // code juste → ouverture jusqu'à epoch s
        data class Faux(val restants: Int) : Resultat()  // code faux
        data class Bloque(val secondes: Long) : Resultat()// attente en cours, en secondes restantes
        object Format : Resultat()                       // saisie invalide
    }

    /** Code à 6 chiffres dérivé de (token, créneau). */
    fun code(token: String, creneau: Long): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(token.toByteArray(), "HmacSHA256"))
        val h = mac.doFinal("kg-parent-unlock:$creneau".toByteArray())
        // The whole digest is read as a non-negative number, and mod 10^6 keeps 0..999999. "%06d"
        // then pads it, e.g. 42 becomes "000042".
        val num = BigInteger(h.joinToString("") { "%02x".format(it) }, 16)
            .mod(BigInteger.valueOf(1_000_000)).toInt()
        return "%06d".format(num)
    }

    /** Vérifie une saisie. En cas de succès, ouvre la session parentale (durée FIXE). */
    fun essayer(cfg: Config, saisie: String): Resultat {
        val now = System.currentTimeMillis() / 1000
        val nowReel = SystemClock.elapsedRealtime() / 1000
        // un reboot alors qu'on était bloqué ré-arme une attente de 5 min (anti-contournement)
        if (cfg.parentBloqueJusqu != 0L && cfg.parentBoot != cfg.demarrage) {
            cfg.parentBloqueJusqu = now + ATTENTE; cfg.parentBloqueJusquReel = nowReel + ATTENTE; cfg.parentBoot = cfg.demarrage
        }
        if (cfg.parentBloqueJusqu != 0L) {
            // attente effective = le PLUS GRAND des deux compteurs (changer l'heure ne la raccourcit pas)
            val w = maxOf(cfg.parentBloqueJusqu - now, cfg.parentBloqueJusquReel - nowReel)
            if (w > 0) return Resultat.Bloque(w)
            // Once the wait expires, the failure count starts over at zero.
            cfg.parentBloqueJusqu = 0L; cfg.parentBloqueJusquReel = 0L; cfg.parentEchecs = 0   // attente expirée
        }
        val saisieNorm = saisie.replace(Regex("[\\s-]"), "")
        if (!saisieNorm.matches(Regex("[0-9]{6}"))) return Resultat.Format
        // Slot index, e.g. now = 1 200 s gives c = 2, so codes for slots 1, 2 and 3 pass.
        val c = now / CRENEAU
        // les trois créneaux sont toujours tous comparés
        var valide = false
        // All three slots are checked with no early exit, so the time taken doesn't depend on
        // which slot matched. A code stays accepted from one slot before to one slot after its
        // own.
        for (creneau in listOf(c - 1, c, c + 1)) {
            if (MessageDigest.isEqual(saisieNorm.toByteArray(), code(cfg.token, creneau).toByteArray())) valide = true
        }
        if (!valide) {
            cfg.parentEchecs += 1
            Etat.evenementsParent.add(Evenement(horodatage(now), false, null))
            // Faux reports attempts left, e.g. after one failure it gives 3 − 1 = 2.
            return if (cfg.parentEchecs >= ESSAIS) {
                cfg.parentBloqueJusqu = now + ATTENTE; cfg.parentBloqueJusquReel = nowReel + ATTENTE; cfg.parentBoot = cfg.demarrage
                Resultat.Bloque(ATTENTE)
            } else Resultat.Faux(ESSAIS - cfg.parentEchecs)
        }
        cfg.parentEchecs = 0
        cfg.parentJusqu = now + DUREE          // durée FIXE
        cfg.parentJusquReel = nowReel + DUREE  // témoin monotone de la durée réelle
        cfg.parentBoot = cfg.demarrage         // marque la session au démarrage courant
        Etat.evenementsParent.add(Evenement(horodatage(now), true, horodatage(cfg.parentJusqu)))
        return Resultat.Ok(cfg.parentJusqu)
    }

    /** Session parentale encore ouverte ?
     *  DOUBLE conformité : horloge murale ET horloge monotone doivent être dans la durée fixe,
     *  et le code ne survit pas à un reboot de l'appareil (parentBoot invalidé). */
    fun actif(cfg: Config): Boolean {
        val now = System.currentTimeMillis() / 1000
        val nowReel = SystemClock.elapsedRealtime() / 1000
        return cfg.parentJusqu > now && cfg.parentJusquReel > nowReel && cfg.parentBoot == cfg.demarrage
    }

    /** Termine la session parentale immédiatement.
     *  Retourne vrai si une session était effectivement ouverte. */
    fun terminer(cfg: Config): Boolean {
        // The state is read before the fields are cleared, otherwise it would always be false.
        val c = actif(cfg)
        cfg.parentJusqu = 0L
        cfg.parentJusquReel = 0L
        return c
    }

    /**
     * Locale.ROOT keeps ASCII digits. The device time zone applies.
     */
    private val FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
    fun horodatage(epoch: Long): String = FORMAT.format(Date(epoch * 1000))

    data class Evenement(val ts: String, val ok: Boolean, val until: String?)
}
