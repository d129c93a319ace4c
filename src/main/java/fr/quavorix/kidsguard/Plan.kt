package fr.quavorix.kidsguard

/**
 * Plan reçu, accompagné de sa signature `sig`.
 *
 * @param jours plan par jour.
 * @param libres catégories « libres ».
 * @param devoirs catégories « devoirs ».
 */
data class Plan(
    val sig: String,
    val tz: String,
    val today: String,
    val motifQuota: String,
    val motifDevoirs: String,
    val catInfo: Map<String, Pair<String, String>>,
    val jours: List<JourPlan>,
    val pk: Map<String, String>,
    val libres: Set<String>,
    val devoirs: Set<String>,
    val ak: Map<String, String>,
    val an: Map<String, String>,
    val sites: Map<String, Triple<String, String, Int>>,
    val sk: Map<String, String>,
    val semaineFin: String?,
    val regles: List<Regle>,
)
