package fr.quavorix.kidsguard

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Le démarrage de l'appli, Robolectric tenant le rôle d'Android : ouvre l'écran d'appairage comme
 * le lanceur (ou le lien `-Dlien=…`), démarre chaque service que l'appli demande, fait tourner le
 * fil principal `-Dsecondes=N` secondes, puis imprime ce que montrent l'écran et le voile. Ce qu'on
 * écrit entre-temps dans le fichier `-Dsaisie=…` est tapé sur le voile puis validé, comme au clavier.
 * `mvn -B test -Pdemarrer -Dlien=… -Dsecondes=N -Dsaisie=fichier`
 */
@RunWith(RobolectricTestRunner::class)
class Demarrage {
    private val app = RuntimeEnvironment.getApplication()
    private val services = HashMap<String, ServiceController<out Service>>()

    @Test
    fun demarrer() {
        // Le téléphone du démarrage a reçu l'accord de superposition : le voile peut se poser.
        ShadowSettings.setCanDrawOverlays(true)
        val lien = System.getProperty("lien").orEmpty()
        val intent = Intent(app, AppairageActivity::class.java)
        if (lien.isNotBlank()) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(lien)
        val saisie = System.getProperty("saisie")?.let(::File)
        val activite = Robolectric.buildActivity(AppairageActivity::class.java, intent).setup().get()
        repeat((System.getProperty("secondes")?.toIntOrNull() ?: 10) * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (saisie != null && saisie.length() > 0) {
                val texte = saisie.readText().trim().also { saisie.writeText("") }
                voiles().firstNotNullOfOrNull { it.findViewById<EditText>(R.id.verrou_code) }?.let {
                    println("===== saisi sur le voile : $texte")
                    it.setText(texte)
                    it.rootView.findViewById<Button>(R.id.verrou_valider).performClick()
                }
            }
            while (true) {
                val i = shadowOf(app).nextStartedService ?: break
                @Suppress("UNCHECKED_CAST")
                val classe = Class.forName(i.component!!.className) as Class<Service>
                // Ce qu'un service demande à un vrai téléphone (un tunnel VPN…) peut manquer ici.
                runCatching { services.getOrPut(classe.name) { Robolectric.buildService(classe, i).create() }.startCommand(0, 1) }
                    .onFailure { println("===== ${classe.simpleName} n'a pas pu démarrer ici : $it") }
            }
        }
        println("===== écran")
        imprimer(activite.window.decorView)
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("===== notification : ${it.extras.getString("android.title")} — ${it.extras.getString("android.text")}")
        }
        for (v in voiles().filter { it !== activite.window.decorView }) {
            println("===== voile / bandeau")
            imprimer(v)
        }
    }

    private fun voiles(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    private fun imprimer(v: View) {
        if (!v.isShown) return
        when (v) {
            is EditText -> println("[${v.hint ?: ""}: ${v.text}]")
            is Button -> println("<${v.text}>")
            is TextView -> if (v.text.isNotBlank()) println(v.text)
            is ViewGroup -> for (i in 0 until v.childCount) imprimer(v.getChildAt(i))
        }
    }
}
