package fr.quavorix.kidsguard

import org.json.JSONArray

/** Un plafond journalier : catégorie, libellé, temps restant (clé JSON `remaining`) et quota. */
data class Plafond(
    val cat: String,      // clé de la catégorie
    val icone: String,    // icône de la catégorie
    val label: String,    // libellé lisible (par défaut : la clé)
    val restant: Int,     // temps restant
    val quota: Int = 0    // quota du jour
) {
    companion object {
        /**
         * A null array gives an empty list, and entries that aren't objects are skipped. A missing
         * label falls back to cat, and missing numbers become 0.
         */
        fun depuis(a: JSONArray?): List<Plafond> {
            if (a == null) return emptyList()
            return (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                Plafond(
                    o.optString("cat"),
                    o.optString("icone", ""),
                    o.optString("label", o.optString("cat")),
                    o.optInt("remaining", 0),
                    o.optInt("quota", 0)
                )
            }
        }
    }
}
