/*
 * Draws the time-limit home screen widget from the shared Etat values: the day's remaining time, a
 * quota gauge, and up to four per-cap rows. The system callbacks and other callers all go through
 * maj. maj builds a text fingerprint of everything shown and skips redrawing when it equals the
 * previous one, unless forced. Each placed instance gets its own RemoteViews, with its number of
 * cap rows limited by its reported height.
 */
package fr.quavorix.kidsguard

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Widget du temps : temps restant du jour et plafonds entamés.
 */
class TempsWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) = maj(ctx, true)
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, id: Int, opts: Bundle) = maj(ctx, true)

    companion object {
        // Fingerprint of the last drawn content, shared by all instances. It is volatile so that a
        // write made in one thread is seen by a later maj call on another thread.
        @Volatile
        private var dernier = ""

        private fun ids(ctx: Context): IntArray = AppWidgetManager.getInstance(ctx)
            .getAppWidgetIds(ComponentName(ctx, TempsWidget::class.java))

        /** Nombre de widgets posés ; 0 en cas d'erreur. */
        fun poses(ctx: Context): Int = runCatching { ids(ctx).size }.getOrDefault(0)

        /** « 55 min » puis « 1 h 30 », arrondi à la minute supérieure. */
        fun duree(secondes: Int): String {
            // Adding 59 before dividing rounds up: 61 s gives 2 min, 0 s gives 0 min, and 5400 s
            // gives 90 min, which is shown as 1 h 30.
            val m = (secondes.coerceAtLeast(0) + 59) / 60
            return if (m >= 60) "%d h %02d".format(m / 60, m % 60) else "$m min"
        }

        /** Vues de chaque ligne de plafond : conteneur, nom, temps, jauge. */
        private val LIGNES = arrayOf(
            intArrayOf(R.id.w_l1, R.id.w_n1, R.id.w_t1, R.id.w_b1),
            intArrayOf(R.id.w_l2, R.id.w_n2, R.id.w_t2, R.id.w_b2),
            intArrayOf(R.id.w_l3, R.id.w_n3, R.id.w_t3, R.id.w_b3),
            intArrayOf(R.id.w_l4, R.id.w_n4, R.id.w_t4, R.id.w_b4),
        )

        // Share of the quota still left, in percent, clamped to 0..100. Multiplying as Long avoids
        // Int overflow, and a zero or negative quota yields 0. Example: 900 s left of 3600 s gives
        // 25.
        private fun part(restant: Int, quota: Int): Int =
            if (quota > 0) (restant.coerceIn(0, quota) * 100L / quota).toInt() else 0

        /** Combien de lignes ce widget peut montrer selon sa hauteur (0..LIGNES.size). */
        fun lignesPossibles(mgr: AppWidgetManager, id: Int): Int {
            // Example: a maximum height of 200 dp gives (200 - 104) / 36 = 2 rows. Below 104 dp
            // the negative result is clamped to 0, and from 248 dp up it is clamped to four.
            val haut = runCatching { mgr.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) }
                .getOrDefault(0)
            if (haut <= 0) return LIGNES.size // hauteur inconnue : on rend tout
            // 104 dp d'en-tête, puis une ligne par tranche de 36 dp
            return (((haut - 104) / 36).coerceIn(0, LIGNES.size))
        }

        fun maj(ctx: Context, force: Boolean = false) {
            val mgr = AppWidgetManager.getInstance(ctx)
            // Nothing is drawn and the fingerprint is left unchanged when the id lookup fails or
            // no widget is placed.
            val wids = runCatching { ids(ctx) }.getOrNull() ?: return
            if (wids.isEmpty()) return

            // With no recorded contact (dernierContact of 0), the widget shows the waiting text,
            // no cap rows and no update time.
            val connecte = Etat.dernierContact > 0
            // The day counts as over when locked or out of time, but never while paused.
            val borne = connecte && !Etat.enPause &&
                (Etat.verrouille || Etat.restant <= 0)

            // Branch order sets precedence: waiting beats the offline lock, which beats finished,
            // which beats pause.
            val global = when {
                !connecte -> ctx.getString(R.string.widget_attente)
                // hors-ligne annoncé au lieu du global
                Etat.verrouHorsLigne -> ctx.getString(R.string.widget_hors_ligne)
                borne -> ctx.getString(R.string.widget_fini)
                Etat.enPause -> ctx.getString(R.string.widget_pause)
                else -> duree(Etat.restant)
            }
            // Drives the alert colour of the global text.
            val borneValeurs = borne || (connecte && Etat.verrouHorsLigne)

            // du plafond le plus proche de sa fin au plus large
            val lignes = if (!connecte) emptyList() else Etat.plafonds
                .map { p ->
                    val affiche = if (Etat.enPause) p.restant else minOf(p.restant, Etat.restant)
                    // Outside a pause, a cap row never shows more than the global remaining time.
                    // For example, a cap with 1200 s left under a global 600 s shows 10 min. trim
                    // drops the stray space when the icon or label is empty.
                    Triple((p.icone + " " + p.label).trim(), affiche, p.quota)
                }
                .sortedBy { it.second }

            val maj = if (!connecte) "" else SimpleDateFormat("HH:mm", Locale.FRANCE)
                .format(Date(Etat.dernierContactHorloge))

            // empreinte de l'affichage : sans changement ni force, rien n'est redessiné
            // Line capacities are part of the fingerprint, so resizing a widget redraws it.
            val capacites = wids.joinToString { lignesPossibles(mgr, it).toString() }
            // The rows enter the key through their Triple text, so any change to a name, remaining
            // time or quota forces a redraw.
            val empreinte = "${HorsLigne.actif}|$global|$borneValeurs|$lignes|$maj|${Etat.quota}|$capacites"
            if (!force && empreinte == dernier) return
            dernier = empreinte

            // One immutable PendingIntent, request code 1, opening AppairageActivity, serves as
            // the tap target of every instance.
            val ouvrir = PendingIntent.getActivity(
                ctx, 1, Intent(ctx, AppairageActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE,
            )

            for (id in wids) {
            val vues = RemoteViews(ctx.packageName, R.layout.widget_temps)
            vues.setTextViewText(
                R.id.w_heure, when {
                // While HorsLigne.actif is set without an offline lock, the header shows the
                // remaining minutes, rounded up as in duree, instead of the update time.
                HorsLigne.actif && !Etat.verrouHorsLigne -> ctx.getString(
                    R.string.notif_hors_ligne_regles,
                    ((Etat.restant.coerceAtLeast(0) + 59) / 60),
                )
                connecte -> ctx.getString(R.string.widget_heure, maj)
                else -> ""
                },
            )
            vues.setTextViewText(R.id.w_global, global)
            vues.setTextColor(
                R.id.w_global,
                ctx.getColor(
                    when {
                        borneValeurs -> R.color.alerte
                        !Etat.enPause && connecte -> R.color.signal
                        else -> R.color.encre_2
                    },
                ),
            )
            // The quota line and gauge appear only when connected, not over, not paused and with a
            // positive quota; otherwise the text is emptied and the gauge set to 0.
            val surquota = connecte && !borne && !Etat.enPause && Etat.quota > 0
            vues.setTextViewText(
                R.id.w_sur,
                if (surquota) ctx.getString(R.string.widget_sur, duree(Etat.quota)) else "",
            )
            vues.setProgressBar(
                R.id.w_jauge, 100,
                if (surquota) part(Etat.restant, Etat.quota) else 0,
                false,
            )
            val capable = lignesPossibles(mgr, id)
            LIGNES.forEachIndexed { i, ids ->
                val p = lignes.getOrNull(i)
                // A row is hidden when there is no cap for it or when this instance is too short
                // to hold it.
                if (p == null || i >= capable) {
                    vues.setViewVisibility(ids[0], View.GONE)
                } else {
                    vues.setViewVisibility(ids[0], View.VISIBLE)
                    vues.setTextViewText(ids[1], p.first)
                    // A cap at zero or below shows the finished text in the alert colour instead
                    // of a duration.
                    vues.setTextViewText(ids[2], if (p.second <= 0) ctx.getString(R.string.widget_fini) else duree(p.second))
                    vues.setTextColor(ids[2], ctx.getColor(if (p.second <= 0) R.color.alerte else R.color.encre))
                    vues.setProgressBar(ids[3], 100, part(p.second, p.third), false)
                }
            }
            vues.setOnClickPendingIntent(R.id.w_racine, ouvrir)
            // l'échec d'un widget n'empêche pas la mise à jour des suivants
            runCatching { mgr.updateAppWidget(id, vues) }
            }
        }

        /** Demande au lanceur de poser le widget ; faux si non pris en charge ou en échec. */
        fun demanderPose(ctx: Context): Boolean {
            val mgr = AppWidgetManager.getInstance(ctx)
            if (!mgr.isRequestPinAppWidgetSupported) return false
            return runCatching {
                mgr.requestPinAppWidget(ComponentName(ctx, TempsWidget::class.java), null, null)
            }.getOrDefault(false)
        }
    }
}
