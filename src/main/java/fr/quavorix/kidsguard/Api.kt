package fr.quavorix.kidsguard

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Échanges avec le serveur du parent : du JSON sur HTTP.
 *
 * Chaque requête part vers [Config.serveur] ; si celui-ci est injoignable
 * (une [IOException]) et qu'une autre adresse de secours est enregistrée,
 * elle est retentée vers [Config.serveurSecours]. Un refus du serveur
 * ([Refus]) n'est pas retenté.
 */
class Api(private val cfg: Config) {

    /** Le serveur a répondu avec un statut HTTP autre que 200. */
    class Refus(val code: Int) : Exception("HTTP $code")

    /** Adresse de base qui a répondu en dernier. */
    @Volatile var adresseCourante: String = cfg.serveur
        private set

    /**
     * Appairage avec le code donné par le parent. Réponse : `token`,
     * `kid_name`, `fallback_url`, ou `error`.
     */
    fun appairer(code: String, nom: String): JSONObject =
        poster("/telephone/appairer", JSONObject().put("code", code).put("name", nom), null)

    /** Envoie le rapport ; rend les consignes du serveur. */
    fun etat(rapport: JSONObject): JSONObject =
        poster("/telephone/etat", rapport, cfg.token)

    private fun poster(chemin: String, corps: JSONObject, jeton: String?): JSONObject {
        val principal = cfg.serveur
        val secours = cfg.serveurSecours
        val adresses = if (secours.isNotBlank() && secours != principal) listOf(principal, secours)
        else listOf(principal)
        var echec: IOException? = null
        for (base in adresses) {
            try {
                val c = URL(base + chemin).openConnection() as HttpURLConnection
                try {
                    c.connectTimeout = 10_000
                    c.readTimeout = 15_000
                    c.requestMethod = "POST"
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    c.setRequestProperty("User-Agent", "KidsGuard-Android/${Config.VERSION}")
                    if (jeton != null) c.setRequestProperty("Authorization", "Bearer $jeton")
                    c.outputStream.use { it.write(corps.toString().toByteArray(Charsets.UTF_8)) }
                    val statut = c.responseCode
                    if (statut != 200) throw Refus(statut)
                    val texte = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    // Une page qui n'est pas du JSON (portail captif…) : ce n'est pas le serveur.
                    val reponse = try { JSONObject(texte) } catch (e: JSONException) {
                        throw IOException("réponse illisible de $base", e)
                    }
                    adresseCourante = base
                    return reponse
                } finally {
                    c.disconnect()
                }
            } catch (e: IOException) {
                echec = e
            }
        }
        throw echec ?: IOException("aucune adresse de serveur")
    }
}
