package fr.quavorix.kidsguard

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * L'agent : toutes les [Etat.periode] secondes, il rend compte au serveur et applique sa
 * réponse (hors du fil principal), puis, sur le fil principal, exécute les commandes, tient le
 * filtre, pose ou retire le voile, avertit, et met à jour la notification et le widget.
 */
class AgentService : Service() {

    companion object {
        private const val TAG = "KidsGuard"
        private const val NOTIF = 1
        private const val NOTIF_MESSAGE = 2

        fun demarrer(ctx: Context) {
            runCatching { ctx.startForegroundService(Intent(ctx, AgentService::class.java)) }
                .onFailure { Log.w(TAG, "Agent : ${it.javaClass.simpleName}") }
        }
    }

    private val main = Handler(Looper.getMainLooper())
    private val fond = Executors.newSingleThreadExecutor()
    private lateinit var cfg: Config
    private lateinit var api: Api
    @Volatile private var actif = false
    @Volatile private var enLigne = true
    private var texteNotif = ""
    private var restantAvant = -1
    private val plafondsAvant = HashMap<String, Int>()

    private val tour: Runnable = Runnable {
        fond.execute {
            runCatching { echanger() }.onFailure { Log.w(TAG, "Agent : ${it.javaClass.simpleName}") }
            main.post {
                if (!actif) return@post
                appliquer()
                if (actif) main.postDelayed(tour, Etat.periode * 1000L)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        cfg = Config(this)
        api = Api(cfg)
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel("kidsguard", getString(R.string.canal_nom), NotificationManager.IMPORTANCE_LOW),
        )
        nm.createNotificationChannel(
            NotificationChannel("kidsguard_avert", getString(R.string.canal_avert), NotificationManager.IMPORTANCE_HIGH),
        )
        texteNotif = getString(R.string.notif_demarrage)
        startForeground(NOTIF, notification(texteNotif))
        Etat.navigateurs = packageManager
            .queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("https://")), PackageManager.MATCH_ALL)
            .map { it.activityInfo.packageName }.toSet()
        Etat.serviceLance = true
        actif = true
        main.post(tour)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        actif = false
        main.removeCallbacks(tour)
        fond.shutdownNow()
        Etat.serviceLance = false
        super.onDestroy()
    }

    private fun notification(texte: String, titre: String = getString(R.string.app_name), canal: String = "kidsguard") =
        Notification.Builder(this, canal)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(titre)
            .setContentText(texte)
            .setContentIntent(
                PendingIntent.getActivity(this, 0, Intent(this, AppairageActivity::class.java), PendingIntent.FLAG_IMMUTABLE),
            )
            .build()

    private fun <T> vider(liste: MutableList<T>): List<T> = synchronized(liste) { liste.toList().also { liste.clear() } }

    /** Rapport au serveur et application de sa réponse ; à défaut, les règles hors ligne. */
    private fun echanger() {
        val ecran = (getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
        val casts = Cast.enCours(this)
        HorsLigne.compter(ecran, casts)
        if (!cfg.appaire) return
        val evenements = vider(Etat.evenementsParent)
        val acks = vider(Etat.acks)
        val coupe = Etat.filtreASignaler
        val rapport = JSONObject()
            .put("version", Config.VERSION)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("contract", Config.CONTRAT)
            .put("foreground", Etat.premierPlan)
            .put("title", Etat.premierPlanTitre)
            .put("url", Etat.url)
            .put("screen_on", ecran)
            .put("cast", JSONArray(casts))
            .put("filter", Etat.filtreEtat)
            .put("filter_cut", coupe)
            .put("private_dns", FiltreVpn.dnsPriveContourne(this))
            .put("update", Etat.majEtat)
            .put("sentinel", Etat.sentinelleActive)
            .put("veil", Verrou.pose)
            .put("parent", ParentCode.actif(cfg))
            .put("widgets", TempsWidget.poses(this))
            .put("events", JSONArray(evenements.map {
                JSONObject().put("ts", it.ts).put("ok", it.ok).put("until", it.until ?: JSONObject.NULL)
            }))
            .put("acks", JSONArray(acks))
        val reponse = try {
            api.etat(rapport)
        } catch (e: Exception) {
            // Rien n'est perdu : événements et accusés repartiront au prochain contact.
            Etat.evenementsParent.addAll(0, evenements)
            Etat.acks.addAll(0, acks)
            enLigne = false
            HorsLigne.decider(this)
            return
        }
        enLigne = true
        if (coupe) Etat.filtreASignaler = false
        Etat.appliquer(reponse)
        HorsLigne.contact(reponse)
        MiseAJour.examiner(this, api, reponse.optJSONObject("apk"))
    }

    /** Sur le fil principal : commandes, filtre, voile, avertissements, notification, widget. */
    private fun appliquer() {
        while (true) {
            val c = synchronized(Etat.commandes) { Etat.commandes.removeFirstOrNull() } ?: break
            Etat.acks.add(JSONObject().put("id", c.opt("id")).put("ok", executer(c)))
        }
        if (!actif) return
        filtre()
        voile()
        avertir()
        val texte = texteNotification()
        if (texte != texteNotif) {
            texteNotif = texte
            getSystemService(NotificationManager::class.java).notify(NOTIF, notification(texte))
        }
        TempsWidget.maj(this)
    }

    private fun executer(c: JSONObject): Boolean = when (c.optString("type")) {
        "message" -> {
            val texte = c.optString("text")
            getSystemService(NotificationManager::class.java).notify(
                NOTIF_MESSAGE, notification(texte, getString(R.string.message_parent), "kidsguard_avert"),
            )
            Verrou.bandeau(this, texte)
            true
        }
        "close_app" -> Sentinelle.instance?.renvoyer(getString(R.string.ferme_par_parent)) != null
        "end_parent" -> ParentCode.terminer(cfg)
        "pin_widget" -> TempsWidget.demanderPose(this)
        "forget" -> {
            cfg.oublier()
            Verrou.masquer()
            actif = false
            stopSelf()
            true
        }
        else -> false
    }

    private fun filtreVoulu() = Etat.filtreConnu && Etat.filtreVoulu

    private fun filtre() {
        val voulu = filtreVoulu()
        val consenti = VpnService.prepare(this) == null
        if (voulu && consenti && !FiltreVpn.enMarche) FiltreVpn.demarrer(this)
        if (!voulu && FiltreVpn.enMarche) FiltreVpn.arreter(this)
        Etat.filtreCoupe = voulu && !consenti
    }

    private fun voile() {
        val devant = Etat.premierPlan
        val message = when {
            Etat.verrouille -> Etat.motifVerrou.ifBlank { getString(R.string.verrou_defaut) }
            Etat.verrouHorsLigne -> getString(R.string.verrou_hors_ligne)
            filtreVoulu() && FiltreVpn.dnsPriveContourne(this) -> getString(R.string.verrou_dns_prive)
            filtreVoulu() && Etat.filtreCoupe -> getString(R.string.verrou_filtre)
            else -> null
        }
        if (message == null || ParentCode.actif(cfg) || Telephone.prioritaire(this, devant) ||
            Reveil.prioritaire(this, devant)) {
            Verrou.masquer()
            // Une appli fermée par le plan hors ligne, même quand le téléphone reste ouvert.
            HorsLigne.fermeture(this, devant)?.let { Sentinelle.instance?.renvoyer(it.message) }
            return
        }
        Verrou.afficher(
            this, message,
            essayer = { saisie ->
                ParentCode.essayer(cfg, saisie).also { if (it is ParentCode.Resultat.Ok) Verrou.masquer() }
            },
            urgence = { Telephone.composer(this); Verrou.masquer() },
            reveil = { if (Reveil.ouvrir(this)) Verrou.masquer() },
        )
        Cast.arreter(this) { true }
    }

    /** Un bandeau quand le temps restant, ou celui d'un plafond, passe un seuil du parent. */
    private fun avertir() {
        fun franchi(avant: Int?, apres: Int) =
            Etat.avertissements.filter { avant != null && avant > it * 60 && apres in 1..it * 60 }.minOrNull()
        if (!Etat.verrouille && !Etat.enPause) {
            franchi(restantAvant.takeIf { it >= 0 }, Etat.restant)?.let {
                Verrou.bandeau(this, getString(R.string.avert_restant, it))
            }
            for (p in Etat.plafonds) {
                franchi(plafondsAvant[p.cat], p.restant)?.let {
                    Verrou.bandeau(this, getString(R.string.avert_plafond, p.label, it))
                }
            }
        }
        restantAvant = Etat.restant
        plafondsAvant.clear()
        Etat.plafonds.forEach { plafondsAvant[it.cat] = it.restant }
    }

    private fun texteNotification(): String {
        val horsLigne = if (Tailscale.installe(this) && !Tailscale.connecte()) R.string.notif_hors_ligne_ts
        else R.string.notif_hors_ligne
        return when {
            Etat.verrouille -> if (Verrou.visible || Sentinelle.instance != null || Verrou.autorise(this))
                getString(R.string.notif_verrou, Etat.motifVerrou.ifBlank { getString(R.string.verrou_defaut) })
                else getString(R.string.notif_verrou_sans_voile)
            Etat.verrouHorsLigne -> getString(horsLigne)
            HorsLigne.actif -> getString(R.string.notif_hors_ligne_regles, (Etat.restant.coerceAtLeast(0) + 59) / 60)
            !enLigne -> getString(horsLigne)
            Etat.dernierContact == 0L -> getString(R.string.notif_demarrage)
            Etat.enPause -> getString(R.string.notif_pause)
            Etat.filtreCoupe -> getString(R.string.notif_filtre_coupe)
            else -> getString(R.string.notif_restant, TempsWidget.duree(Etat.restant))
        }
    }
}
