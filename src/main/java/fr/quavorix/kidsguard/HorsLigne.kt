package fr.quavorix.kidsguard

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Règles hors ligne : le dernier plan (`plan`) et le reste du jour (`reste`) reçus du serveur
 * sont appliqués sur place, sur une horloge sûre, quand le serveur se tait plus de [DELAI].
 */
object HorsLigne {
    /** Silence (en secondes) après lequel le plan prend le relais. */
    const val DELAI = 60L

    @Volatile var plan: Plan? = null
    @Volatile var reste: Reste? = null
    /** Usage depuis le dernier contact (le serveur compte ce qui précède). */
    val compteur = Compteur()
    private val horloge = HorlogeSure()
    private val depuis = SystemClock.elapsedRealtime()
    private var dernierCompte = 0L

    /** Vrai quand les règles du plan s'appliquent faute de serveur. */
    @Volatile var actif = false
    @Volatile private var decision: Decision? = null
    @Volatile private var jour = ""

    private fun entiers(o: JSONObject?): Map<String, Int> =
        o?.keys()?.asSequence()?.associateWith { o.optInt(it) } ?: emptyMap()

    private fun textes(o: JSONObject?): Map<String, String> =
        o?.keys()?.asSequence()?.associateWith { o.optString(it) } ?: emptyMap()

    private fun liste(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }

    private fun lirePlan(o: JSONObject): Plan {
        val catInfo = o.optJSONObject("catInfo")
        val sites = o.optJSONObject("sites")
        val jours = o.optJSONArray("jours") ?: JSONArray()
        return Plan(
            o.optString("sig"), o.optString("tz"), o.optString("today"),
            o.optString("motifQuota"), o.optString("motifDevoirs"),
            catInfo?.keys()?.asSequence()?.associateWith {
                val c = catInfo.optJSONObject(it) ?: JSONObject()
                c.optString("label", it) to c.optString("icone")
            } ?: emptyMap(),
            (0 until jours.length()).mapNotNull { i ->
                val j = jours.optJSONObject(i) ?: return@mapNotNull null
                val devoirs = j.optJSONArray("devoirs") ?: JSONArray()
                JourPlan(
                    j.optString("d"), j.optInt("minutes"), j.optString("debut", "00:00"),
                    j.optString("fin", "24:00"), entiers(j.optJSONObject("cats")),
                    entiers(j.optJSONObject("apps")),
                    (0 until devoirs.length()).mapNotNull { k ->
                        devoirs.optJSONArray(k)?.let { it.optString(0) to it.optString(1) }
                    },
                )
            },
            textes(o.optJSONObject("pk")), liste(o.optJSONArray("libres")).toSet(),
            liste(o.optJSONArray("devoirs")).toSet(),
            textes(o.optJSONObject("ak")), textes(o.optJSONObject("an")),
            sites?.keys()?.asSequence()?.associateWith {
                val s = sites.optJSONObject(it) ?: JSONObject()
                Triple(s.optString("label", it), s.optString("icone"), s.optInt("secondes"))
            } ?: emptyMap(),
            textes(o.optJSONObject("sk")),
            o.optString("semaineFin").ifEmpty { null },
            Regle.depuis(o.optJSONArray("regles")),
        )
    }

    private fun lireReste(o: JSONObject) = Reste(
        o.optString("day"), o.optInt("r"), o.optBoolean("parent"), o.optBoolean("pause"),
        entiers(o.optJSONObject("cats")), entiers(o.optJSONObject("apps")),
        entiers(o.optJSONObject("sites")),
        if (o.has("semaine")) o.optInt("semaine") else null,
        o.optLong("maintenant"),
    )

    /** Contact avec le serveur : on garde son plan, on recale l'horloge, on repart de zéro. */
    fun contact(r: JSONObject) {
        r.optJSONObject("plan")?.let { plan = lirePlan(it) }
        r.optJSONObject("reste")?.let { o ->
            val nouveau = lireReste(o)
            reste = nouveau
            if (nouveau.maintenant > 0) horloge.caler(nouveau.maintenant, SystemClock.elapsedRealtime())
        }
        compteur.vider()
        actif = false
        decision = null
        Etat.verrouHorsLigne = false
    }

    private fun maintenant() =
        horloge.maintenant(SystemClock.elapsedRealtime(), System.currentTimeMillis(), true)

    /** Catégorie locale d'un paquet, d'après ce qu'il déclare au système. */
    private fun locale(ctx: Context): (String) -> String? = { p ->
        when (runCatching { ctx.packageManager.getApplicationInfo(p, 0).category }.getOrNull()) {
            ApplicationInfo.CATEGORY_GAME -> "jeu"
            ApplicationInfo.CATEGORY_VIDEO -> "video"
            else -> null
        }
    }

    /** Compte le temps écoulé depuis le dernier appel, écran allumé ou diffusion en cours. */
    fun compter(ecran: Boolean, casts: Set<String>) {
        val t = SystemClock.elapsedRealtime()
        val s = if (dernierCompte == 0L) 0 else ((t - dernierCompte) / 1000).toInt()
        dernierCompte = t
        if (!ecran && casts.isEmpty()) return
        val j = Decompte.jourEtMinute(maintenant(), plan?.tz ?: "").first
        compteur.actif(j, s)
        if (ecran) compteur.app(j, Etat.premierPlan, s)
        casts.forEach { compteur.app(j, it, s) }
    }

    /** Le serveur ne répond pas : passé [DELAI], le plan décide, ou à défaut le verrou hors ligne. */
    fun decider(ctx: Context) {
        if (Etat.silence(depuis) < DELAI) return
        val p = plan
        val r = reste
        val d = if (p == null || r == null) null else {
            val (j, minute) = Decompte.jourEtMinute(maintenant(), p.tz)
            jour = j
            Decompte.evaluer(p, r, compteur, j, minute, locale(ctx))
        }
        decision = d
        if (d == null || d.perime) {
            actif = false
            Etat.verrouille = false
            Etat.verrouHorsLigne = true
            return
        }
        actif = true
        Etat.verrouHorsLigne = false
        Etat.verrouille = d.verrou
        Etat.motifVerrou = d.motif
        Etat.restant = d.restant
        Etat.quota = d.quota
        Etat.plafonds = d.plafonds
    }

    /** L'appli [paquet] est-elle à fermer selon le plan ? */
    fun fermeture(ctx: Context, paquet: String): Fermeture? {
        val p = plan ?: return null
        val d = decision ?: return null
        if (!actif || paquet.isEmpty()) return null
        return Decompte.fermeture(p, d, jour, paquet, locale(ctx))
    }
}
