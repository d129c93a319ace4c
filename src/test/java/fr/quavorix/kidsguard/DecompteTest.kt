/*
 * Checks Decompte.evaluer and Decompte.fermeture on hand-built values, with no Android runtime.
 * plan() makes a one-day Plan with a 3600-second quota and an 08:00–20:00 range, reste() makes a
 * leftover for that day, and usage() makes a Compteur of seconds per package. Each test evaluates
 * a state for a day and a minute of that day. It then asks fermeture which package that state
 * closes and under which id.
 */
package fr.quavorix.kidsguard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Les règles du décompte local, là où une faute se cacherait. */
class DecompteTest {
    private val jour = "2026-12-16"

    private fun plan(
        j: JourPlan = JourPlan(jour, 3600, "08:00", "20:00", emptyMap(), emptyMap(), emptyList()),
        libres: Set<String> = emptySet(),
        semaineFin: String? = null,
    ) = Plan("sig", "UTC", jour, "Temps écoulé", "Devoirs jusqu'à %s", mapOf("jeu" to ("Jeux" to "🎮")),
        listOf(j), mapOf("com.jeu" to "jeu"), libres, setOf("com.devoirs.interdit"),
        mapOf("com.app" to "a1", "com.libre" to "a2"), mapOf("a1" to "Appli"),
        mapOf("s1" to Triple("Vidéos", "📺", 600), "s2" to Triple("Bloqué", "⛔", 0)),
        mapOf("com.video" to "s1", "com.bloque" to "s2"), semaineFin, emptyList())

    private fun reste(day: String = jour, r: Int = 3000, semaine: Int? = null) =
        Reste(day, r, false, false, emptyMap(), emptyMap(), emptyMap(), semaine)

    /**
     * actif defaults to the sum over all listed apps, free ones included.
     */
    private fun usage(vararg apps: Pair<String, Int>, actif: Int = apps.sumOf { it.second }, j: String = jour) =
        Compteur().apply { actif(j, actif); apps.forEach { (p, s) -> app(j, p, s) } }

    @Test
    fun laPlageHoraireExclutSaMinuteDeFin() {
        val avant = Decompte.evaluer(plan(), reste(), Compteur(), jour, 19 * 60 + 59)
        assertFalse(avant.verrou)
        // At 19:59 only the last minute of the range remains, so the 3000 seconds left are capped
        // to 60.
        assertEquals(60, avant.restant)
        val fin = Decompte.evaluer(plan(), reste(), Compteur(), jour, 20 * 60)
        assertTrue(fin.verrou)
        assertEquals("Téléphone autorisé de 08:00 à 20:00.", fin.motif)
        assertEquals(0, fin.restant)
    }

    @Test
    fun leQuotaDeLaSemainePlafonneUnJourSansReste() {
        // The leftover belongs to the day before, so its own r does not apply; the week's 1000
        // seconds minus today's 400 give 600, while the quota stays at 3600.
        val d = Decompte.evaluer(plan(semaineFin = "2026-12-20"), reste(day = "2026-12-15", semaine = 1000),
            usage("com.x" to 400), jour, 600)
        assertEquals(600, d.restant)
        assertEquals(3600, d.quota)
        val epuise = Decompte.evaluer(plan(semaineFin = "2026-12-20"), reste(day = "2026-12-15", semaine = 300),
            usage("com.x" to 400), jour, 600)
        assertTrue(epuise.verrou)
        assertEquals("Temps écoulé", epuise.motif)
    }

    @Test
    fun lesApplisLibresNeComptentPas() {
        val d = Decompte.evaluer(plan(libres = setOf("com.libre")), reste(), usage("com.libre" to 2000, "com.x" to 500), jour, 600)
        // This is 3000 left minus the 500 seconds of com.x; the 2000 seconds in com.libre count
        // for nothing, even though actif includes them.
        assertEquals(2500, d.restant)
    }

    @Test
    fun lesPlafondsDAppliEtDeSiteFermentLeurPaquet() {
        val p = plan(JourPlan(jour, 0, "00:00", "24:00", mapOf("jeu" to 900), mapOf("a1" to 300, "a2" to -1), emptyList()))
        val d = Decompte.evaluer(p, reste(day = "2026-12-15"), usage("com.jeu" to 900, "com.app" to 300, "com.video" to 100), jour, 600)
        // jeu used its 900, site s1 has 600 - 100 = 500 left, and app a1 used its 300; a2, with
        // -1, gets no entry.
        assertEquals(mapOf("jeu" to 0, "site:s1" to 500, "app:a1" to 0), d.plafonds.associate { it.cat to it.restant })
        // Category closures take ids from -1000 down to -1099, picked by the hash of the category
        // name.
        assertEquals(-1000 - Math.floorMod("jeu".hashCode(), 100), Decompte.fermeture(p, d, jour, "com.jeu")?.id)
        assertEquals(-3000, Decompte.fermeture(p, d, jour, "com.app")?.id)
        // s2 has a zero quota, so its package is closed without any use.
        assertEquals(-2500, Decompte.fermeture(p, d, jour, "com.bloque")?.id)
        // com.video still has 500 seconds left on s1.
        assertNull(Decompte.fermeture(p, d, jour, "com.video"))
    }

    @Test
    fun leModeDevoirsFermeLesJeux() {
        val p = plan(JourPlan(jour, 0, "00:00", "24:00", emptyMap(), emptyMap(), listOf("17:00" to "18:00")))
        // The lambda maps packages to categories for the homework check.
        val d = Decompte.evaluer(p, reste(), Compteur(), jour, 17 * 60 + 30) { if (it == "com.partie") "jeu" else null }
        assertEquals("18:00", d.devoirsJusqua)
        assertEquals("Devoirs jusqu'à 18:00", Decompte.fermeture(p, d, jour, "com.partie") { "jeu" }?.message)
        // Packages in the plan's forbidden set close during homework under their own id.
        assertEquals(-5000, Decompte.fermeture(p, d, jour, "com.devoirs.interdit")?.id)
        assertNull(Decompte.fermeture(p, d, jour, "com.calculatrice"))
        // At 18:00 the homework window is over, because its end minute is excluded just like the
        // range's.
        assertNull(Decompte.evaluer(p, reste(), Compteur(), jour, 18 * 60).devoirsJusqua)
    }

    @Test
    fun unPlanSansCeJourEstPerimeEtNeFermeRien() {
        val d = Decompte.evaluer(plan(), reste(), Compteur(), "2026-12-17", 600)
        assertTrue(d.perime)
        assertTrue(d.verrou)
        assertEquals(0, d.restant)
        // A stale state locks the phone, yet fermeture closes nothing, not even the zero-quota
        // site.
        assertNull(Decompte.fermeture(plan(), d, "2026-12-17", "com.bloque"))
    }
}
