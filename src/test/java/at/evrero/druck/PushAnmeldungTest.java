/*
 * Checks push registration with the restaurant's server. A new token through
 * MerkiPushDienst.onNewToken, or a retry through PushAnmeldung.erneutVersuchen, posts to
 * /push/anmelden. PushAnmeldung then keeps whether the device is registered, whether a token is
 * there and a reason for the last outcome. The tests cover success, the pause after a failed
 * attempt and the reason that each refusal or failure leaves.
 */
package at.evrero.druck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Registration with the restaurant's server for push: new token, throttle and reasons. */
public class PushAnmeldungTest extends Grund {

    /**
     * Builds a fresh push service each time, as the system does when it delivers a token.
     */
    private void neuerToken(String token) {
        Robolectric.buildService(MerkiPushDienst.class).create().get().onNewToken(token);
    }

    @Test
    public void einNeuerTokenWirdAngemeldetUndGemerkt() throws Exception {
        verbunden("m");
        server.antwort("/push/anmelden", 200, "{\"angemeldet\":true,\"push\":true}");
        neuerToken("token-eins");
        warten(() -> PushAnmeldung.angemeldet(app));
        JSONObject anmeldung = server.an("/push/anmelden").get(0).koerper;
        assertEquals("token-eins", anmeldung.getString("token"));
        assertEquals("android", anmeldung.getString("plattform"));
        assertEquals("2.34", anmeldung.getString("fassung"));
        assertEquals("gastro", anmeldung.getString("kanal"));
        // An empty reason means the last attempt succeeded.
        assertEquals("", PushAnmeldung.grund(app));
        assertTrue(PushAnmeldung.tokenDa(app));
    }

    @Test
    public void nachEinemFehlschlagFolgtZehnMinutenKeinVersuch() {
        verbunden("m");
        server.antwort("/push/anmelden", 200, "{\"angemeldet\":true,\"push\":true}");
        neuerToken("token-zwei");
        warten(() -> PushAnmeldung.angemeldet(app));
        server.antwort("/push/anmelden", 500, "{}");
        // A retry right after success still sends and stores "server_500" for the 500 answer.
        PushAnmeldung.erneutVersuchen(app);
        warten(() -> PushAnmeldung.grund(app).equals("server_500"));
        int versuche = server.an("/push/anmelden").size();
        // Handing the same token to tokenMerken after the failure must send nothing; the 300 ms
        // run shows no request follows, and the device stays unregistered.
        PushAnmeldung.tokenMerken(app, FirebaseMessaging.getInstance().getToken().getResult(), false);
        laufen(300);
        assertEquals(versuche, server.an("/push/anmelden").size());
        assertFalse(PushAnmeldung.angemeldet(app));
    }

    @Test
    public void abgelehnteAnmeldungenNennenIhrenGrund() {
        verbunden("m");
        // Status, body and expected reason: 409 gives fremd; 403 gives entzogen with an "entzug"
        // field and modul without one; 200 with push off gives betreiber_aus.
        String[][] faelle = {
                {"409", "{}", "fremd"},
                {"403", "{\"entzug\":\"2026-12-01\"}", "entzogen"},
                {"403", "{}", "modul"},
                {"200", "{\"angemeldet\":true,\"push\":false}", "betreiber_aus"},
        };
        for (String[] fall : faelle) {
            server.antwort("/push/anmelden", Integer.parseInt(fall[0]), fall[1]);
            int vorher = server.an("/push/anmelden").size();
            PushAnmeldung.erneutVersuchen(app);
            // The previous case's reason is still set, so the wait also requires a new request
            // before reading the reason.
            warten(() -> server.an("/push/anmelden").size() > vorher && !PushAnmeldung.grund(app).isEmpty());
            assertEquals(fall[2], PushAnmeldung.grund(app));
        }
        // With the server stopped, the attempt cannot connect, and the reason becomes kein_netz.
        server.stoppen();
        PushAnmeldung.erneutVersuchen(app);
        warten(() -> !PushAnmeldung.grund(app).isEmpty());
        assertEquals("kein_netz", PushAnmeldung.grund(app));
    }
}
