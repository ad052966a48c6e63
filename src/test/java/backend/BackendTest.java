package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The backend stand-in's rules, over HTTP(S) to the host names the app uses (hosts file). */
public class BackendTest {

    private static final String USE = "http://ltrest.api.example/club/useBenefit/";
    private static final String HISTORY = "http://api.example/club/solicitaHistorial/";
    private static final String NEAR = "https://api.benefits.example/club/storeBenefits/";

    @Before
    public void setUp() {
        Backend.start(new File("stubs/backend/data"), new File(System.getProperty("backend.build.dir", "target")));
    }

    @Test
    public void benefitUseNeedsAStoreCodeOfItsCommerceAndASubscriberAndIsRecordedForThatEmail() throws Exception {
        int before = history("pedro.soto@example.com").length();

        // Benefit 403 belongs to stores 303/310 of commerce 2210 (remote ids 4 and 7).
        assertFalse(use("403", "C1052S1", "pedro.soto@example.com"));   // another commerce's code
        assertFalse(use("403", "C2210S5", "pedro.soto@example.com"));   // no such store
        assertFalse(use("403", "C2210S4", "luis.mena@example.com"));    // not a subscriber
        assertFalse(use("999", "C2210S4", "pedro.soto@example.com"));   // no such benefit
        assertEquals(before, history("pedro.soto@example.com").length());

        assertTrue(use("403", "c2210s7", "Pedro.Soto@example.com"));    // the commerce's other store
        JSONArray uses = history("pedro.soto@example.com");
        assertEquals(before + 1, uses.length());
        JSONObject last = uses.getJSONObject(uses.length() - 1);
        assertEquals("30% en lentes \u00f3pticos", last.getString("titulo"));
        assertEquals("Aprobado", last.getString("estado"));
        assertTrue(last.getString("fechaSol").matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d"));

        assertEquals(0, history("luis.mena@example.com").length());
        assertFalse(new JSONObject(post(HISTORY, "email=")).getBoolean("exito"));
    }

    @Test
    public void nearStoresAreThoseWithin2kmByGreatCircleNearestFirst() throws Exception {
        double lat = -33.4369737, lng = -70.6344332;
        JSONArray places = new JSONArray(get(NEAR + "?x=" + lat + "&y=" + lng));
        List<String> titles = new ArrayList<String>();
        double last = 0;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            titles.add(place.getString("title"));
            JSONArray geo = place.getJSONArray("geocoords");
            double km = Backend.distanceKm(lat, lng, geo.getDouble(0), geo.getDouble(1));
            assertTrue(km <= 2.0 && km >= last);
            last = km;
            assertTrue(place.getJSONArray("benefits").length() > 0);
            place.getJSONObject("category").getString("title");
        }
        assertEquals(6, places.length());
        assertEquals("Caf\u00e9 Bellavista", titles.get(0));
        assertFalse(titles.contains("Cl\u00ednica Dental Sonrisa"));          // 2.4 km away
        assertEquals(2, places.getJSONObject(titles.indexOf("Jugueter\u00eda Mundo Ni\u00f1o"))
                .getJSONArray("benefits").length());

        JSONArray vina = new JSONArray(get(NEAR + "?x=-33.03&y=-71.55"));
        assertEquals(1, vina.length());
        assertEquals("Restaurante Costanera Vi\u00f1a", vina.getJSONObject(0).getString("title"));
        assertEquals(0, new JSONArray(get(NEAR + "?x=0&y=0")).length());
        assertEquals(400, status(NEAR + "?x=north"));
    }

    @Test
    public void loginKeepsTheProfileAndOnlySubscribersGetACard() throws Exception {
        String login = "https://rest.devstudio.example/profiles/login/";
        JSONObject ana = new JSONObject(post(login, "email=Ana.Rojas@example.com&firstName=Ana&lastName=Rojas"
                + "&gender=f&birthDate=05-03-1990&uid=u1"));
        assertEquals("true", ana.getString("subscriber"));
        assertEquals("ana.rojas@example.com", ana.getJSONObject("perfil").getJSONArray("email").getString(0));
        JSONObject again = new JSONObject(post(login, "email=ana.rojas@example.com&firstName=&lastName=&uid=u1"));
        assertEquals("Ana Rojas", again.getString("name"));
        assertEquals("false", new JSONObject(post(login, "email=luis.mena@example.com&firstName=Luis"))
                .getString("subscriber"));

        String cardUrl = "https://rest.devstudio.example/club/benefitCard/";
        JSONObject card = new JSONObject(post(cardUrl, "email=ana.rojas@example.com"));
        assertTrue(card.getBoolean("exito"));
        byte[] png = Base64.getDecoder().decode(card.getString("imagen_tarjeta"));
        assertEquals(340, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
        assertFalse(new JSONObject(post(cardUrl, "email=luis.mena@example.com")).getBoolean("exito"));
    }

    private static boolean use(String id, String code, String email) throws Exception {
        return new JSONObject(post(USE, "id_beneficio=" + id + "&cod_comercio=" + code + "&email="
                + URLEncoder.encode(email, "UTF-8") + "&monto=1000")).getBoolean("exito");
    }

    private static JSONArray history(String email) throws Exception {
        JSONObject answer = new JSONObject(post(HISTORY, "email=" + URLEncoder.encode(email, "UTF-8")));
        assertTrue(answer.getBoolean("exito"));
        return answer.getJSONObject("historial").getJSONArray("beneficio");
    }

    private static String get(String url) throws Exception {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    private static int status(String url) throws Exception {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        return read(c);
    }

    private static String read(HttpURLConnection c) throws Exception {
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(Backend.readAll(in), "UTF-8");
        }
    }
}
