package fr.quavorix.kidsguard

import android.app.Activity
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/** Administrateur de l'appareil : le retirer demande un geste, et l'enfant est prévenu. */
class AdminReceiver : DeviceAdminReceiver() {

    override fun onDisableRequested(context: Context, intent: Intent): CharSequence =
        context.getString(R.string.admin_avertissement)

    companion object {
        private fun composant(ctx: Context) = ComponentName(ctx, AdminReceiver::class.java)

        fun actif(ctx: Context): Boolean =
            (ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
                .isAdminActive(composant(ctx))

        /** Ouvre l'écran du système qui ajoute l'administrateur. */
        fun demander(activite: Activity) {
            val demande = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, composant(activite))
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activite.getString(R.string.aut_admin_note))
            runCatching { activite.startActivity(demande) }
        }
    }
}
