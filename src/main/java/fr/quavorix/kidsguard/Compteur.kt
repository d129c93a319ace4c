package fr.quavorix.kidsguard

/**
 * Temps d'usage par jour : temps d'écran actif et temps par appli, en secondes. Le comptage
 * additionne des secondes, plafonnées à la durée d'un jour.
 */
class Compteur {
  class Jour {
    var actif: Int = 0
    val apps: HashMap<String, Int> = hashMapOf()
  }

  val jours: LinkedHashMap<String, Jour> = linkedMapOf()

  fun actif(jour: String, s: Int) {
    if (s <= 0) return
    val d = jours.getOrPut(jour) { Jour() }
    d.actif = (d.actif + s).coerceAtMost(MAX_JOUR)
  }

  fun app(jour: String, p: String, s: Int) {
    if (s <= 0 || p.isEmpty()) return
    val d = jours.getOrPut(jour) { Jour() }
    d.apps[p] = ((d.apps[p] ?: 0) + s).coerceAtMost(MAX_JOUR)
  }

  fun vider() = jours.clear()

  companion object {
    /** Le plafond, c'est le nombre de secondes d'un jour. */
    const val MAX_JOUR = 24 * 3600
  }
}
