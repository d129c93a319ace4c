package fr.quavorix.kidsguard

import android.content.ComponentName
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.Settings
import android.util.Log

/**
 * Le temps d'écran doit couvrir les diffusions sur téléviseur : une lecture envoyée vers un
 * Chromecast n'apparaît pas comme appli active à l'écran. Android tient lui-même la liste des
 * sessions de lecture en cours, quel qu'en soit le lecteur. On ne la crée pas, on la lit.
 *
 * Les sessions ne sont visibles que d'une appli à qui l'on a donné l'accès aux notifications.
 */
object Cast {

  private const val TAG = "KidsGuard"

  fun composant(ctx: Context) = ComponentName(ctx, CastEcoute::class.java)

  /** L'accord d'écoute des notifications, lu dans le réglage système. */
  fun accorde(ctx: Context): Boolean {
    val instances =
        Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners")
            ?: return false
    val soi = composant(ctx)
    return instances.split(':').any { ComponentName.unflattenFromString(it) == soi }
  }

  /** Sessions distantes en lecture ou en chargement. */
  private fun distantes(ctx: Context): List<MediaController> {
    if (!accorde(ctx)) return emptyList()
    return try {
      val gestionnaire = ctx.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
      gestionnaire
          .getActiveSessions(composant(ctx))
          .filter {
            it.playbackInfo?.playbackType == MediaController.PlaybackInfo.PLAYBACK_TYPE_REMOTE &&
                (it.playbackState?.state == PlaybackState.STATE_PLAYING ||
                    it.playbackState?.state == PlaybackState.STATE_BUFFERING)
          }
    } catch (_: SecurityException) {
      // Accès aux sessions refusé : on ne voit rien.
      emptyList()
    } catch (e: Exception) {
      Log.w(TAG, "Cast : ${e.javaClass.simpleName}")
      emptyList()
    }
  }

  /** Paquets qui diffusent en ce moment sur un téléviseur. On ne nomme pas l'appareil. */
  fun enCours(ctx: Context): Set<String> = distantes(ctx).mapTo(hashSetOf()) { it.packageName }

  /**
   * Coupe la diffusion d'une appli bloquée. On ne touche pas à l'appareil : on dit à la session
   * de faire une pause, ce que le bouton de l'appli aurait fait lui-même.
   *
   * Sans l'accord d'écoute, le gestionnaire ne voit rien. Un échec de la pause est ignoré :
   * l'appli est rendue quand même.
   */
  fun arreter(ctx: Context, interdit: (String) -> Boolean): Set<String> {
    val arretes = hashSetOf<String>()
    for (session in distantes(ctx)) {
      if (!interdit(session.packageName)) continue
      runCatching { session.transportControls.pause() }
      arretes.add(session.packageName)
    }
    return arretes
  }

  /** Trace d'état : ni le nom de l'appareil, ni le titre de la vidéo. */
  fun etat(ctx: Context): String {
    if (!accorde(ctx)) return "refuse"
    return enCours(ctx).joinToString(",").ifEmpty { "rien" }
  }
}
