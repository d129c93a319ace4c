package fr.quavorix.kidsguard

import org.json.JSONArray

/** Une règle de blocage du plan. */
data class Regle(
    val id: Int,
    val label: String,
    val kind: String,
    val pattern: String,
    val action: String,
    val message: String,
) {
    /** Regex compilée une fois, insensible à la casse ; nulle si le motif est invalide. */
    val rx: Regex? by lazy { runCatching { Regex(pattern, RegexOption.IGNORE_CASE) }.getOrNull() }

    companion object {
        /**
         * A null array yields an empty list; missing fields fall back to defaults such as id 0,
         * kind "title" and action "close_tab".
         */
        fun depuis(tableau: JSONArray?): List<Regle> {
            if (tableau == null) return emptyList()
            // Entries that are not JSON objects are dropped rather than failing the whole list.
            return (0 until tableau.length()).mapNotNull { i ->
                tableau.optJSONObject(i)?.let { o ->
                    Regle(o.optInt("id"), o.optString("label", "Blocage"),
                        o.optString("kind", "title"), o.optString("pattern", ""),
                        o.optString("action", "close_tab"), o.optString("message", ""))
                }
            }
        }
    }
}
