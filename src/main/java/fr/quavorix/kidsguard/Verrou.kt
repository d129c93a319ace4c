/*
 * Shows and removes two screen overlays from shared singleton state: a full-screen blocking veil
 * with a code field, an emergency button and a wake button, and a short top banner that removes
 * itself. The veil goes through the running Sentinelle accessibility service as an accessibility
 * overlay when it exists, otherwise through the application context as an app overlay.
 * parAccessibilite records which path was used, so masquer and accessibiliteArretee act on the
 * right veil. afficher reuses an attached veil and only refreshes its texts. Banner removal is
 * scheduled on the main looper and pushed back on each call.
 */
package fr.quavorix.kidsguard

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

object Verrou {
    /**
     * Main-looper handler, so the banner removal runs on the UI thread whichever thread called
     * bandeau.
     */
    private val main = Handler(Looper.getMainLooper())
    private var voile: View? = null
    private var bande: View? = null
    private var retraitBande: Runnable? = null
    /**
     * True exactly while a veil is attached: voile is set only after addView succeeds and is
     * cleared at the start of masquer.
     */
    val visible get() = voile != null

    private fun wm(ctx: Context) = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    fun autorise(ctx: Context) = Settings.canDrawOverlays(ctx)

    /** Voile de blocage : plein écran, clavier parent. */
    // Comment le voile a-t-il été posé : par l'accessibilité ou en superposition ?
    private var parAccessibilite = false

    /** Quel chemin pose le voile en ce moment ? */
    val pose: String
        get() = when {
            voile == null -> "aucun"
            parAccessibilite -> "accessibilite"
            else -> "superposition"
        }

    /** Le service d'accessibilité s'arrête : le voile qu'il portait doit partir avec lui. */
    fun accessibiliteArretee() {
        // A veil posed as an app overlay is left in place, since it does not depend on the
        // service.
        if (parAccessibilite) masquer()
    }

    fun afficher(
        ctx: Context, message: String,
        essayer: (String) -> ParentCode.Resultat,
        urgence: () -> Unit, reveil: () -> Unit,
    ) {
        // Deux chemins pour poser le voile :
        //   1. le service d'ACCESSIBILITÉ, s'il tourne : il s'affiche en TYPE_ACCESSIBILITY_OVERLAY ;
        //   2. sinon, la « permission d'affichage par-dessus » classique.
        val sentinelle = Sentinelle.instance
        // Nothing happens when neither the accessibility service nor the overlay permission is
        // available.
        if (sentinelle == null && !autorise(ctx)) return

        // Stored on every call, before the reuse check, so buttons built by an earlier call run
        // the latest actions: their listeners read these fields at click time.
        surUrgence = urgence; surReveil = reveil
        val appCtx = ctx.applicationContext
        // Une vue posée SANS le service d'accessibilité ne le remplace pas : on l'enlève d'abord.
        if (voile != null && sentinelle != null && !parAccessibilite) masquer()

        // The service's own context is needed for TYPE_ACCESSIBILITY_OVERLAY windows, whose
        // WindowManager must come from an accessibility service.
        val contexte: Context = sentinelle ?: appCtx
        var v = voile
        if (v == null) {
            v = LayoutInflater.from(contexte).inflate(R.layout.vue_verrou, null)
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                // Le bon type de vue selon le chemin : l'accessibilité a son propre type.
                if (sentinelle != null) WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT,
            ).apply {
                gravity = Gravity.CENTER
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            }
            // On failure voile stays null and no listener is wired, so the next call starts over.
            if (runCatching { wm(contexte).addView(v, params) }.isFailure) return
            voile = v
            parAccessibilite = sentinelle != null
            val saisie = v.findViewById<EditText>(R.id.verrou_code)
            val retour = v.findViewById<TextView>(R.id.verrou_retour)
            v.findViewById<Button>(R.id.verrou_valider).setOnClickListener {
                // The field is emptied after every attempt, whatever the result.
                val res = essayer(saisie.text.toString()); saisie.setText("")
                // Bloque rounds the wait up to whole minutes: 61 seconds gives (61 + 59) / 60 = 2,
                // and 60 seconds gives 1.
                retour.text = when (res) {
                    is ParentCode.Resultat.Ok -> appCtx.getString(R.string.parent_ok)
                    is ParentCode.Resultat.Faux -> appCtx.getString(R.string.parent_faux, res.restants)
                    is ParentCode.Resultat.Bloque -> appCtx.getString(R.string.parent_bloque, (res.secondes + 59) / 60)
                    ParentCode.Resultat.Format -> appCtx.getString(R.string.parent_format)
                }
            }
            v.findViewById<Button>(R.id.verrou_urgence).setOnClickListener { surUrgence() }
            val btnReveil = v.findViewById<Button>(R.id.verrou_reveil)
            // Decided once, when the veil is built; later calls that reuse the veil do not
            // re-check Reveil.paquet.
            btnReveil.visibility = if (Reveil.paquet(appCtx) != null) View.VISIBLE else View.GONE
            btnReveil.setOnClickListener { surReveil() }
        }
        // Message and title are rewritten on every call, even for a reused veil.
        v.findViewById<TextView>(R.id.verrou_message).text = message
        v.findViewById<TextView>(R.id.verrou_prenom).text =
            if (Etat.prenom.isBlank()) appCtx.getString(R.string.verrou_titre)
            else appCtx.getString(R.string.verrou_titre_prenom, Etat.prenom)
    }

    private var surUrgence: () -> Unit = {}
    private var surReveil: () -> Unit = {}

    fun masquer() {
        // State is cleared before removal so that, even if removeView throws, no veil counts as
        // shown; v.context is the context the view was inflated from, so removal goes through the
        // same window path as the pose.
        val v = voile ?: return; voile = null; parAccessibilite = false
        // On enlève la vue par le MÊME chemin que celui de la pose (accessibilité ou superposition).
        runCatching { wm(v.context).removeView(v) }
    }

    /** Bandeau discret en haut, disparaît seul après [duree] ms. */
    fun bandeau(ctx: Context, texte: String, duree: Long = 5000) {
        // The banner uses only the overlay permission, never the accessibility path.
        if (!autorise(ctx)) return
        val appCtx = ctx.applicationContext
        var v = bande
        if (v == null) {
            v = LayoutInflater.from(appCtx).inflate(R.layout.vue_bandeau, null)
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT,
            ).apply {
                gravity = Gravity.TOP
            }
            if (runCatching { wm(appCtx).addView(v, params) }.isFailure) return
            bande = v
        }
        v.findViewById<TextView>(R.id.bandeau_texte).text = texte
        // Cancels the pending removal so each text stays a full duree: calls at 0 and 3000 ms with
        // the default 5000 remove the banner at 8000 ms.
        retraitBande?.let { main.removeCallbacks(it) }
        val retrait = Runnable {
            // Reads bande when it runs, so it removes whichever banner is attached then.
            bande?.let { b -> runCatching { wm(b.context).removeView(b) } }
            bande = null
        }
        retraitBande = retrait
        main.postDelayed(retrait, duree)
    }
}
