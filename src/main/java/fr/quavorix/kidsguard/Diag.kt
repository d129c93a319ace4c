package fr.quavorix.kidsguard

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process

/**
 * Diagnostic du « réglage restreint » qui, depuis Android 13, ferme l'accessibilité aux
 * applis installées hors d'une boutique.
 */
object Diag {

    /** Le réglage protégé : l'accessibilité. */
    private const val REGLAGE = "android:bind_accessibility_service"

    /** Mode de l'app-op `android:access_restricted_settings` pour cette appli ; -1 s'il est illisible. */
    fun modeRestreint(ctx: Context): Int = try {
        (ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).unsafeCheckOpNoThrow(
            "android:access_restricted_settings", Process.myUid(), ctx.packageName,
        )
    } catch (_: Throwable) {
        -1
    }

    /** Le service de confirmation renforcée (Android 15), s'il existe. */
    private fun service(ctx: Context): Any? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            runCatching { ctx.getSystemService("ecm_enhanced_confirmation") }.getOrNull()
        } else {
            null
        }

    private fun appel(service: Any, nom: String, vararg args: String): Any? =
        service.javaClass.methods.first { it.name == nom && it.parameterCount == args.size }
            .invoke(service, *args)

    /**
     * (restreint ?, la restriction peut-elle se lever depuis les infos de l'appli ?), lu dans le
     * service de confirmation renforcée ; null là où il n'existe pas ou ne répond pas.
     */
    fun verrou(ctx: Context): Pair<Boolean, Boolean>? {
        val s = service(ctx) ?: return null
        return runCatching {
            (appel(s, "isRestricted", ctx.packageName, REGLAGE) as Boolean) to
                (appel(s, "isClearRestrictionAllowed", ctx.packageName) as Boolean)
        }.getOrNull()
    }

    /** Le dialogue du système qui explique le réglage restreint. */
    fun dialogueRestreint(ctx: Context): Intent? {
        val s = service(ctx) ?: return null
        return runCatching {
            appel(s, "createRestrictedSettingDialogIntent", ctx.packageName, REGLAGE) as Intent?
        }.getOrNull()
    }
}
