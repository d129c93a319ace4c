// Remplaçant du serveur du parent, celui qui commande les téléphones et qui n'est pas refait ici.
// Il ne décide rien : un code d'appairage donné au démarrage, un jeton au hasard, la réponse
// relue dans un fichier JSON à chaque relevé (on l'édite pour verrouiller, mettre en pause,
// envoyer des commandes, annoncer un APK), les commandes retirées une fois acquittées, l'APK
// servi, chaque rapport affiché avec le code parent du moment. Lancement, avec le JDK seul :
//     java stubs/Serveur.java PORT CODE reponse.json [fichier.apk]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Serveur {
    static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"?([^\",}]+)");
    static final Pattern ACKS = Pattern.compile("\"acks\"\\s*:\\s*\\[([^\\]]*)\\]");
    static final Pattern CODE = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"");
    static final Pattern PRENOM = Pattern.compile("\"kid\"\\s*:\\s*\\{[^}]*?\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    static final Pattern COMMANDES = Pattern.compile("\"commands\"\\s*:\\s*\\[");

    static String code, jeton;
    static boolean codeUtilise;
    static Path reponse, apk;
    static final Set<String> acquittes = new HashSet<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage : java stubs/Serveur.java PORT CODE reponse.json [fichier.apk]");
            System.exit(2);
        }
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        int port = Integer.parseInt(args[0]);
        code = args[1];
        reponse = Path.of(args[2]);
        apk = args.length > 3 ? Path.of(args[3]) : null;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", Serveur::traiter);
        s.start();
        System.out.println("serveur prêt sur http://127.0.0.1:" + port + ", code " + code);
    }

    static synchronized void traiter(HttpExchange x) {
        try {
            String chemin = x.getRequestURI().getPath(), methode = x.getRequestMethod();
            String corps = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (methode.equals("POST") && chemin.equals("/telephone/appairer")) {
                Matcher m = CODE.matcher(corps);
                if (!m.find() || !m.group(1).equalsIgnoreCase(code)) { repondre(x, 404, null); return; }
                if (codeUtilise) { repondre(x, 410, null); return; }
                byte[] octets = new byte[16];
                new SecureRandom().nextBytes(octets);
                jeton = HexFormat.of().formatHex(octets);
                codeUtilise = true;
                Matcher p = PRENOM.matcher(Files.readString(reponse));
                String prenom = p.find() ? p.group(1) : "";
                System.out.println("appairé : " + corps.replaceAll("\\s*\\R\\s*", " "));
                repondre(x, 200, "{\"token\": \"" + jeton + "\", \"kid_name\": \"" + prenom + "\", \"fallback_url\": \"\"}");
            } else if (methode.equals("POST") && chemin.equals("/telephone/etat")) {
                if (jeton == null || !("Bearer " + jeton).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                    repondre(x, 401, null);
                    return;
                }
                System.out.println("rapport (code parent " + codeParent() + "): " + corps.replaceAll("\\s*\\R\\s*", " "));
                Matcher a = ACKS.matcher(corps);
                if (a.find()) for (Matcher i = ID.matcher(a.group(1)); i.find(); ) acquittes.add(i.group(1).trim());
                repondre(x, 200, filtrer(Files.readString(reponse)));
            } else if (methode.equals("GET") && chemin.endsWith(".apk") && apk != null && Files.isRegularFile(apk)) {
                x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                x.sendResponseHeaders(200, Files.size(apk));
                Files.copy(apk, x.getResponseBody());
            } else {
                repondre(x, 404, null);
            }
        } catch (Exception e) {
            System.out.println("erreur : " + e);
            try { if (x.getResponseCode() == -1) x.sendResponseHeaders(500, -1); } catch (Exception ignoree) { }
        } finally {
            x.close();
        }
    }

    /** Retire du tableau "commands" chaque objet dont l'"id" a déjà été acquitté ; le reste tel quel. */
    static String filtrer(String json) {
        Matcher m = COMMANDES.matcher(json);
        if (!m.find()) return json;
        StringBuilder gardees = new StringBuilder();
        int i = m.end(), debut = 0, profondeur = 0;
        boolean chaine = false;
        for (; i < json.length(); i++) {
            char c = json.charAt(i);
            if (chaine) {
                if (c == '\\') i++;
                else if (c == '"') chaine = false;
            } else if (c == '"') {
                chaine = true;
            } else if (c == '{' || c == '[') {
                if (profondeur++ == 0) debut = i;
            } else if (c == '}' || c == ']') {
                if (profondeur == 0) break; // fin du tableau "commands"
                if (--profondeur == 0) {
                    String objet = json.substring(debut, i + 1);
                    Matcher id = ID.matcher(objet);
                    if (id.find() && acquittes.contains(id.group(1).trim())) continue;
                    gardees.append(gardees.length() > 0 ? ", " : "").append(objet);
                }
            }
        }
        return json.substring(0, m.end()) + gardees + json.substring(i);
    }

    /** Le code qui ouvre une session parentale sur ce créneau de 10 min, tel que le parent le lit ici. */
    static String codeParent() throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(jeton.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] h = mac.doFinal(("kg-parent-unlock:" + System.currentTimeMillis() / 1000 / 600).getBytes(StandardCharsets.UTF_8));
        return String.format("%06d", new BigInteger(1, h).mod(BigInteger.valueOf(1_000_000)).intValue());
    }

    static void repondre(HttpExchange x, int statut, String corps) throws Exception {
        if (corps == null) { x.sendResponseHeaders(statut, -1); return; }
        byte[] octets = corps.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(statut, octets.length);
        try (OutputStream o = x.getResponseBody()) { o.write(octets); }
    }
}
