package fr.quavorix.kidsguard

import android.Manifest
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** Relie l'appareil au serveur, et affiche où en sont les autorisations. */
class AppairageActivity : AppCompatActivity() {

    companion object {
        const val DEMANDE_VPN = 7

        /** Durée accordée à chaque réglage ouvert, avant de reprendre ses droits. */
        const val REGLAGE_LIBRE = 180_000L
    }

    private lateinit var cfg: Config
    private val main = Handler(Looper.getMainLooper())

    /** Relevé toutes les deux secondes : les autorisations bougent sans prévenir. */
    private val rafraichissement = object : Runnable {
        override fun run() {
            montrer()
            main.postDelayed(this, 2000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cfg = Config(this)
        setContentView(R.layout.activity_appairage)

        findViewById<EditText>(R.id.serveur).setText(cfg.serveur)
        findViewById<EditText>(R.id.serveur_secours).setText(cfg.serveurSecours)
        findViewById<EditText>(R.id.nom)
            .setText(cfg.nomAppareil.ifBlank { Build.MODEL ?: "" })

        findViewById<Button>(R.id.relier).setOnClickListener { relier() }
        findViewById<Button>(R.id.aut_usage).setOnClickListener {
            ouvrir(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        }
        findViewById<Button>(R.id.aut_voile).setOnClickListener {
            ouvrir(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName"),
            )
        }
        findViewById<Button>(R.id.aut_access).setOnClickListener { ouvrirAccessibilite() }
        findViewById<Button>(R.id.aut_access_infos).setOnClickListener {
            ouvrir(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
        }
        findViewById<Button>(R.id.aut_batterie).setOnClickListener {
            ouvrir(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName"),
            )
        }
        findViewById<Button>(R.id.aut_notif).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                libre()
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }
        findViewById<Button>(R.id.aut_ts).setOnClickListener {
            if (Tailscale.installe(this)) {
                Tailscale.ouvrir(this)
            } else {
                Tailscale.installer(this)
            }
        }
        findViewById<Button>(R.id.aut_admin).setOnClickListener {
            libre()
            AdminReceiver.demander(this)
        }
        findViewById<Button>(R.id.aut_maj).setOnClickListener {
            ouvrir(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
        }
        findViewById<Button>(R.id.aut_filtre).setOnClickListener { accorderFiltre() }
        findViewById<Button>(R.id.aut_position).setOnClickListener { accorderPosition() }

        findViewById<Button>(R.id.parent_liberer).setOnClickListener { liberer() }
        findViewById<Button>(R.id.maj_forcer).setOnClickListener { forcerMiseAJour() }

        // Un lien d'appairage pré-remplit le formulaire, puis relie s'il est complet.
        lireLien(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        lireLien(intent)
    }

    /**
     * Le lien porte le code (`code`) et l'adresse du serveur (`s`) ; s'il est en
     * https, son hôte donne l'adresse de secours. Il remplit le formulaire et relie.
     */
    private fun lireLien(intent: Intent?) {
        val lien = intent?.data ?: return
        intent.data = null // à ne traiter qu'une fois
        if (cfg.appaire) return // déjà relié : un lien ouvert plus tard ne change rien

        val code = lien.getQueryParameter("code")?.trim()?.uppercase() ?: return
        if (code.length != 6) return
        findViewById<EditText>(R.id.code).setText(code)

        lien.getQueryParameter("s")?.trim()
            ?.takeIf { it.startsWith("http") }
            ?.let { findViewById<EditText>(R.id.serveur).setText(it.trimEnd('/')) }

        // L'hôte d'un lien https sert d'adresse de secours.
        lien.host?.takeIf { lien.scheme == "https" && it.isNotBlank() }
            ?.let { findViewById<EditText>(R.id.serveur_secours).setText("https://$it") }

        relier()
    }

    private fun accorderPosition() {
        // Les autorisations se demandent une par une : position précise d'abord,
        // puis en arrière-plan, puis la localisation elle-même.
        libre()
        when {
            !Localisation.fin(this) ->
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                    2,
                )
            !Localisation.fond(this) ->
                requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 3)
            !Localisation.active(this) ->
                ouvrir(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        }
    }

    private fun accorderFiltre() {
        val demande = VpnService.prepare(this)
        if (demande == null) {
            // Déjà donné : rien d'autre à faire que de lancer le filtre.
            FiltreVpn.demarrer(this)
            return
        }
        // Le système demande l'accord à l'écran : laisser le temps d'y répondre.
        libre()
        try {
            startActivityForResult(demande, DEMANDE_VPN)
        } catch (e: Throwable) {
        }
    }

    @Deprecated("startActivityForResult suffit ici")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != DEMANDE_VPN) return
        if (resultCode == RESULT_OK) {
            Etat.filtreASignaler = false
            FiltreVpn.demarrer(this)
        } else {
            Etat.filtreEtat = "refuse"
        }
        montrer()
    }

    /**
     * Laisse trois minutes pour changer un réglage : toujours avant l'appairage,
     * ensuite seulement si le code parent est actif.
     */
    private fun libre() {
        if (!cfg.appaire || ParentCode.actif(cfg)) {
            Etat.reglageLibreJusqu = SystemClock.elapsedRealtime() + REGLAGE_LIBRE
        }
    }

    /** Essaie le code parent saisi et affiche le résultat. */
    private fun liberer() {
        val champ = findViewById<EditText>(R.id.parent_code)
        val retour = findViewById<TextView>(R.id.parent_retour)
        val resultat = ParentCode.essayer(cfg, champ.text.toString())
        champ.setText("")
        // Le code ne doit pas traîner affiché dans le champ.
        retour.text = when (resultat) {
            is ParentCode.Resultat.Ok -> getString(R.string.parent_ok)
            is ParentCode.Resultat.Faux -> getString(R.string.parent_faux, resultat.restants)
            is ParentCode.Resultat.Bloque ->
                getString(R.string.parent_bloque, (resultat.secondes + 59) / 60)
            ParentCode.Resultat.Format -> getString(R.string.parent_format)
        }
        montrer()
    }

    /** Force la recherche de mise à jour, hors du fil principal. */
    private fun forcerMiseAJour() {
        val bouton = findViewById<Button>(R.id.maj_forcer)
        val retour = findViewById<TextView>(R.id.maj_retour)
        bouton.isEnabled = false
        Thread {
            val message = runCatching { MiseAJour.forcer(applicationContext) }
                .getOrElse { "erreur : ${it.javaClass.simpleName}" }
            main.post {
                bouton.isEnabled = true
                retour.visibility = View.VISIBLE
                retour.text = message.replaceFirstChar { it.uppercase() }
                // Sans l'autorisation, le parent voit le refus et sait où aller.
                if (message.startsWith("autoriser")) {
                    ouvrir(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName"),
                    )
                }
            }
        }.start()
    }

    /** Affiche la version installée, et dit s'il y en a une plus récente. */
    private fun versions() {
        val annonce: JSONObject? = MiseAJour.dernierApk
        val distante = annonce?.optLong("version_code", 0L) ?: 0L
        val nom = annonce?.optString("version_name", "")?.ifBlank { distante.toString() } ?: ""
        findViewById<TextView>(R.id.maj_versions).text = when {
            annonce == null -> getString(R.string.maj_versions_inconnue, Config.VERSION)
            distante > MiseAJour.installee(this) ->
                getString(R.string.maj_versions_dispo, Config.VERSION, nom)
            else -> getString(R.string.maj_versions_a_jour, Config.VERSION)
        }
    }

    override fun onResume() {
        super.onResume()
        // Une fois relié, l'agent doit tourner.
        if (cfg.appaire) {
            AgentService.demarrer(this)
        }
        main.post(rafraichissement)
    }

    override fun onPause() {
        main.removeCallbacks(rafraichissement)
        super.onPause()
    }

    private fun ouvrir(action: String, data: Uri? = null) {
        libre()
        runCatching { startActivity(Intent(action, data)) }
            .onFailure { runCatching { startActivity(Intent(action)) } }
    }

    /**
     * Ouvre le réglage d'accessibilité de la sentinelle. Quand Diag le dit verrouillé,
     * passe d'abord par les réglages de l'application ou le dialogue restreint ;
     * sinon, essaie du réglage le plus précis au plus général.
     */
    private fun ouvrirAccessibilite() {
        libre()

        val verrou = Diag.verrou(this)
        if (verrou != null && verrou.first) {
            // La porte des réglages est fermée : on va là où elle est levée.
            val cible = if (verrou.second) {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
            } else {
                Diag.dialogueRestreint(this)
            }
            if (cible != null && runCatching { startActivity(cible) }.isSuccess) return
        }

        val nom = ComponentName(this, Sentinelle::class.java).flattenToString()
        val ciblé = Intent(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS)
            .putExtra(Intent.EXTRA_COMPONENT_NAME, nom)
        if (runCatching { startActivity(ciblé) }.isSuccess) return

        val général = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        général.putExtra(":settings:fragment_args_key", nom)
        général.putExtra(":settings:show_fragment_args", Bundle().apply { putString(":settings:fragment_args_key", nom) })
        if (runCatching { startActivity(général) }.isSuccess) return

        runCatching { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
    }

    private fun relier() {
        val retour = findViewById<TextView>(R.id.retour)
        val code = findViewById<EditText>(R.id.code).text.toString().trim().uppercase()
        val nom = findViewById<EditText>(R.id.nom).text.toString().trim()
            .ifBlank { Build.MODEL ?: "Téléphone" }
        cfg.serveur = findViewById<EditText>(R.id.serveur).text.toString()
            .ifBlank { Config.SERVEUR_DEFAUT }
        cfg.serveurSecours = findViewById<EditText>(R.id.serveur_secours).text.toString()

        if (code.length != 6) {
            retour.text = getString(R.string.appairage_code_court)
            return
        }
        retour.text = getString(R.string.appairage_en_cours)
        findViewById<Button>(R.id.relier).isEnabled = false

        Thread {
            val erreur = try {
                val reponse = Api(cfg).appairer(code, nom)
                val jeton = reponse.optString("token", "")
                if (jeton.isEmpty()) {
                    getString(R.string.appairage_refuse, reponse.optString("error", "?"))
                } else {
                    cfg.token = jeton
                    cfg.prenom = reponse.optString("kid_name", "")
                    cfg.nomAppareil = nom
                    reponse.optString("fallback_url", "")
                        .trim().takeIf { it.isNotBlank() }?.let { cfg.serveurSecours = it }
                    Etat.prenom = cfg.prenom
                    null
                }
            } catch (e: Api.Refus) {
                when (e.code) {
                    404 -> getString(R.string.appairage_inconnu)
                    409, 410 -> getString(R.string.appairage_perime)
                    429 -> getString(R.string.appairage_trop)
                    else -> getString(R.string.appairage_refuse, e.code.toString())
                }
            } catch (e: IOException) {
                getString(R.string.appairage_injoignable, cfg.serveur)
            }

            main.post {
                findViewById<Button>(R.id.relier).isEnabled = true
                if (erreur == null) {
                    retour.text = ""
                    AgentService.demarrer(this)
                    montrer()
                } else {
                    retour.text = erreur
                }
            }
        }.start()
    }

    // --- État --------------------------------------------------------------

    private fun usageAutorise(): Boolean {
        val appOps = getSystemService(APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), packageName,
            )
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), packageName,
            )
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun batterieLibre(): Boolean {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    private fun notifsAutorisees(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun montrer() {
        val appaire = cfg.appaire
        findViewById<View>(R.id.bloc_appairage).visibility =
            if (appaire) View.GONE else View.VISIBLE
        findViewById<View>(R.id.bloc_etat).visibility =
            if (appaire) View.VISIBLE else View.GONE
        if (!appaire) return

        findViewById<TextView>(R.id.titre_etat).text =
            if (cfg.prenom.isBlank()) getString(R.string.etat_titre)
            else getString(R.string.etat_titre_prenom, cfg.prenom)

        findViewById<TextView>(R.id.etat).text = when {
            Etat.dernierContact == 0L -> getString(R.string.etat_attente, cfg.serveur)
            Etat.verrouHorsLigne -> getString(R.string.etat_hors_ligne)
            Etat.verrouille -> getString(R.string.etat_verrou)
            else -> getString(
                R.string.etat_ok,
                Etat.restant / 3600, Etat.restant % 3600 / 60,
                SimpleDateFormat("HH:mm:ss", Locale.ROOT)
                    .format(Date(Etat.dernierContactHorloge)),
            )
        }

        if (ParentCode.actif(cfg)) {
            findViewById<TextView>(R.id.parent_retour).text = getString(
                R.string.parent_actif,
                SimpleDateFormat("HH:mm", Locale.ROOT)
                    .format(Date(cfg.parentJusqu * 1000)),
            )
        }

        autorisation(R.id.aut_usage, R.id.etat_usage, usageAutorise())
        autorisation(R.id.aut_voile, R.id.etat_voile, Verrou.autorise(this))
        autorisation(R.id.aut_access, R.id.etat_access, Etat.sentinelleActive)
        // À partir d'Android 13, tant que la sentinelle n'est pas active, on explique
        // comment lever la restriction sur le réglage d'accessibilité.
        val restreint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !Etat.sentinelleActive
        findViewById<TextView>(R.id.note_access_restreint).visibility =
            if (restreint) View.VISIBLE else View.GONE
        findViewById<View>(R.id.aut_access_infos).visibility =
            if (restreint) View.VISIBLE else View.GONE
        if (restreint) {
            // L'indication dépend de l'étape où l'on en est.
            val verrou = Diag.verrou(this)
            val indication = when {
                // Sans lecture du verrou, on s'en remet au mode restreint.
                verrou == null -> when (Diag.modeRestreint(this)) {
                    2 -> R.string.aut_access_etape1
                    1 -> R.string.aut_access_etape2
                    0 -> R.string.aut_access_pret
                    else -> R.string.aut_access_restreint
                }
                !verrou.first -> R.string.aut_access_pret
                verrou.second -> R.string.aut_access_etape2
                else -> R.string.aut_access_etape1_dialogue
            }
            findViewById<TextView>(R.id.note_access_restreint).setText(indication)
        }
        autorisation(R.id.aut_batterie, R.id.etat_batterie, batterieLibre())
        autorisation(R.id.aut_notif, R.id.etat_notif, notifsAutorisees())
        autorisation(R.id.aut_admin, R.id.etat_admin, AdminReceiver.actif(this))
        autorisation(R.id.aut_maj, R.id.etat_maj, MiseAJour.autorisee(this))
        // Compté comme en ordre aussi quand le parent a choisi de couper le filtre.
        autorisation(
            R.id.aut_filtre, R.id.etat_filtre,
            FiltreVpn.enMarche || (Etat.filtreConnu && !Etat.filtreVoulu),
        )
        // Filtre coupé par le parent : le dire plutôt que de l'afficher comme un manque.
        if (Etat.filtreConnu && !Etat.filtreVoulu) {
            findViewById<TextView>(R.id.etat_filtre).setText(R.string.filtre_eteint_parent)
        }
        val localisation = Localisation.fin(this) && Localisation.fond(this) &&
            Localisation.active(this)
        autorisation(R.id.aut_position, R.id.etat_position, localisation)
        if (Localisation.fin(this) && !Localisation.fond(this)) {
            // Utilisable au premier plan, mais pas quand l'appli est fermée.
            findViewById<TextView>(R.id.etat_position).setText(R.string.position_premier_plan)
        } else if (Localisation.fin(this) && !Localisation.active(this)) {
            // Tout est accordé, la localisation elle-même est coupée au téléphone.
            findViewById<TextView>(R.id.etat_position).setText(R.string.position_coupee)
        }

        tailscale()
        versions()
    }

    /** Caché quand l'adresse de secours est en https : Tailscale n'est alors pas utile. */
    private fun tailscale() {
        val installe = Tailscale.installe(this)
        val url = cfg.serveurSecours
        val direct = url.startsWith("https://")
        findViewById<View>(R.id.bloc_ts).visibility = if (direct) View.GONE else View.VISIBLE
        if (direct) return

        val connecte = installe && Tailscale.connecte()
        val adresse = url.isNotBlank()
        val bouton = findViewById<Button>(R.id.aut_ts)
        val etat = findViewById<TextView>(R.id.etat_ts)

        // Le texte dit à quelle étape on en est, pas seulement oui ou non.
        bouton.visibility = if (connecte) View.GONE else View.VISIBLE
        bouton.text = getString(if (installe) R.string.ts_ouvrir else R.string.ts_installer)
        etat.text = getString(
            when {
                !installe -> R.string.ts_absent
                !connecte -> R.string.ts_deconnecte
                !adresse -> R.string.ts_sans_adresse
                else -> R.string.ts_ok
            }
        )
        etat.setTextColor(
            getColor(if (connecte && adresse) R.color.signal else R.color.alerte)
        )
    }

    private fun autorisation(bouton: Int, texte: Int, ok: Boolean) {
        // Un bouton « déjà fait » n'a rien à proposer : il disparaît, pour que le
        // parent voie d'un coup d'œil ce qui lui reste à cliquer.
        findViewById<Button>(bouton).visibility = if (ok) View.GONE else View.VISIBLE
        findViewById<TextView>(texte).text =
            getString(if (ok) R.string.aut_ok else R.string.aut_manque)
        findViewById<TextView>(texte).setTextColor(
            getColor(if (ok) R.color.signal else R.color.alerte)
        )
    }
}
