package fr.quavorix.kidsguard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

/** Où en sont les trois étapes de la localisation : précise, en arrière-plan, activée. */
object Localisation {

    private fun accorde(ctx: Context, permission: String) =
        ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** Position précise accordée. */
    fun fin(ctx: Context): Boolean = accorde(ctx, Manifest.permission.ACCESS_FINE_LOCATION)

    /** Position accordée aussi quand l'appli est fermée (avant Android 10, elle l'est avec [fin]). */
    fun fond(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            accorde(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            fin(ctx)
        }

    /** La localisation elle-même est allumée au téléphone. */
    fun active(ctx: Context): Boolean =
        (ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isLocationEnabled
}
