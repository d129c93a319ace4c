package fr.quavorix.kidsguard

/**
 * Plan d'un jour `d` (yyyy-MM-dd) : temps d'écran [minutes] (en secondes malgré son nom, 0 = sans
 * limite), plage permise [debut]–[fin] (HH:mm), plafonds par catégorie [cats] et par appli [apps]
 * (-1 = appli libre), créneaux de devoirs (début, fin).
 */
data class JourPlan(
    val d: String,
    val minutes: Int,
    val debut: String,
    val fin: String,
    val cats: Map<String, Int>,
    val apps: Map<String, Int>,
    val devoirs: List<Pair<String, String>>,
)
