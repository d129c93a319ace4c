package fr.quavorix.kidsguard

import android.content.Intent
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.PlaybackInfoBuilder
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTransportControls

class AgentTest : Essai() {
    private lateinit var cfg: Config

    @Before
    fun preparer() {
        ShadowSettings.setCanDrawOverlays(true)
        cfg = appairer()
    }

    @Test
    fun laReponseDuServeurPoseEtRetireLeVoile() {
        serveur.reponse = JSONObject().put("locked", true).put("lock_reason", "Au lit !")
        service(AgentService::class.java)
        tourner { voile() != null }
        assertEquals("Au lit !", texte(voile()!!, R.id.verrou_message))
        assertEquals(app.getString(R.string.notif_verrou, "Au lit !"), notification())
        serveur.reponse = JSONObject().put("locked", false).put("remaining_seconds", 3600)
        tourner { voile() == null }
        assertEquals(app.getString(R.string.notif_restant, "1 h 00"), notification())
    }

    @Test
    fun leBonCodeParentSurLeVoileLeRetire() {
        serveur.reponse = JSONObject().put("locked", true)
        service(AgentService::class.java)
        tourner { voile() != null }
        val v = voile()!!
        assertEquals(app.getString(R.string.verrou_defaut), texte(v, R.id.verrou_message))
        v.findViewById<EditText>(R.id.verrou_code)
            .setText(ParentCode.code(cfg.token, System.currentTimeMillis() / 1000 / ParentCode.CRENEAU))
        v.findViewById<Button>(R.id.verrou_valider).performClick()
        assertFalse(Verrou.visible)
        val n = serveur.rapports.size
        tourner { serveur.rapports.size > n + 1 }
        assertFalse(Verrou.visible)
        // Le voile est levé exprès : la notification garde le verrou et son motif.
        assertEquals(app.getString(R.string.notif_verrou, app.getString(R.string.verrou_defaut)), notification())
        assertTrue(serveur.rapports.last().getBoolean("parent"))
    }

    @Test
    fun unMessageEstAcquitteAvecLesEvenementsDuParent() {
        serveur.reponse = JSONObject().put("commands", JSONArray().put(
            JSONObject().put("id", "c1").put("type", "message").put("text", "À table !")))
        ParentCode.essayer(cfg, "000000")
        service(AgentService::class.java)
        tourner { serveur.rapports.size >= 2 }
        assertEquals(1, serveur.rapports[0].getJSONArray("events").length())
        assertFalse(serveur.rapports[0].getJSONArray("events").getJSONObject(0).getBoolean("ok"))
        val ack = serveur.rapports[1].getJSONArray("acks").getJSONObject(0)
        assertEquals("c1", ack.getString("id"))
        assertTrue(ack.getBoolean("ok"))
        assertEquals("À table !", bandeau())
        assertEquals("À table !", notification(2))
    }

    @Test
    fun unSeuilFranchiAfficheLeBandeau() {
        serveur.reponse = JSONObject().put("remaining_seconds", 16 * 60).put("warn_minutes", JSONArray("[15, 5]"))
        service(AgentService::class.java)
        tourner { serveur.rapports.isNotEmpty() }
        tourner { serveur.rapports.size >= 2 }
        assertEquals(null, bandeau())
        serveur.reponse = JSONObject().put("remaining_seconds", 14 * 60)
            .put("categories", JSONArray().put(JSONObject().put("cat", "jeu").put("label", "Jeux").put("remaining", 600)))
        tourner { bandeau() != null }
        assertEquals(app.getString(R.string.avert_restant, 15), bandeau())
    }

    @Test
    fun lUrgenceDuVoileOuvreLeComposeurEtLeLaisseDevant() {
        serveur.reponse = JSONObject().put("locked", true)
        service(AgentService::class.java)
        tourner { voile() != null }
        voile()!!.findViewById<Button>(R.id.verrou_urgence).performClick()
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)
        assertFalse(Verrou.visible)
        Etat.premierPlan = "com.android.dialer"
        val n = serveur.rapports.size
        tourner { serveur.rapports.size > n + 3 }
        assertFalse(Verrou.visible)
    }

    @Test
    fun uneDiffusionEstSignaleeEtCoupeeQuandLeTelephoneEstVerrouille() {
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", Cast.composant(app).flattenToString())
        val tv = MediaController(app, MediaSession(app, "tv").sessionToken)
        shadowOf(tv).setPackageName("com.tele")
        shadowOf(tv).setPlaybackInfo(PlaybackInfoBuilder.newBuilder()
            .setVolumeType(MediaController.PlaybackInfo.PLAYBACK_TYPE_REMOTE).build())
        shadowOf(tv).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(tv)
        val commandes = Shadow.extract<ShadowTransportControls>(tv.transportControls)
        service(AgentService::class.java)
        tourner { serveur.rapports.size >= 2 }
        assertEquals("com.tele", serveur.rapports[1].getJSONArray("cast").getString(0))
        assertEquals(0L, commandes.lastPerformedAction)
        serveur.reponse = JSONObject().put("locked", true)
        tourner { commandes.lastPerformedAction == PlaybackState.ACTION_PAUSE }
    }
}
