/*
 * Bundles one day's integer counts per category, app and site, with two flags.
 */
package fr.quavorix.kidsguard

/**
 * When omitted, semaine defaults to null and maintenant to 0.
 */
data class Reste(
    val day: String, val r: Int, val parent: Boolean, val pause: Boolean,
    val cats: Map<String, Int>, val apps: Map<String, Int>, val sites: Map<String, Int>,
    val semaine: Int? = null,
    val maintenant: Long = 0,
)
