package fr.quavorix.kidsguard

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.Executors

/**
 * KidsGuard — filtre de contenu web au niveau DNS, SANS certificat ni MITM.
 *
 * Un VPN local « null » (sans node de sortie) annonce un seul serveur DNS :
 * une adresse interne au tun. Le trafic DNS est donc forcé dans le tun, lu,
 * et filtré :
 * - hôtes DoH connus (DOH) → NXDOMAIN ;
 * - sinon relais vers les résolveurs de Etat.filtreDns (ou DNS_DEFAUT).
 *
 * Le chemin DNS lui-même est protégé : un « DNS privé » défini sur un hôte que
 * le VPN n'achemine pas casserait la résolution → on ajoute des routes de
 * bannière pour les résolveurs publics les plus courants (un DNS privé vers un
 * hôte listé reste routé dans le tun donc filtré). Le DNS-sur-TLS (853) et le
 * DoH des apps/navigateurs restent hors d'atteinte d'un tunnel DNS pur :
 * le DNS privé non filtrant est détecté par dnsPriveContourne.
 */
class FiltreVpn : VpnService() {

    @Volatile private var tun: ParcelFileDescriptor? = null

    @Volatile private var marche = false

    private val workers = Executors.newFixedThreadPool(4)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ARRETER) {
            fermer()
            Etat.filtreEtat = "eteint"
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeated start command while the tun is open does not build a second tun.
        if (tun == null) ouvrir()
        return START_STICKY
    }

    private fun ouvrir() {
        val b = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(MTU)
            .addAddress(ADRESSE, 32)
            .addDnsServer(DNS_TUNNEL)
            .addRoute(DNS_TUNNEL, 32) // forcer les requêtes DNS dans le tun
            .setBlocking(true)
        // Bannières IPv4/IPv6 : couvrir les résolveurs publics = rétablir la
        // protection si le DNS privé pointe vers l'un d'eux (même listé → filtré).
        PUBLICS_V4.forEach { ip -> runCatching { b.addRoute(ip, 32) } }
        // If the IPv6 address is rejected, no IPv6 route is added either.
        runCatching {
            b.addAddress(ADRESSE_V6, 128)
            PUBLICS_V6.forEach { ip -> b.addRoute(ip, 128) }
        }
        // The service's own sockets stay off the tun, so forwarded queries cannot re-enter the
        // filter.
        runCatching { b.addDisallowedApplication(packageName) } // ne pas boucler sur le tun
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setMetered(false)
        b.setConfigureIntent(
            PendingIntent.getActivity(
                this, 0,
                Intent(this, AppairageActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
        )
        val fd = try {
            b.establish()
        } catch (e: Exception) {
            Log.w(TAG, "VPN refusé : ${e.javaClass.simpleName}")
            null
        }
        if (fd == null) {
            // Null = consentement VPN absent, ou échec d'établissement du tun.
            if (prepare(this) != null) {
                Etat.filtreEtat = "refuse"
            } else {
                Etat.filtreEtat = "erreur" // consentement présent : échec d'un autre ordre
            }
            stopSelf()
            return
        }
        tun = fd
        marche = true
        enMarche = true
        Config(this).filtreAccorde = true
        Etat.filtreEtat = "actif"
        Thread({ lire(fd) }, "kidsguard-filtre").start()
        Log.i(TAG, "Filtre web actif")
    }

    private fun lire(fd: ParcelFileDescriptor) {
        val entree = FileInputStream(fd.fileDescriptor)
        // Écritures des workers sérialisées (synchronized) sur ce flux.
        val sortie = FileOutputStream(fd.fileDescriptor)
        val buf = ByteArray(MTU)
        while (marche) {
            val n = try {
                entree.read(buf)
            } catch (e: Exception) {
                break
            }
            if (n <= 0) continue
            // The version is the high nibble of the first byte, so only IPv4 packets pass; IPv6
            // packets on the tun are read and dropped.
            if ((buf[0].toInt() ushr 4) != 4) continue // IPv4 seulement
            // IHL counts 32-bit words, so a first byte of 0x45 gives a 20-byte header and 0x46
            // gives 24.
            val ihl = (buf[0].toInt() and 0xF) * 4
            if (buf[9].toInt() != 17) continue // UDP uniquement
            // Requires the 8-byte UDP header plus the 12-byte DNS header, so nomDemande always
            // gets at least a full header.
            if (n < ihl + 8 + 12) continue // vraies données DNS attendues
            if (u16(buf, ihl + 2) != 53) continue // port destination 53
            // The packet is copied because the next read reuses buf while a worker may still be
            // handling this one.
            val paquet = buf.copyOf(n)
            workers.execute { repondre(paquet, ihl, sortie) }
        }
        Log.i(TAG, "Filtre web : lecture arrêtée")
    }

    private fun repondre(p: ByteArray, ihl: Int, sortie: FileOutputStream) {
        val requete = p.copyOfRange(ihl + 8, p.size)
        val nom = nomDemande(requete)
        // If every resolver fails, no reply is written, and the client has to time out or retry on
        // its own.
        val dnsRep = if (nom != null && interdit(nom)) nxdomain(requete) else transmettre(requete) ?: return
        val paquet4 = ipUdp(p, ihl, dnsRep)
        // Up to four workers share one stream, so each reply packet is written in one piece and
        // never interleaved with another.
        synchronized(sortie) {
            runCatching { sortie.write(paquet4) }
        }
    }

    /**
     * Requête DNS brute en UDP sortant ; essaie les résolveurs dans
     * l'ordre, protégés du tun pour éviter la boucle.
     */
    private fun transmettre(q: ByteArray): ByteArray? {
        val hotes = Etat.filtreDns.ifEmpty { DNS_DEFAUT }
        for (hote in hotes) {
            try {
                DatagramSocket().use { s ->
                    protect(s)
                    // The wait is 2.5 s per host, so with the two default resolvers a full failure
                    // takes about 5 s.
                    s.soTimeout = 2500
                    s.send(DatagramPacket(q, q.size, InetAddress.getByName(hote), 53))
                    val buf = ByteArray(MTU)
                    val rep = DatagramPacket(buf, buf.size)
                    s.receive(rep)
                    // The first reply received is returned as is, and later hosts are not tried.
                    return buf.copyOf(rep.length)
                }
            } catch (_: Exception) {
                // hôte suivant
            }
        }
        return null
    }

    override fun onRevoke() {
        // Coupure du VPN par l'utilisateur ou le système : état mis à jour et
        // marqué à signaler.
        Log.w(TAG, "Filtre web coupé (onRevoke)")
        Etat.filtreEtat = "coupe"
        Etat.filtreASignaler = true
        fermer()
        super.onRevoke()
    }

    override fun onDestroy() {
        fermer()
        // Interrupts workers that are still waiting on a resolver.
        workers.shutdownNow()
        super.onDestroy()
    }

    private fun fermer() {
        // Clearing marche ends the loop, and closing the tun unblocks the pending read, which
        // exits through the catch.
        marche = false
        enMarche = false
        runCatching { tun?.close() }
        tun = null
    }

    companion object {
        private const val TAG = "KidsGuard"
        private const val MTU = 4000
        /**
         * Only this single /32 is routed into the tun, so other traffic stays off it.
         */
        const val DNS_TUNNEL = "10.111.222.2" // le DNS annoncé dans le tun
        private const val ADRESSE = "10.111.222.1"
        private const val ADRESSE_V6 = "fd6b:6775:6172:64::1"
        private const val ARRETER = "fr.quavorix.kidsguard.FILTRE_ARRET"

        /** Résolveurs utilisés si Etat.filtreDns est vide. */
        val DNS_DEFAUT = listOf("185.228.168.168", "185.228.169.168")

        /**
         * Bannières : résolveurs publics les plus courants. Une route chacun ⇒
         * force tout DNS vers ces hôtes dans le tun (protection de secours).
         */
        private val PUBLICS_V4 = listOf(
            "8.8.8.8", "8.8.4.4",                 // Google
            "1.1.1.1", "1.0.0.1",                 // Cloudflare
            "1.1.1.2", "1.0.0.2",                 // Cloudflare filtre malware
            "1.1.1.3", "1.0.0.3",                 // Cloudflare famille
            "9.9.9.9", "149.112.112.112",         // Quad9
            "208.67.222.222", "208.67.220.220",   // OpenDNS/Cisco
            "94.140.14.14", "94.140.15.15",       // AdGuard DNS
            "76.76.2.0", "76.76.10.0",            // ControlD
            "45.90.28.0", "45.90.30.0",           // NextDNS
            "194.242.2.2",                        // Mullvad
            "185.222.222.222", "45.11.45.11",     // DNS.SB
            "104.16.248.249", "104.16.249.249",   // Cloudflare IPs DoH
            "162.159.61.4", "172.64.41.4"         // Cloudflare IPs DoH
        )
        private val PUBLICS_V6 = listOf(
            "2001:4860:4860::8888", "2001:4860:4860::8844", // Google
            "2606:4700:4700::1111", "2606:4700:4700::1001", // Cloudflare
            "2620:fe::fe", "2620:fe::9",                    // Quad9
            "2a10:50c0::ad1:ff", "2a07:a8c0::",             // AdGuard, NextDNS
            "2606:4700::6810:f8f9", "2606:4700::6810:f9f9"  // Cloudflare
        )

        /**
         * Hôtes DoH (DNS-over-HTTPS) connus. Une résolution DIRECTE d'un de ces
         * hôtes sert à contourner le DNS système. On les bloque NXDOMAIN : l'app
         * retombe alors sur le DNS système filtré.
         * Limite : un DoH vers une IP directe sans résolution préalable passe.
         */
        private val DOH = listOf(
            // Google
            "dns.google", "dns.google.com", "8888.google",
            // Cloudflare
            "cloudflare-dns.com", "one.one.one.one", "1dot1dot1dot1.cloudflare-dns.com",
            "cloudflare-gateway.com",
            // Quad9
            "quad9.net", "dns.quad9.net",
            // OpenDNS / Cisco Umbrella
            "opendns.com",
            // AdGuard
            "adguard-dns.com", "adguard.com", "adguard-dns.io",
            // NextDNS
            "nextdns.io",
            // CleanBrowsing
            "doh.cleanbrowsing.org",
            // Mullvad
            "dns.mullvad.net", "doh.mullvad.net",
            // ControlD
            "controld.com",
            // Divers / anonymes
            "dns0.eu", "dns.sb", "doh.dns.sb", "libredns.gr",
            "dns.switch.ch", "appliedprivacy.net", "digitale-gesellschaft.ch",
            "doh.xfinity.com",
            // Mozilla / DoH navigateur (canary)
            "use-application-dns.net",
            // Apple Private Relay
            "mask.icloud.com", "mask-h2.icloud.com",
            // Autres résolveurs publics
            "dnsforge.de", "blahdns.com", "doh.ffmuc.net", "dns.njal.la",
            "dns.alidns.com", "doh.pub", "doh.360.cn", "rethinkdns.com",
            "dns.twnic.tw"
        )

        /** Vrai si [nom] (ou un sous-domaine) est un hôte DoH connu. */
        fun interdit(nom: String): Boolean = DOH.any { nom == it || nom.endsWith(".$it") }

        @Volatile
        var enMarche = false
            private set

        /** Démarre le service du filtre ; un échec est reporté dans Etat.filtreEtat. */
        fun demarrer(ctx: Context) {
            runCatching { ctx.startService(Intent(ctx, FiltreVpn::class.java)) }
                .onFailure {
                    Etat.filtreEtat = "erreur"
                    Log.w(TAG, "Filtre web : ${it.javaClass.simpleName}")
                }
        }

        fun arreter(ctx: Context) {
            runCatching {
                ctx.startService(
                    Intent(ctx, FiltreVpn::class.java).setAction(ARRETER)
                )
            }
        }

        /**
         * Vrai si le « DNS privé » force un hôte que le VPN n'achemine pas
         * (et donc ne filtre pas). Critère **positif** : seul un réglage
         * `private_dns_mode=hostname` dont `private_dns_specifier` contient à la
         * fois `family-filter` et `cleanbrowsing` est considéré comme filtrant.
         * Tout autre hostname = non filtré ; les autres modes ne sont pas signalés.
         */
        fun dnsPriveContourne(ctx: Context): Boolean {
            val mode = runCatching {
                Settings.Global.getString(ctx.contentResolver, "private_dns_mode")
            }.getOrNull() ?: return false // lecture impossible → on ne signale pas (anti faux positif)
            if (mode != "hostname") return false // off/auto/opportuniste : non signalé
            val hote = runCatching {
                Settings.Global.getString(ctx.contentResolver, "private_dns_specifier")
            }.getOrNull().orEmpty()
            // Both substrings are required. An empty or unreadable specifier in hostname mode
            // counts as bypassed.
            return !(hote.contains("family-filter") && hote.contains("cleanbrowsing"))
        }

        private fun u16(b: ByteArray, i: Int) =
            ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

        /** Nom (minuscules) contenu dans la question d'une requête DNS brute. */
        fun nomDemande(d: ByteArray): String? {
            // A query with a zero question count yields null, and then the query is forwarded, not
            // blocked.
            if (d.size < 12 || u16(d, 4) < 1) return null
            var i = 12
            val sb = StringBuilder()
            while (i < d.size) {
                val len = d[i].toInt() and 0xFF
                // The name is lowercased so the match in interdit ignores case.
                if (len == 0) return sb.toString().lowercase()
                if (len and 0xC0 != 0) return null // pointeur de compression : n'arrive pas dans une question
                if (i + 1 + len > d.size) return null
                if (sb.isNotEmpty()) sb.append('.')
                // Each byte becomes one char, so non-ASCII labels never match an entry in DOH.
                for (k in 1..len) sb.append((d[i + k].toInt() and 0xFF).toChar())
                i += 1 + len
            }
            return null
        }

        /** Réponse NXDOMAIN construite autour de la requête d'origine. */
        fun nxdomain(q: ByteArray): ByteArray {
            var i = 12 // aller jusqu'à la fin de la question
            // The loop skips label by label up to the terminating zero. For "a.b" it stops at 16,
            // so len is 21.
            while (i < q.size && q[i].toInt() != 0) i += (q[i].toInt() and 0xFF) + 1
            // On a truncated question the length is capped at q.size, so copyOf never pads past
            // the request.
            val len = (i + 5).coerceAtMost(q.size) // 0x00 + qtype(2) + qclass(2)
            val rep = q.copyOf(len)
            // Only the RD bit is kept from the request and QR is set, so 0x01 becomes 0x81 and the
            // opcode is cleared.
            rep[2] = ((q[2].toInt() and 0x01) or 0x80).toByte() // QR=1, RD conservé
            // 0x83 means RA (0x80) with RCODE 3 (NXDOMAIN).
            rep[3] = 0x83.toByte() // RA=1, NXDOMAIN
            rep[4] = 0; rep[5] = 1 // qdcount = 1
            for (k in 6..11) rep[k] = 0 // an/ns/ar = 0
            return rep
        }

        /** En-têtes IPv4 + UDP autour d'une charge utile DNS de réponse. */
        fun ipUdp(q: ByteArray, ihl: Int, dns: ByteArray): ByteArray {
            val total = 28 + dns.size
            val p = ByteArray(total)
            // The reply header is always 20 bytes with no options, even when the request carried
            // options.
            p[0] = 0x45
            p[2] = (total ushr 8).toByte(); p[3] = total.toByte()
            p[6] = 0x40 // don't fragment
            p[8] = 64
            p[9] = 17 // UDP
            // Addresses sit at fixed offsets 12 and 16 whatever the IHL, so swapping them needs no
            // ihl.
            System.arraycopy(q, 16, p, 12, 4) // src = ex-destination (resolver)
            System.arraycopy(q, 12, p, 16, 4) // dst = ex-source (client)
            var sum = 0
            // This is the one's-complement sum of the ten header words, taken while the checksum
            // field is still zero.
            for (k in 0 until 20 step 2) sum += u16(p, k)
            // Carries are folded back in, for example 0x1_2345 becomes 0x2346, before the sum is
            // inverted.
            while (sum ushr 16 != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
            sum = sum.inv() and 0xFFFF
            p[10] = (sum ushr 8).toByte(); p[11] = sum.toByte()
            // Source and destination ports are swapped. Bytes 26–27 stay zero, which in IPv4 UDP
            // means no checksum.
            p[20] = q[ihl + 2]; p[21] = q[ihl + 3] // ports inversés
            p[22] = q[ihl + 0]; p[23] = q[ihl + 1]
            val ulen = 8 + dns.size
            p[24] = (ulen ushr 8).toByte(); p[25] = ulen.toByte()
            System.arraycopy(dns, 0, p, 28, dns.size)
            return p
        }
    }
}
