/*
 * Shared test support. ServeurEssai plays the parent's server over real HTTP on 127.0.0.1. Essai,
 * the base of the Robolectric tests, restores the app's singleton state before each test and stops
 * services and the server after it. Tests reach the server through its volatile fields and the
 * rapports list, while the app's requests are handled on the server's threads. attendre and
 * tourner pump the main looper until a condition holds, and the overlay helpers read the windows
 * the app has added.
 */
package fr.quavorix.kidsguard

import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Modifier
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Un serveur du parent sur 127.0.0.1 : statut et réponse fixés par le test, rapports gardés. */
class ServeurEssai {
    /**
     * Holds the bodies of every request outside the apk and pairing paths, in arrival order; those
     * bodies must parse as JSON.
     */
    val rapports = CopyOnWriteArrayList<JSONObject>()
    /**
     * These fields are written by the test thread and read by the server's handler threads.
     */
    @Volatile var reponse = JSONObject()
    @Volatile var statut = 200
    @Volatile var apk = ByteArray(0)
    /**
     * Port 0 lets the system pick a free port, which is read back into adresse.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { e ->
            val corps = e.requestBody.readBytes().decodeToString()
            val octets = when {
                e.requestURI.path.endsWith(".apk") -> apk
                e.requestURI.path == "/telephone/appairer" ->
                    JSONObject().put("token", "jeton-essai").put("kid_name", "Léa").toString().toByteArray()
                else -> reponse.toString().toByteArray().also { rapports.add(JSONObject(corps)) }
            }
            // The status set by the test applies to every path, the pairing reply included, so a
            // test can make pairing fail.
            e.sendResponseHeaders(statut, octets.size.toLong())
            e.responseBody.use { it.write(octets) }
        }
        start()
    }
    val adresse = "http://127.0.0.1:${http.address.port}"
    /**
     * Stops at once; later requests fail to connect, which tests use to stand for a silent server.
     */
    fun arreter() = http.stop(0)
}

/** Base des tests : état du processus remis à neuf, serveur, services et attentes. */
@RunWith(RobolectricTestRunner::class)
abstract class Essai {
    val app: Application = RuntimeEnvironment.getApplication()
    val serveur by lazy { ServeurEssai() }
    private val services = mutableListOf<ServiceController<out Service>>()

    private companion object {
        // These are the classes whose static non-final fields, such as var properties of Kotlin
        // objects, are saved once into DEPART and restored before each test.
        val CLASSES = listOf(Etat::class.java, HorsLigne::class.java, MiseAJour::class.java, Verrou::class.java,
            Sentinelle::class.java, Reveil::class.java, Autopilote::class.java, TempsWidget::class.java, FiltreVpn::class.java)
        /** Les valeurs de départ des singletons, relevées avant le premier test. */
        val DEPART = CLASSES.flatMap { c ->
            c.declaredFields.filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }
                .onEach { it.isAccessible = true }.map { it to it.get(null) }
        }
    }

    @Before
    fun remettre() {
        // Restoring a field puts back the original reference, and final fields are skipped, so the
        // shared collections and the counter are emptied in place next.
        DEPART.forEach { (champ, valeur) -> champ.set(null, valeur) }
        listOf(Etat.commandes, Etat.acks, Etat.evenementsParent).forEach { it.clear() }
        HorsLigne.compteur.vider()
    }

    @After
    fun finir() {
        // Services created through service() are destroyed here so that none keeps running into
        // the next test.
        services.forEach { it.destroy() }
        serveur.arreter()
    }

    fun <T : Service> service(classe: Class<T>): T =
        Robolectric.buildService(classe).create().also { services.add(it) }.get()

    /** Relie la config au serveur d'essai, comme après un appairage. */
    fun appairer(): Config = Config(app).apply { serveur = this@Essai.serveur.adresse; token = "jeton-essai" }

    /** Laisse tourner le fil principal (et les fils de fond) jusqu'à ce que [condition] tienne. */
    fun attendre(condition: () -> Boolean) {
        // Runs up to 250 rounds of 20 ms sleep, about five seconds. The sleep lets background
        // threads progress, and idle() runs the main tasks that are due without moving the clock.
        repeat(250) {
            if (condition()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        throw AssertionError("attente dépassée")
    }

    /** Laisse passer les tours de l'agent, [pas] ms d'horloge à chaque fois, jusqu'à ce que [condition] tienne. */
    fun tourner(pas: Long = 500, condition: () -> Boolean) {
        // Runs up to 400 rounds, each moving the clock by pas. With the default 500 ms that gives
        // 200 seconds of app time for about 4 seconds of real sleep.
        repeat(400) {
            if (condition()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pas))
        }
        throw AssertionError("attente dépassée")
    }

    /** Les vues posées par-dessus les applis (voile, bandeau). */
    fun superposees(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /**
     * The lock overlay is the added window that holds the verrou_code field.
     */
    fun voile() = superposees().firstOrNull { it.findViewById<View>(R.id.verrou_code) != null }
    fun bandeau() = superposees().firstNotNullOfOrNull { it.findViewById<TextView>(R.id.bandeau_texte)?.text?.toString() }
    /**
     * Reads the text extra of the notification with that id; returns null when none is posted.
     */
    fun notification(id: Int = 1): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(id)?.extras?.getString("android.text")

    fun texte(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
}
