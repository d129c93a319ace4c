package fr.quavorix.kidsguard

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class SentinelleTest : Essai() {
    private lateinit var s: Sentinelle

    @Before
    fun connecter() {
        ShadowSettings.setCanDrawOverlays(true)
        s = service(Sentinelle::class.java)
        s.onServiceConnected()
    }

    private fun fenetre(paquet: String, titre: String = "") = s.onAccessibilityEvent(
        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = paquet
            text.add(titre)
        })

    private fun actions() = shadowOf(s).globalActionsPerformed

    @Test
    fun uneRegleDeTitreRevientEnArriereAvecSonBandeau() {
        Etat.regles = Regle.depuis(org.json.JSONArray(
            """[{"id": 1, "kind": "title", "pattern": "combat", "action": "close_tab", "message": "Pas ce jeu-là"}]"""))
        fenetre("com.exemple.video", "Chats mignons")
        assertEquals(listOf<Int>(), actions())
        assertEquals("com.exemple.video", Etat.premierPlan)
        fenetre("com.exemple.video", "Vidéo de COMBAT")
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), actions())
        assertEquals("Pas ce jeu-là", bandeau())
    }

    @Test
    fun lesReglagesSontProtegesHorsDeLaFenetreLibre() {
        fenetre("com.android.settings")
        assertEquals(listOf<Int>(), actions()) // pas encore relié
        appairer()
        Etat.reglageLibreJusqu = SystemClock.elapsedRealtime() + AppairageActivity.REGLAGE_LIBRE
        fenetre("com.android.settings")
        assertEquals(listOf<Int>(), actions())
        Etat.reglageLibreJusqu = 0
        fenetre("com.android.settings")
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), actions())
        assertEquals(app.getString(R.string.protection_bandeau), bandeau())
    }

    @Test
    fun laFinDuServiceEmporteSonVoile() {
        Verrou.afficher(app, "Au lit", { ParentCode.Resultat.Format }, {}, {})
        assertEquals("accessibilite", Verrou.pose)
        s.onUnbind(Intent())
        assertNull(Sentinelle.instance)
        assertFalse(Etat.sentinelleActive)
        assertFalse(Verrou.visible)
    }
}
