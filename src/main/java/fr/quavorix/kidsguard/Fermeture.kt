package fr.quavorix.kidsguard

/** Paramètres de fermeture : identifiant, libellé et message. */
data class Fermeture(
    val id: Int,
    val label: String,
    val message: String,
)
