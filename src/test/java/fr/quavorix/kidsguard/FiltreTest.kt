/*
 * Tests the DNS filter of FiltreVpn. The helper calls read the name asked in a raw query, decide
 * whether it is forbidden and build an NXDOMAIN reply wrapped in IPv4 and UDP. A second test
 * covers the whole path, from the agent starting the filter to the report of its cut. OmbreTunnel
 * replaces VpnService.Builder so that the tunnel is a temporary file: the filter reads the query
 * written there and appends its reply, which the test reads back by offset.
 */
package fr.quavorix.kidsguard

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

class FiltreTest : Essai() {

    /** Une requête DNS brute, IPv4 + UDP, de 10.111.222.1:40000 vers le DNS du tunnel. */
    private fun requete(nom: String): ByteArray {
        // Each label becomes its length byte followed by its bytes.
        val question = nom.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } +
            listOf<Byte>(0, 0, 1, 0, 1)
        val dns = byteArrayOf(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0) + question
        // The length fields hold only their low byte here, so names must keep the packet under 256
        // bytes.
        val udp = byteArrayOf(0x9c.toByte(), 0x40, 0, 53, 0, (8 + dns.size).toByte(), 0, 0)
        val ip = byteArrayOf(0x45, 0, 0, (28 + dns.size).toByte(), 0, 0, 0, 0, 64, 17, 0, 0,
            10, 111, 222.toByte(), 1, 10, 111, 222.toByte(), 2)
        return ip + udp + dns
    }

    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    @Test
    fun unHoteDoHRecoitUnNxdomainAdresseAuDemandeur() {
        val p = requete("Dns.Google")
        // The DNS message starts after the 20-byte IPv4 header and the 8-byte UDP header.
        val q = p.copyOfRange(28, p.size)
        // The name comes back in lower case.
        val nom = FiltreVpn.nomDemande(q)!!
        assertEquals("dns.google", nom)
        assertTrue(FiltreVpn.interdit(nom))
        assertTrue(FiltreVpn.interdit("eu.nextdns.io"))
        val autre = requete("exemple.fr")
        assertFalse(FiltreVpn.interdit(FiltreVpn.nomDemande(autre.copyOfRange(28, autre.size))!!))
        // Matching is not a plain string suffix: a name that merely ends in the same letters stays
        // allowed.
        assertFalse(FiltreVpn.interdit("notdns.google"))

        // The reply is built from the query's headers, with the IP header given as 20 bytes long.
        val r = FiltreVpn.ipUdp(p, 20, FiltreVpn.nxdomain(q))
        var somme = 0
        for (k in 0 until 20 step 2) somme += u16(r, k)
        // Folding the carries gives the one's-complement sum; a valid header, its checksum
        // included, sums to 0xFFFF.
        while (somme ushr 16 != 0) somme = (somme and 0xFFFF) + (somme ushr 16)
        assertEquals(0xFFFF, somme) // somme de contrôle IPv4 juste
        // The IP total length field matches the packet actually built.
        assertEquals(r.size, u16(r, 2))
        // Addresses are swapped, so the reply goes from the query's destination back to its
        // source.
        assertArrayEquals(p.copyOfRange(16, 20), r.copyOfRange(12, 16))
        assertArrayEquals(p.copyOfRange(12, 16), r.copyOfRange(16, 20))
        // Ports are swapped the same way, from 53 back to the asker's 40000.
        assertEquals(53, u16(r, 20))
        assertEquals(40000, u16(r, 22))
        val dns = r.copyOfRange(28, r.size)
        assertEquals(0x1234, u16(dns, 0))
        assertEquals(0x81, dns[2].toInt() and 0xFF) // QR, RD gardé, opcode nul
        assertEquals(0x83, dns[3].toInt() and 0xFF) // RA, NXDOMAIN
        // There is one question, and no answer, authority or additional records.
        assertEquals(listOf(1, 0, 0, 0), (4..10 step 2).map { u16(dns, it) })
        assertArrayEquals(q.copyOfRange(12, q.size), dns.copyOfRange(12, dns.size)) // la question reprise
    }

    @Test
    @Config(shadows = [OmbreTunnel::class])
    fun lAgentLanceLeFiltreQuiRepondEtSignaleSaCoupure() {
        appairer()
        // A null result from prepare means the VPN consent is already given.
        ShadowVpnService.setPrepareResult(null) // l'accord du VPN est donné
        val question = requete("dns.google")
        // The file holds only the query at first; establish opens it read-write as the tunnel.
        OmbreTunnel.tun = File.createTempFile("tun", null).apply { writeBytes(question); deleteOnExit() }
        // The agent starts the filter once the server's reply turns web_filter on.
        serveur.reponse = JSONObject().put("web_filter", JSONObject().put("on", true))
        service(AgentService::class.java)
        attendre { shadowOf(app).peekNextStartedService()?.component?.className == FiltreVpn::class.java.name }
        // The service the agent asked for is built from the very intent it sent.
        val filtre = Robolectric.buildService(FiltreVpn::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        assertEquals("actif", Etat.filtreEtat)
        // The reply is appended after the query, so the file grows past the query's size.
        attendre { OmbreTunnel.tun!!.length() > question.size }
        // The NXDOMAIN reply has the same length as the query, so it runs from question.size to
        // twice that; its first 28 header bytes are skipped.
        val dns = OmbreTunnel.tun!!.readBytes().copyOfRange(question.size + 28, question.size * 2)
        assertEquals(3, dns[3].toInt() and 0x0F) // NXDOMAIN
        // onRevoke stands for the VPN being withdrawn.
        filtre.onRevoke()
        assertEquals("coupe", Etat.filtreEtat)
        tourner { serveur.rapports.any { it.getBoolean("filter_cut") } }
        val i = serveur.rapports.indexOfFirst { it.getBoolean("filter_cut") }
        // The report right after the first cut must not repeat the flag.
        tourner { serveur.rapports.size > i + 1 }
        assertFalse(serveur.rapports[i + 1].getBoolean("filter_cut")) // signalé une fois
    }
}

/** Le tunnel, qu'Android seul sait ouvrir : ici un fichier en tient lieu. */
@Implements(VpnService.Builder::class)
class OmbreTunnel {
    companion object {
        var tun: File? = null
    }

    @RealObject
    private lateinit var reel: VpnService.Builder

    /**
     * The builder calls do nothing but return the real builder, so chained calls keep working.
     */
    @Implementation
    fun addAddress(adresse: String, prefixe: Int): VpnService.Builder = reel

    @Implementation
    fun addRoute(adresse: String, prefixe: Int): VpnService.Builder = reel

    @Implementation
    fun addDnsServer(adresse: String): VpnService.Builder = reel

    /**
     * The tunnel descriptor is the test file opened read-write, so tun must be set first.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
}
