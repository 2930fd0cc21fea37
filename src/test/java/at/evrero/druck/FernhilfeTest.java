/*
 * Drives remote help through a running MainActivity and the shared test server. A push message or
 * a call from the page opens a consent dialog, and yes posts to /fernhilfe/erlauben. The activity
 * then sends frames to /fernhilfe/bild, replays the returned inputs as touches on its web view and
 * ends the session from its band. Further tests cover the notification that stands in for the
 * dialog in the background, and an offered standby that is confirmed and then polled only while
 * the activity is resumed. They also cover maintenance commands fetched from
 * /fernhilfe/befehl/abholen and reported to /fernhilfe/befehl/ergebnis. Every test relies on
 * Grund's per-test reset and on its looper-pumping waits.
 */
package at.evrero.druck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Remote help and remote maintenance, as the push service and the page start them. */
public class FernhilfeTest extends Grund {

    /**
     * Request id carried by the push messages; the tests expect it back as "anfrage" in the allow
     * request and as "kennung" in each maintenance result.
     */
    private static final String KENNUNG = "0123456789abcdef0123456789abcdef";

    /**
     * Clicks a button of the newest dialog, then pumps the main looper for 50 ms so the dialogs or
     * requests the click starts have run before the next assertion.
     */
    private void druecken(int knopf) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(knopf).performClick();
        laufen(50);
    }

    @Test
    public void eineErlaubteSitzungZeigtDasBandSendetBilderTipptUndEndetAmBand() throws Exception {
        // Stores the page address so the activity builds its web view and the remote requests have
        // a page to name.
        verbunden("m");
        MainActivity schirm = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's WebView keeps no frame from layout; a device's would be this size
        schirm.fernAnsicht().setRight(320);
        // With left and top unchanged, the view now measures 320 by 400, and the frame's "breite"
        // must report the 320.
        schirm.fernAnsicht().setBottom(schirm.fernAnsicht().getTop() + 400);
        List<MotionEvent> beruehrt = new ArrayList<>();
        // obtain copies each event, since the original may be recycled once dispatch ends;
        // returning the add result consumes the touch.
        schirm.fernAnsicht().setOnTouchListener((v, e) -> beruehrt.add(MotionEvent.obtain(e)));
        // Session s-1 with a 250 ms tick and 590 seconds left; the band check below expects 10 for
        // these 590 seconds.
        server.antwort("/fernhilfe/erlauben", 200, "{\"sitzung\":\"s-1\",\"takt_ms\":250,\"rest_s\":590}");
        // Every frame answer asks for more frames and carries one tap at the centre, as fractions
        // of the view's size.
        server.antwort("/fernhilfe/bild", 200, "{\"weiter\":true,\"eingaben\":[{\"art\":\"tippen\",\"x\":0.5,\"y\":0.5}]}");

        // The activity is in front, so the push shows the consent dialog directly instead of a
        // notification.
        zustellen("art", "fernhilfe", "kennung", KENNUNG);
        laufen(50);
        AlertDialog frage = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.fernhilfe_anfrage_titel), shadowOf(frage).getTitle().toString());
        druecken(DialogInterface.BUTTON_POSITIVE);
        warten(() -> !server.an("/fernhilfe/erlauben").isEmpty());
        // The allow request names the push's request id, tying the session to that request.
        assertEquals(KENNUNG, server.an("/fernhilfe/erlauben").get(0).koerper.getString("anfrage"));

        // Moving the looper clock 50 ms per round lets the 250 ms frame tick come due.
        warten(() -> !server.an("/fernhilfe/bild").isEmpty(), 50);
        JSONObject bild = server.an("/fernhilfe/bild").get(0).koerper;
        assertEquals("s-1", bild.getString("sitzung"));
        assertEquals(server.adresse("m"), bild.getString("seite"));
        View wurzel = schirm.getWindow().getDecorView();
        assertEquals(320, bild.getInt("breite"));
        assertFalse(bild.getString("bild").isEmpty());
        assertNotNull(text(wurzel, app.getString(R.string.fernhilfe_band, 10)));

        // A replayed tap yields at least a down and a later event, so two recorded events show it
        // arrived.
        warten(() -> beruehrt.size() >= 2, 50);
        assertEquals(MotionEvent.ACTION_DOWN, beruehrt.get(0).getAction());
        // The 0.5 fraction maps to 320 / 2 = 160 px, within 1 px.
        assertEquals(schirm.fernAnsicht().getWidth() / 2f, beruehrt.get(0).getX(), 1f);

        Button ende = null;
        // Picks the end button by its label among the shown buttons; if none matches, ende stays
        // null and the click fails the test.
        for (Button b : alle(wurzel, Button.class)) {
            if (b.getText().toString().equals(app.getString(R.string.fernhilfe_beenden))) ende = b;
        }
        ende.performClick();
        warten(() -> !server.an("/fernhilfe/beenden").isEmpty());
        JSONObject beenden = server.an("/fernhilfe/beenden").get(0).koerper;
        assertEquals("s-1", beenden.getString("sitzung"));
        // "geraet" is the reason sent when the device side ends the session.
        assertEquals("geraet", beenden.getString("grund"));
        assertNull(text(wurzel, app.getString(R.string.fernhilfe_band, 10)));
    }

    @Test
    public void dieSeiteFragtNachHilfe() {
        verbunden("m");
        MainActivity schirm = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The page bridge the activity registered on its web view under the name "merki".
        SeitenBruecke merki = (SeitenBruecke) shadowOf(schirm.fernAnsicht()).getJavascriptInterface("merki");
        // The page asks for help itself; yes answers the page by running its __mkFernhilfeJa
        // callback.
        merki.fernhilfeAnfragen(true, 10);
        assertEquals(app.getString(R.string.fernhilfe_anfragen_titel),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        druecken(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(schirm.fernAnsicht()).getLastEvaluatedJavascript().contains("__mkFernhilfeJa"));

        // A start from the page has no push request behind it, so the allow request carries no
        // "anfrage".
        merki.fernhilfe();
        assertEquals(app.getString(R.string.fernhilfe_titel),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        druecken(DialogInterface.BUTTON_POSITIVE);
        warten(() -> !server.an("/fernhilfe/erlauben").isEmpty());
        assertFalse(server.an("/fernhilfe/erlauben").get(0).koerper.has("anfrage"));
    }

    @Test
    public void imHintergrundKommtEineMeldungDieDenDialogOeffnet() {
        verbunden("m");
        ActivityController<MainActivity> lauf = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing and stopping puts the activity in the background, where the push posts a
        // notification instead of a dialog.
        lauf.pause().stop();
        zustellen("art", "fernhilfe", "kennung", KENNUNG);
        laufen(50);
        Notification karte = meldung(app.getString(R.string.fernhilfe_anfrage_titel));
        assertNotNull(karte);
        // The notification's tap intent carries the request id under EXTRA_ANFRAGE.
        Intent tipp = shadowOf(karte.contentIntent).getSavedIntent();
        assertEquals(KENNUNG, tipp.getStringExtra(Fernhilfe.EXTRA_ANFRAGE));

        // Delivers that intent and brings the activity back, as a tap would; the dialog must show
        // and the notification must be gone.
        lauf.newIntent(tipp).restart().resume();
        laufen(50);
        AlertDialog frage = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(frage.isShowing());
        assertEquals(app.getString(R.string.fernhilfe_anfrage_titel), shadowOf(frage).getTitle().toString());
        assertNull(meldung(app.getString(R.string.fernhilfe_anfrage_titel)));
    }

    @Test
    public void eineAngeboteneBereitschaftFragtUndHaeltNachJaDenTakt() throws Exception {
        verbunden("m");
        // Every reply offers standby b-1 as confirmed with 590 seconds left, so the dialog appears
        // after start without any push.
        server.antwort("/fernhilfe/bereit", 200,
                "{\"zustand\":\"bereit\",\"bereitschaft\":\"b-1\",\"rest_s\":590,\"bestaetigt\":true}");
        ActivityController<MainActivity> lauf = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity schirm = lauf.get();
        warten(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.fernhilfe_bereit_titel),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        druecken(DialogInterface.BUTTON_POSITIVE);
        // The second request is the confirmation, naming b-1 with bestaetigt true.
        warten(() -> server.an("/fernhilfe/bereit").size() >= 2);
        JSONObject bestaetigung = server.an("/fernhilfe/bereit").get(1).koerper;
        assertEquals("b-1", bestaetigung.getString("bereitschaft"));
        assertTrue(bestaetigung.getBoolean("bestaetigt"));
        laufen(100);
        assertNotNull(text(schirm.getWindow().getDecorView(), app.getString(R.string.fernhilfe_bereit_band, 10)));

        int bisher = server.an("/fernhilfe/bereit").size();
        // Later ticks poll without naming the standby.
        warten(() -> server.an("/fernhilfe/bereit").size() >= bisher + 2, 50);
        assertFalse(server.an("/fernhilfe/bereit").get(bisher).koerper.has("bereitschaft"));

        // left while a request is open: its answer starts no tick in the background
        int offen = server.an("/fernhilfe/bereit").size();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Waits up to 500 × 20 ms = 10 s of real time for the next poll to reach the server.
        for (int i = 0; i < 500 && server.an("/fernhilfe/bereit").size() == offen; i++) Thread.sleep(20);
        // Pausing right after that poll; the count taken next must not grow while the clock moves
        // 4 s and real time passes.
        lauf.pause();
        int angehalten = server.an("/fernhilfe/bereit").size();
        laufen(300);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        laufen(300);
        assertEquals(angehalten, server.an("/fernhilfe/bereit").size());
        lauf.resume();
        // Resuming starts polling again.
        warten(() -> server.an("/fernhilfe/bereit").size() > angehalten);
    }

    @Test
    public void jederWartungsbefehlMeldetSeinErgebnisMitDemStand() throws Exception {
        verbunden("m");
        // Permission, an enabled adapter and a chosen printer let the test print succeed.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PushAnmeldung.einstellungen(app).edit().putString("drucker_mac", "00:11:22:33:44:55").commit();
        // A resolvable store app for the market link, so the update command can start it.
        ResolveInfo laden = new ResolveInfo();
        laden.activityInfo = new ActivityInfo();
        laden.activityInfo.packageName = "laden.example";
        laden.activityInfo.name = "Laden";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=at.evrero.druck")), laden);
        MainActivity schirm = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Each command with the ok the result must report; formatieren must report failure.
        String[][] befehle = {{"neuladen", "true"}, {"cache", "true"}, {"testdruck", "true"},
                {"update", "true"}, {"testton", "true"}, {"stand", "true"}, {"formatieren", "false"}};
        for (String[] befehl : befehle) {
            // The next fetch after a push hands out this command.
            server.antwort("/fernhilfe/befehl/abholen", 200, "{\"befehl\":\"" + befehl[0] + "\"}");
            int bisher = server.an("/fernhilfe/befehl/ergebnis").size();
            // A maintenance push makes the app fetch and run the command, then post its result.
            zustellen("art", "wartung", "kennung", KENNUNG);
            warten(() -> server.an("/fernhilfe/befehl/ergebnis").size() > bisher);
            JSONObject ergebnis = server.an("/fernhilfe/befehl/ergebnis").get(bisher).koerper;
            // The command name is the assertion message, so a failure names the command.
            assertEquals(befehl[0], Boolean.parseBoolean(befehl[1]), ergebnis.getBoolean("ok"));
            assertEquals(KENNUNG, ergebnis.getString("kennung"));
            assertEquals(server.adresse("m"), ergebnis.getJSONObject("stand").getString("seite"));
        }
        // Two reloads: one from neuladen and one from cache, since clearing the cache also reloads
        // the page.
        assertEquals(2, shadowOf(schirm.fernAnsicht()).getReloadInvocations());
        assertEquals("market://details?id=at.evrero.druck",
                shadowOf(schirm).getNextStartedActivity().getDataString());
    }
}
