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
 * fil principal `-Dsecondes=N` secondes, puis imprime ce que montrent l'écran et le voile.
 * `mvn -B test -Pdemarrer -Dlien=… -Dsecondes=N`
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
        val activite = Robolectric.buildActivity(AppairageActivity::class.java, intent).setup().get()
        repeat((System.getProperty("secondes")?.toIntOrNull() ?: 10) * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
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
        val voiles = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        for (v in voiles.filter { it !== activite.window.decorView }) {
            println("===== voile / bandeau")
            imprimer(v)
        }
    }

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
