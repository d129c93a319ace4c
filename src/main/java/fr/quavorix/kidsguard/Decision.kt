/*
 * Holds one decision's fields as an immutable value with generated equality and copy.
 */
package fr.quavorix.kidsguard

data class Decision(
    val perime: Boolean,
    val verrou: Boolean,
    val motif: String,
    val restant: Int,
    val quota: Int,
    val plafonds: List<Plafond>,
    val devoirsJusqua: String?,
)
