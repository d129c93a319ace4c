/*
 * Runs AgentService against the test server to check the offline plan and the time widget. Each
 * test pairs and allows overlays first, then has the server answer with chosen JSON. The server is
 * then stopped, so the agent falls back on what it last received. tourner advances the clock in
 * steps until the agent's state, the notification, the overlay or the widget views show the
 * expected result.
 */
package fr.quavorix.kidsguard

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.view.View
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Le widget et les règles hors ligne, à travers l'agent. */
class HorsLigneTest : Essai() {

    @Before
    fun preparer() {
        ShadowSettings.setCanDrawOverlays(true)
        appairer()
    }

    @Test
    fun lePlanPrendLeRelaisQuandLeServeurSeTait() {
        // This is 23:57:30 UTC on the plan's day; the leftover carries it as maintenant.
        val maintenant = ZonedDateTime.of(2026, 12, 16, 23, 57, 30, 0, ZoneOffset.UTC).toInstant().toEpochMilli()
        serveur.reponse = JSONObject()
            .put("remaining_seconds", 1800)
            .put("plan", JSONObject().put("tz", "UTC").put("jours", JSONArray().put(
                JSONObject().put("d", "2026-12-16").put("minutes", 3600).put("debut", "08:00").put("fin", "23:59"))))
            .put("reste", JSONObject().put("day", "2026-12-16").put("r", 1800).put("maintenant", maintenant))
        service(AgentService::class.java)
        // The plan must be stored before the server goes silent, or there is nothing to fall back
        // on.
        tourner(1000) { HorsLigne.plan != null }
        serveur.arreter()
        // Steps of a full second of app time move the clock on until offline mode starts.
        tourner(1000) { HorsLigne.actif }
        // 23:58 passées : il reste la dernière minute de la plage.
        assertEquals(60, Etat.restant)
        assertEquals("Hors ligne : encore 1 min", notification())
        // Once the 23:59 end passes, the curfew overlay appears with the range message.
        tourner(1000) { voile() != null }
        assertEquals("Téléphone autorisé de 08:00 à 23:59.", texte(voile()!!, R.id.verrou_message))
        // Le lendemain manque au plan : le verrou hors ligne prend la place du couvre-feu.
        tourner(1000) { Etat.verrouHorsLigne }
        tourner { voile()?.let { texte(it, R.id.verrou_message) } == app.getString(R.string.verrou_hors_ligne) }
        assertEquals(app.getString(R.string.notif_hors_ligne), notification())
    }

    @Test
    fun leWidgetSuitLEtatDeLAgent() {
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        val id = mgr.createWidget(TempsWidget::class.java, R.layout.widget_temps)
        // Reads the text of one view from the widget as the manager last drew it.
        val w = { vue: Int -> texte(mgr.getViewFor(id), vue) }
        // Before any reply from the agent, the widget shows its waiting text.
        assertEquals(app.getString(R.string.widget_attente), w(R.id.w_global))
        val plafonds = JSONArray()
        listOf("jeu" to 1800, "video" to 600, "web" to 1200).forEach { (cat, s) ->
            plafonds.put(JSONObject().put("cat", cat).put("label", cat).put("remaining", s).put("quota", 3600))
        }
        // 5400 seconds are expected to show as "1 h 30".
        serveur.reponse = JSONObject().put("remaining_seconds", 5400).put("categories", plafonds)
        service(AgentService::class.java)
        tourner { w(R.id.w_global) == "1 h 30" }
        // Lines are ordered by least time left: video 600, web 1200, jeu 1800.
        assertEquals(listOf("video", "web", "jeu"), listOf(R.id.w_n1, R.id.w_n2, R.id.w_n3).map(w))
        // 200 dp de haut : deux lignes seulement.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id,
            Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200) })
        // maj is called with true to redraw at once with the new height.
        TempsWidget.maj(app, true)
        assertEquals(View.GONE, mgr.getViewFor(id).findViewById<View>(R.id.w_l3).visibility)
        assertEquals(View.VISIBLE, mgr.getViewFor(id).findViewById<View>(R.id.w_l2).visibility)
        // A locked reply switches the total to the finished text, and a paused one switches it to
        // the pause text.
        serveur.reponse = JSONObject().put("locked", true)
        tourner { w(R.id.w_global) == app.getString(R.string.widget_fini) }
        serveur.reponse = JSONObject().put("paused", true).put("remaining_seconds", 5400)
        tourner { w(R.id.w_global) == app.getString(R.string.widget_pause) }
        // Sans plan, le silence du serveur verrouille hors ligne.
        serveur.arreter()
        tourner(1000) { w(R.id.w_global) == app.getString(R.string.widget_hors_ligne) }
        assertTrue(Etat.verrouHorsLigne)
        assertEquals(app.getString(R.string.notif_hors_ligne), notification())
    }
}
