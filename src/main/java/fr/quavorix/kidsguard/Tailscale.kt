/*
 * Checks whether the app with package PAQUET is installed and whether this device holds a tailnet
 * address, and opens that app or its store listing. ouvrir falls back to installer when the
 * package has no launch intent. installer tries the market: URI before the web listing FICHE.
 * Failures to start an activity are swallowed.
 */
package fr.quavorix.kidsguard

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Tailscale : détection, installation et ouverture de l'application.
 */
object Tailscale {

    const val PAQUET = "com.tailscale.ipn"
    private const val FICHE = "https://play.google.com/store/apps/details?id=com.tailscale.ipn"

    fun installe(ctx: Context): Boolean = try {
        ctx.packageManager.getPackageInfo(PAQUET, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Une adresse IPv4 en 100.64.0.0/10 sur une interface active : c’est l’adresse que
     * Tailscale prend sur le tailnet.
     */
    fun connecte(): Boolean = try {
        // Bytes are signed, so each octet is masked first. A match needs a first octet of 100 and
        // a second octet whose top two bits are 01: 100.101.x.x passes (0x65 and 0xC0 = 0x40),
        // while 100.128.x.x fails (0x80).
        NetworkInterface.getNetworkInterfaces()?.toList()
            ?.filter { it.isUp }
            ?.flatMap { it.inetAddresses.toList() }
            ?.filterIsInstance<Inet4Address>()
            ?.any { val o = it.address; (o[0].toInt() and 0xFF) == 100 && (o[1].toInt() and 0xC0) == 0x40 }
            ?: false
    } catch (_: Exception) {
        false
    }

    fun installer(ctx: Context) {
        runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$PAQUET")))
        }.onFailure { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(FICHE))) } }
    }

    fun ouvrir(ctx: Context) {
        val i = ctx.packageManager.getLaunchIntentForPackage(PAQUET)
        if (i == null) { installer(ctx); return }
        runCatching { ctx.startActivity(i) }
    }
}
