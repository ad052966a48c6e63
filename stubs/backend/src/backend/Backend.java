// Stand-in for every server the app and the SDK call (news portal, club API, near-store search,
// login and virtual card, digital-paper editions, speech service, the SDK's cloud): one small HTTP and
// HTTPS server on 127.0.0.1:80/443. It serves the files of a data folder where the real servers serve
// documents (data/HOST/PATH, "/" -> index.html or index.json), and does the real work where the code
// sends data or asks a question. Host names reach it through a hosts file (-Djdk.net.hosts.file=stubs/backend/hosts).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String PASSWORD = "changeit";
    private static final double EARTH_RADIUS_KM = 6371.0088;
    private static final double NEAR_KM = 2.0;
    private static final Pattern INSTANCE = Pattern.compile("^/v1/instances/([^/]+)/?$");

    private static Backend running;
    /** Hosts whose answers the app reads as Latin-1 and turns back into UTF-8 (the club screens and the
     *  sports feed): their UTF-8 bodies go out labelled ISO-8859-1. */
    private static final List<String> LATIN1_HOSTS = Arrays.asList("api.backend.example", "ltrest.api.example",
            "api.benefits.example", "api.example", "sports.news.example");

    private final File data;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService workers;

    // What the server was sent: benefit uses, login profiles (by e-mail), SDK instances and events.
    private final List<JSONObject> uses = new ArrayList<JSONObject>();
    private final Map<String, JSONObject> profiles = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> instances = new LinkedHashMap<String, JSONObject>();
    private final JSONArray events = new JSONArray();

    private Backend(File data, HttpServer http, HttpsServer https, ExecutorService workers) {
        this.data = data;
        this.http = http;
        this.https = https;
        this.workers = workers;
    }

    /**
     * Starts the server on 127.0.0.1:80 and :443 (once per JVM; later calls return the running one).
     * The HTTPS key is made by keytool into buildDir/backend.jks, its certificate (every host name of
     * the hosts file as subjectAltName) into buildDir/backend-trust.jks (and into the JVM's
     * javax.net.ssl.trustStore when that names a backend-trust.jks), password changeit. When the
     * ports are already held (another copy in this JVM, e.g. a second Robolectric sandbox), the
     * returned handle uses that server and stop() leaves it running.
     */
    public static synchronized Backend start(File dataDir, File buildDir) {
        if (running != null) return running;
        ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }
        });
        HttpServer http = null;
        try {
            SSLContext ssl = sslContext(buildDir, hostNames(dataDir));
            try {
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            } catch (BindException inUse) {
                workers.shutdown();
                running = new Backend(dataDir, null, null, null);
                return running;
            }
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            Backend backend = new Backend(dataDir, http, https, workers);
            for (HttpServer server : Arrays.asList(http, https)) {
                server.setExecutor(workers);
                server.createContext("/", backend::handle);
                server.start();
            }
            running = backend;
            return backend;
        } catch (Exception e) {
            if (http != null) http.stop(0);
            workers.shutdown();
            throw new IllegalStateException("backend could not start: " + e, e);
        }
    }

    public synchronized void stop() {
        synchronized (Backend.class) {
            if (running == this) running = null;
        }
        if (http != null) {
            http.stop(0);
            https.stop(0);
            workers.shutdown();
        }
    }

    /** README command: args = data folder, build folder (for the key stores). Runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/backend/data");
        File buildDir = new File(args.length > 1 ? args[1] : "target");
        final Backend backend = start(dataDir, buildDir);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("backend serving " + dataDir.getAbsolutePath()
                + " on http://127.0.0.1:80 and https://127.0.0.1:443; trust store "
                + new File(buildDir, "backend-trust.jks").getAbsolutePath() + " (changeit)");
        new CountDownLatch(1).await();
    }

    // ---- TLS --------------------------------------------------------------------------------------

    /** Host names of the hosts file the JVM was given (or stubs/backend/hosts beside the data folder). */
    static Set<String> hostNames(File dataDir) throws IOException {
        String given = System.getProperty("jdk.net.hosts.file");
        File hosts = given != null ? new File(given) : new File(dataDir.getAbsoluteFile().getParentFile(), "hosts");
        Set<String> names = new LinkedHashSet<String>();
        names.add("localhost");
        if (hosts.isFile()) {
            for (String line : Files.readAllLines(hosts.toPath(), UTF8)) {
                String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
                for (int i = 1; i < parts.length; i++) names.add(parts[i].toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }

    private static SSLContext sslContext(File buildDir, Set<String> names) throws Exception {
        buildDir.mkdirs();
        File keys = new File(buildDir, "backend.jks");
        File trust = new File(buildDir, "backend-trust.jks");
        File sans = new File(buildDir, "backend-san.txt");
        StringBuilder san = new StringBuilder();
        for (String name : names) san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(name);
        san.append(",ip:127.0.0.1");
        boolean fresh = keys.isFile() && trust.isFile() && sans.isFile()
                && new String(Files.readAllBytes(sans.toPath()), UTF8).equals(san.toString());
        if (!fresh) {
            for (File f : new File[]{keys, trust, sans}) f.delete();
            File cert = new File(buildDir, "backend.cer");
            keytool("-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=backend stand-in", "-ext", san.toString(), "-keystore", keys.getPath(),
                    "-storetype", "JKS", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "backend", "-keystore", keys.getPath(), "-storepass", PASSWORD,
                    "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "backend", "-file", cert.getPath(),
                    "-keystore", trust.getPath(), "-storetype", "JKS", "-storepass", PASSWORD);
            cert.delete();
            Files.write(sans.toPath(), san.toString().getBytes(UTF8));
        }
        // A JVM told to trust another copy named backend-trust.jks (e.g. surefire's under its build
        // folder) gets that copy too.
        String trusted = System.getProperty("javax.net.ssl.trustStore");
        if (trusted != null && trusted.endsWith("backend-trust.jks")) {
            File copy = new File(trusted);
            if (!copy.getAbsoluteFile().equals(trust.getAbsoluteFile())
                    && (!fresh || !copy.isFile() || copy.lastModified() < trust.lastModified())) {
                copy.getAbsoluteFile().getParentFile().mkdirs();
                Files.copy(trust.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        File bin = new File(System.getProperty("java.home"), "bin/keytool");
        List<String> cmd = new ArrayList<String>();
        cmd.add(bin.isFile() ? bin.getPath() : "keytool");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), UTF8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    // ---- dispatch ---------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = host(ex);
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            boolean post = "POST".equals(method);
            Matcher instance = INSTANCE.matcher(path);

            if (host.equals("api.backend.example") && path.equals("/club/useBenefit/") && post) {
                json(ex, 200, useBenefit(form(new String(body, UTF8))));
            } else if (host.equals("api.example") && path.equals("/club/solicitaHistorial/") && post) {
                json(ex, 200, history(form(new String(body, UTF8)).get("email")));
            } else if (host.equals("api.benefits.example") && path.equals("/club/storeBenefits/")) {
                nearStores(ex, query.get("x"), query.get("y"));
            } else if (host.equals("rest.devstudio.example") && path.equals("/profiles/login/") && post) {
                login(ex, form(new String(body, UTF8)));
            } else if (host.equals("rest.devstudio.example") && path.equals("/club/benefitCard/") && post) {
                json(ex, 200, benefitCard(form(new String(body, UTF8)).get("email")));
            } else if (host.equals("editions.example") && path.equals("/settings_last.js")) {
                send(ex, 200, "application/javascript", Editions.settings(new File(data, host)).getBytes(UTF8));
            } else if (host.equals("api.lectios.com") && path.equals("/") && "url".equals(query.get("a"))) {
                json(ex, 200, speech(ex.getRequestURI().getRawQuery()));
            } else if (host.equals("cloud.moca.example") && instance.matches()) {
                instance(ex, instance.group(1), post ? new String(body, UTF8) : null);
            } else if (host.equals("cloud.moca.example") && path.matches("/v1/events/?")) {
                events(ex, post ? new String(body, UTF8) : null);
            } else {
                file(ex, host, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
        }
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "localhost" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
        return host.equals("ltrest.api.example") ? "api.backend.example" : host;
    }

    // ---- static documents -------------------------------------------------------------------------

    private void file(HttpExchange ex, String host, String path) throws IOException {
        File f = new File(new File(data, host), path);
        if (path.endsWith("/") || f.isDirectory()) f = new File(f, new File(f, "index.html").isFile() ? "index.html" : "index.json");
        else if (!f.isFile()) f = new File(f.getPath() + ".json");
        if (!f.isFile()) {
            send(ex, 404, "text/plain", ("not found: " + host + path).getBytes(UTF8));
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        String name = f.getName().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".json") ? "application/json"
                : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".js") ? "application/javascript"
                : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".html") ? "text/html"
                : !name.contains(".") && bytes.length > 0 && (bytes[0] == '{' || bytes[0] == '[') ? "application/json"
                : "text/plain";
        send(ex, 200, type, bytes);
    }

    JSONObject read(String hostPath) throws IOException, JSONException {
        File f = new File(data, hostPath);
        return f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), UTF8)) : null;
    }

    // ---- club: benefit use and history ------------------------------------------------------------

    /** The subscriber of the data folder's subscribers.json with that e-mail, or null. */
    private JSONObject subscriber(String email) throws IOException, JSONException {
        File f = new File(data, "subscribers.json");
        if (email == null || !f.isFile()) return null;
        JSONArray list = new JSONArray(new String(Files.readAllBytes(f.toPath()), UTF8));
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("email").trim().equalsIgnoreCase(email.trim())) return list.getJSONObject(i);
        }
        return null;
    }

    /** The store codes of a benefit: "C<commerce original_id>S<store remote_id>" for every store of the
     *  commerce of every store the benefit names. */
    Set<String> storeCodes(JSONObject benefit) throws IOException, JSONException {
        Set<String> codes = new LinkedHashSet<String>();
        JSONArray stores = benefit.optJSONArray("related_store");
        for (int i = 0; stores != null && i < stores.length(); i++) {
            JSONObject store = read("api.backend.example/club/store/" + stores.get(i) + "/index.json");
            if (store == null) continue;
            JSONObject commerce = read("api.backend.example/club/commerce/" + store.get("related_commerce") + "/index.json");
            if (commerce == null) continue;
            JSONArray commerceStores = commerce.getJSONArray("stores");
            for (int j = 0; j < commerceStores.length(); j++) {
                codes.add(("C" + commerce.get("original_id") + "S" + commerceStores.getJSONObject(j).get("remote_id"))
                        .toUpperCase(Locale.ROOT));
            }
        }
        return codes;
    }

    private JSONObject useBenefit(Map<String, String> form) throws IOException, JSONException {
        String id = form.get("id_beneficio");
        String code = form.get("cod_comercio");
        String email = form.get("email");
        JSONObject benefit = id == null || !id.matches("\\d+") ? null
                : read("api.backend.example/club/benefits/" + id + "/index.json");
        boolean ok = benefit != null && code != null && email != null
                && storeCodes(benefit).contains(code.trim().toUpperCase(Locale.ROOT))
                && subscriber(email) != null;
        if (ok) {
            JSONObject use = new JSONObject();
            use.put("email", email.trim().toLowerCase(Locale.ROOT));
            use.put("id_beneficio", id);
            use.put("titulo", benefit.getString("title"));
            use.put("cod_comercio", code.trim().toUpperCase(Locale.ROOT));
            use.put("fechaSol", new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ROOT).format(new Date()));
            use.put("estado", "Aprobado");
            synchronized (this) {
                uses.add(use);
            }
        }
        return new JSONObject().put("exito", ok);
    }

    private synchronized JSONObject history(String email) throws JSONException {
        JSONObject answer = new JSONObject();
        if (email == null || email.trim().isEmpty()) return answer.put("exito", false);
        JSONArray list = new JSONArray();
        for (JSONObject use : uses) {
            if (use.getString("email").equalsIgnoreCase(email.trim())) {
                list.put(new JSONObject().put("titulo", use.get("titulo")).put("fechaSol", use.get("fechaSol"))
                        .put("estado", use.get("estado")));
            }
        }
        return answer.put("exito", true).put("historial", new JSONObject().put("beneficio", list));
    }

    // ---- near stores ------------------------------------------------------------------------------

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private void nearStores(HttpExchange ex, String x, String y) throws IOException, JSONException {
        double lat, lng;
        try {
            lat = Double.parseDouble(x);
            lng = Double.parseDouble(y);
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "x (latitude) and y (longitude) are required".getBytes(UTF8));
            return;
        }
        // Benefits by store id, from the benefit documents.
        Map<String, JSONArray> benefitsOf = new TreeMap<String, JSONArray>();
        for (File dir : list(new File(data, "api.backend.example/club/benefits"))) {
            JSONObject benefit = read("api.backend.example/club/benefits/" + dir.getName() + "/index.json");
            JSONArray stores = benefit == null ? null : benefit.optJSONArray("related_store");
            for (int i = 0; stores != null && i < stores.length(); i++) {
                String store = String.valueOf(stores.get(i));
                if (!benefitsOf.containsKey(store)) benefitsOf.put(store, new JSONArray());
                benefitsOf.get(store).put(new JSONObject().put("id", benefit.getInt("id"))
                        .put("title", benefit.getString("title")).put("image", benefit.opt("image"))
                        .put("benefit_label", benefit.getString("benefit_label")));
            }
        }
        TreeMap<Double, List<JSONObject>> near = new TreeMap<Double, List<JSONObject>>();
        for (File dir : list(new File(data, "api.backend.example/club/store"))) {
            JSONObject store = read("api.backend.example/club/store/" + dir.getName() + "/index.json");
            if (store == null || !benefitsOf.containsKey(String.valueOf(store.get("id")))) continue;
            JSONArray geo = store.getJSONArray("geocoords");
            double km = distanceKm(lat, lng, geo.getDouble(0), geo.getDouble(1));
            if (km > NEAR_KM) continue;
            JSONObject place = new JSONObject().put("id", store.get("id")).put("title", store.getString("title"))
                    .put("address", store.getString("address")).put("geocoords", geo)
                    .put("category", store.getJSONObject("category"))
                    .put("distance", Math.round(km * 1000) / 1000.0)
                    .put("benefits", benefitsOf.get(String.valueOf(store.get("id"))));
            if (!near.containsKey(km)) near.put(km, new ArrayList<JSONObject>());
            near.get(km).add(place);
        }
        JSONArray answer = new JSONArray();
        for (List<JSONObject> places : near.values()) for (JSONObject place : places) answer.put(place);
        send(ex, 200, "application/json", answer.toString().getBytes(UTF8));
    }

    // ---- login and virtual card -------------------------------------------------------------------

    private void login(HttpExchange ex, Map<String, String> form) throws IOException, JSONException {
        String email = form.get("email") == null ? "" : form.get("email").trim().toLowerCase(Locale.ROOT);
        if (email.isEmpty() || !email.contains("@")) {
            send(ex, 400, "application/json", "{\"error\":\"email required\"}".getBytes(UTF8));
            return;
        }
        JSONObject member = subscriber(email);
        JSONObject kept;
        synchronized (this) {
            kept = profiles.get(email);
            if (kept == null) kept = new JSONObject();
            for (Map.Entry<String, String> field : form.entrySet()) {
                if (!field.getValue().trim().isEmpty() || !kept.has(field.getKey())) kept.put(field.getKey(), field.getValue().trim());
            }
            kept.put("email", email);
            profiles.put(email, kept);
        }
        JSONObject perfil = new JSONObject()
                .put("nombre", kept.optString("firstName"))
                .put("apellido", kept.optString("lastName"))
                .put("genero", kept.optString("gender"))
                .put("fechaNacimiento", kept.optString("birthDate"))
                .put("email", new JSONArray().put(email))
                .put("telefono", new JSONArray(member == null ? "[]" : member.optJSONArray("telefono") == null ? "[]"
                        : member.getJSONArray("telefono").toString()));
        JSONObject answer = new JSONObject()
                .put("email", email)
                .put("name", (kept.optString("firstName") + " " + kept.optString("lastName")).trim())
                .put("uid", kept.optString("uid"))
                .put("subscriber", member != null ? "true" : "false")
                .put("perfil", perfil);
        json(ex, 200, answer);
    }

    private JSONObject benefitCard(String email) throws IOException, JSONException {
        JSONObject member = subscriber(email);
        if (member == null) return new JSONObject().put("exito", false);
        return new JSONObject().put("exito", true).put("imagen_tarjeta", Card.png(member.getString("numero")));
    }

    // ---- speech service ---------------------------------------------------------------------------

    /** ?a=url&idCode=...&url=ARTICLE: the article address is everything after "url=" (the app appends
     *  it unencoded); answers the audio the data folder has for it. */
    private JSONArray speech(String rawQuery) throws IOException, JSONException {
        int at = rawQuery.indexOf("url=");
        String article = at < 0 ? "" : URLDecoder.decode(rawQuery.substring(at + 4), "UTF-8");
        JSONObject audio = read("api.lectios.com/audio.json");
        JSONArray answer = new JSONArray();
        if (audio != null && audio.has(article)) {
            answer.put(new JSONObject().put("articleData",
                    new JSONArray().put(new JSONObject().put("url", article).put("audioUrl", audio.getString(article)))));
        }
        return answer;
    }

    // ---- SDK cloud --------------------------------------------------------------------------------

    private void instance(HttpExchange ex, String id, String body) throws IOException, JSONException {
        if (body != null) {
            JSONObject instance = new JSONObject(body);
            instance.put("segments", segmentsOf(instance));
            synchronized (this) {
                instances.put(id, instance);
            }
            json(ex, 200, instance);
            return;
        }
        JSONObject instance;
        synchronized (this) {
            instance = instances.get(id);
        }
        if (instance == null) send(ex, 404, "application/json", "{\"error\":\"no such instance\"}".getBytes(UTF8));
        else json(ex, 200, instance);
    }

    /** The segments an instance is in: segments.json maps each segment to the tag values it asks for. */
    private JSONArray segmentsOf(JSONObject instance) throws IOException, JSONException {
        JSONArray in = new JSONArray();
        JSONObject segments = read("cloud.moca.example/v1/segments.json");
        JSONObject tags = instance.optJSONObject("tags");
        for (Iterator<String> ids = segments == null ? null : segments.keys(); ids != null && ids.hasNext(); ) {
            String id = ids.next();
            JSONObject wanted = segments.getJSONObject(id);
            boolean member = true;
            for (Iterator<String> names = wanted.keys(); names.hasNext(); ) {
                String name = names.next();
                member &= tags != null && tags.optDouble(name) == wanted.getDouble(name);
            }
            if (member) in.put(id);
        }
        return in;
    }

    private void events(HttpExchange ex, String body) throws IOException, JSONException {
        if (body == null) {
            String all;
            synchronized (this) {
                all = events.toString();
            }
            send(ex, 200, "application/json", all.getBytes(UTF8));
            return;
        }
        JSONObject upload = new JSONObject(body);
        String instanceId = upload.getString("instanceId");
        JSONArray list = upload.getJSONArray("events");
        synchronized (this) {
            for (int i = 0; i < list.length(); i++) events.put(list.getJSONObject(i).put("instanceId", instanceId));
        }
        json(ex, 200, new JSONObject().put("stored", list.length()));
    }

    // ---- helpers ----------------------------------------------------------------------------------

    static File[] list(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        List<File> dirs = new ArrayList<File>();
        for (File f : files) if (f.isDirectory()) dirs.add(f);
        return dirs.toArray(new File[0]);
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static void json(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json", json.toString().getBytes(UTF8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type.startsWith("application/j") || type.startsWith("text/")
                ? type + "; charset=" + (LATIN1_HOSTS.contains(host(ex)) ? "ISO-8859-1" : "utf-8") : type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
