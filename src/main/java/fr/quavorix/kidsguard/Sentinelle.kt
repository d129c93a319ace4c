package fr.quavorix.kidsguard

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Service d'accessibilité : voit l'appli au premier plan, son titre et l'adresse d'un
 * navigateur, applique les règles du parent, protège les réglages et ferme ce qui doit l'être.
 * Il porte aussi le voile quand il tourne (voir [Verrou]).
 */
class Sentinelle : AccessibilityService() {

    companion object {
        @Volatile var instance: Sentinelle? = null
            private set

        private const val REGLAGES = "com.android.settings"

        /** Barres d'adresse des navigateurs courants (fin de l'identifiant de vue). */
        private val BARRES = listOf("url_bar", "mozac_browser_toolbar_url_view", "location_bar_edit_text", "url")
    }

    public override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        Etat.sentinelleActive = true
    }

    override fun onUnbind(intent: Intent?): Boolean {
        arrete()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        arrete()
        super.onDestroy()
    }

    private fun arrete() {
        if (instance !== this) return
        instance = null
        Etat.sentinelleActive = false
        Verrou.accessibiliteArretee()
    }

    override fun onInterrupt() {}

    /** Renvoie l'appli au premier plan vers l'accueil, avec un bandeau qui dit pourquoi. */
    fun renvoyer(message: String) {
        performGlobalAction(GLOBAL_ACTION_HOME)
        Verrou.bandeau(this, message)
    }

    override fun onAccessibilityEvent(e: AccessibilityEvent?) {
        val paquet = e?.packageName?.toString() ?: return
        if (paquet == packageName) return // le voile et l'écran de l'appli elle-même
        val fenetre = e.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        if (fenetre) {
            if (paquet != Etat.premierPlan) {
                Etat.premierPlan = paquet
                Etat.premierPlanDepuis = SystemClock.elapsedRealtime()
            }
            Etat.premierPlanTitre = e.text.joinToString(" ")
        }
        val urlAvant = Etat.url
        if (paquet in Etat.navigateurs) lireUrl(paquet)

        if (Autopilote.arme && paquet.contains("packageinstaller")) {
            // La confirmation de l'installateur : son bouton positif.
            rootInActiveWindow?.findAccessibilityNodeInfosByViewId("android:id/button1")
                ?.firstOrNull()?.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            return
        }
        // Le reste ne se juge qu'à un changement de fenêtre ou d'adresse.
        if (!fenetre && Etat.url == urlAvant) return
        for (regle in Etat.regles) {
            val texte = if (regle.kind == "url") Etat.url.takeIf { Etat.urlPaquet == paquet } else Etat.premierPlanTitre
            if (texte.isNullOrEmpty() || regle.rx?.containsMatchIn(texte) != true) continue
            performGlobalAction(if (regle.action == "close_tab") GLOBAL_ACTION_BACK else GLOBAL_ACTION_HOME)
            Verrou.bandeau(this, regle.message.ifBlank { getString(R.string.regle_defaut) })
            return
        }
        val cfg = Config(this)
        if (paquet == REGLAGES && cfg.appaire && SystemClock.elapsedRealtime() >= Etat.reglageLibreJusqu &&
            !ParentCode.actif(cfg)) {
            renvoyer(getString(R.string.protection_bandeau))
            return
        }
        HorsLigne.fermeture(this, paquet)?.let { renvoyer(it.message) }
    }

    /** Le texte de la barre d'adresse du navigateur au premier plan. */
    private fun lireUrl(paquet: String) {
        val racine = rootInActiveWindow ?: return
        for (barre in BARRES) {
            val texte = racine.findAccessibilityNodeInfosByViewId("$paquet:id/$barre")
                ?.firstOrNull()?.text?.toString()
            if (!texte.isNullOrBlank()) {
                Etat.url = texte
                Etat.urlPaquet = paquet
                return
            }
        }
    }
}
