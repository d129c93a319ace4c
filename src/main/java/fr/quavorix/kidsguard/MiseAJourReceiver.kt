/*
 * Handles the status broadcast from the installer session committed by MiseAJour, records the
 * outcome in Etat.majEtat, and passes any confirmation intent to MiseAJour.ouvrirConfirmation,
 * which stores it so examiner can reopen it later.
 */
package fr.quavorix.kidsguard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/** Retour du [PackageInstaller]. Sert surtout à rouvrir la confirmation. */
class MiseAJourReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status extra yields -1, which lands in the else branch as a refusal.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirmation = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                Etat.majEtat = "confirmation"
                MiseAJour.ouvrirConfirmation(ctx, confirmation)
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Etat.majEtat = ""
                Log.i("KidsGuard", "Mise à jour installée")
            }
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                // Stored as "refusee|<status> <message>", cut to 160 characters.
                Etat.majEtat = "refusee|$status $msg".take(160)
                Log.w("KidsGuard", "Mise à jour refusée ($status) : $msg")
            }
        }
    }
}
