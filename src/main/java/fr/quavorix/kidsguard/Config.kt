/*
 * Stores the app's settings in a private SharedPreferences file named "kidsguard". Each property
 * reads its key on every get and writes it in the background with apply() on every set. Missing
 * keys read as fixed defaults: an empty string, zero, false, or -1 for parentBoot. Only demarrage
 * skips the preferences and reads the system boot counter instead.
 */
package fr.quavorix.kidsguard

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

/**
 * Le réglage, dans des SharedPreferences privées. [SERVEUR_DEFAUT] ne sert qu'à défaut
 * d'adresse enregistrée.
 */
class Config(ctx: Context) {
  /**
   * The application context is kept so that demarrage can reach the content resolver without
   * holding on to the caller's context.
   */
  private val app = ctx.applicationContext
  private val p = ctx.getSharedPreferences("kidsguard", Context.MODE_PRIVATE)

  var serveur: String
    get() = p.getString("serveur", SERVEUR_DEFAUT) ?: SERVEUR_DEFAUT
    set(v) = p.edit().putString("serveur", v.trim().trimEnd('/')).apply()

  /** L'autre adresse du serveur ; `""` si l'on n'a rien entré. */
  var serveurSecours: String
    get() = p.getString("serveur_secours", "") ?: ""
    set(v) = p.edit().putString("serveur_secours", v.trim().trimEnd('/')).apply()

  var token: String
    get() = p.getString("token", "") ?: ""
    set(v) = p.edit().putString("token", v).apply()

  var prenom: String
    get() = p.getString("prenom", "") ?: ""
    set(v) = p.edit().putString("prenom", v).apply()

  /** Nom d'affichage de l'appareil. */
  var nomAppareil: String
    get() = p.getString("nom_appareil", "") ?: ""
    set(v) = p.edit().putString("nom_appareil", v).apply()

  var parentJusqu: Long
    get() = p.getLong("parent_jusqu", 0)
    set(v) = p.edit().putLong("parent_jusqu", v).apply()

  var parentEchecs: Int
    get() = p.getInt("parent_echecs", 0)
    set(v) = p.edit().putInt("parent_echecs", v).apply()

  var parentBloqueJusqu: Long
    get() = p.getLong("parent_bloque_jusqu", 0)
    set(v) = p.edit().putLong("parent_bloque_jusqu", v).apply()

  var parentJusquReel: Long
    get() = p.getLong("parent_jusqu_reel", 0)
    set(v) = p.edit().putLong("parent_jusqu_reel", v).apply()

  var parentBloqueJusquReel: Long
    get() = p.getLong("parent_bloque_jusqu_reel", 0)
    set(v) = p.edit().putLong("parent_bloque_jusqu_reel", v).apply()

  /** -1 = jamais marqué. */
  var parentBoot: Int
    get() = p.getInt("parent_boot", -1)
    set(v) = p.edit().putInt("parent_boot", v).apply()

  /** Le compteur de démarrages du système, -1 s'il est illisible. */
  val demarrage: Int
    get() = try {
      // Any throwable raised while reading the system setting is caught and reported as -1.
      Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT)
    } catch (_: Throwable) {
      -1
    }

  var filtreAccorde: Boolean
    get() = p.getBoolean("filtre_accorde", false)
    set(v) = p.edit().putBoolean("filtre_accorde", v).apply()

  /**
   * Pairing is judged only by a non-empty token, so oublier, which also clears the token, makes
   * this false.
   */
  val appaire: Boolean get() = token.isNotEmpty()

  /** Tout oublier : efface tous les réglages. */
  fun oublier() = p.edit().clear().apply()

  companion object {
    val SERVEUR_DEFAUT = "https://serveur.example"
    val VERSION = BuildConfig.VERSION_NAME
    /** Version du contrat avec le serveur. */
    const val CONTRAT = 1
  }
}
