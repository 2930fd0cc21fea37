package at.evrero.druck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** App start, the entry screen, the view, the lifecycle and the maintenance members. */
public class HauptschirmTest extends Grund {

    private View eintippen(MainActivity schirm, String adresse) {
        View wurzel = schirm.getWindow().getDecorView();
        finden(wurzel, EditText.class).setText(adresse);
        finden(wurzel, Button.class).performClick();
        return wurzel;
    }

    @Test
    public void appStartLegtDenAlarmKanalAn() {
        assertNotNull(meldungen().getNotificationChannel(PushAnmeldung.KANAL));
    }

    @Test
    public void falscheAdresseZeigtDenFehlerUndMerktNichts() {
        MainActivity schirm = Robolectric.buildActivity(MainActivity.class).setup().get();
        View wurzel = eintippen(schirm, "https://lokal.example/x/0f8e2a44-5b1c-4d7e-9a3f-2c6b8d1e4f70");
        assertNotNull(text(wurzel, app.getString(R.string.fehler_adresse)));
        assertNull(MainActivity.adresseLesen(app));
        assertNull(schirm.fernAnsicht());
    }

    @Test
    public void richtigeAdresseZeigtDieAnsichtUndMeldetDenPushAn() throws Exception {
        PushAnmeldung.einstellungen(app).edit().putString("ausweis_keks", "alt=1")
                .putString("ausweis_keks_basis", server.adresse("m")).commit();
        Lebensmittelretter.antwortMerken(app, 200, new JSONObject("{\"sichtbar\":true,\"adresse\":\"/r\"}"));
        MainActivity schirm = Robolectric.buildActivity(MainActivity.class).setup().get();
        View wurzel = eintippen(schirm, server.adresse("m"));
        WebView ansicht = finden(wurzel, WebView.class);
        assertEquals(server.adresse("m"), shadowOf(ansicht).getLastLoadedUrl());
        assertNull(AnrufDienst.keksGespeichert(app, server.adresse("m")));
        assertFalse(Lebensmittelretter.sichtbar(app));
        warten(() -> !server.an("/push/anmelden").isEmpty());
        JSONObject anmeldung = server.an("/push/anmelden").get(0).koerper;
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), anmeldung.getString("token"));
        assertEquals("android", anmeldung.getString("plattform"));
        assertEquals("2.34", anmeldung.getString("fassung"));
        assertEquals("gastro", anmeldung.getString("kanal"));

        // the page's cookie is kept when it has loaded, and goes with the app's own requests
        CookieManager.getInstance().setCookie(server.adresse("m"), "sitz=abc");
        shadowOf(ansicht).performSuccessfulPageLoadClientCallbacks();
        ansicht.loadUrl(server.adresse("m"));
        warten(() -> "sitz=abc".equals(AnrufDienst.keksGespeichert(app, server.adresse("m"))));
        AnrufDienst.standMelden(app);
        warten(() -> !server.an("/anruf/geraetestand").isEmpty());
        assertEquals("sitz=abc", server.an("/anruf/geraetestand").get(0).keks);
    }

    @Test
    public void vorneUndLebtFolgenDemLebenslaufUndVorneRaeumtBestellungenWeg() {
        ActivityController<MainActivity> lauf = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity schirm = lauf.get();
        assertSame(schirm, MainActivity.vorne());
        assertSame(schirm, MainActivity.lebt());
        assertTrue(AnrufWaehlen.vorne);
        lauf.pause();
        assertNull(MainActivity.vorne());
        assertSame(schirm, MainActivity.lebt());
        assertFalse(AnrufWaehlen.vorne);

        PushAnmeldung.zeigen(app, "bestellung", "17", "normal");
        assertEquals(1, shadowOf(meldungen()).size());
        lauf.resume();
        assertEquals(0, shadowOf(meldungen()).size());

        lauf.pause().stop().destroy();
        assertNull(MainActivity.lebt());
    }

    @Test
    public void wartungLaedtNeuLeertDenCacheUndNenntDieSeite() {
        MainActivity ohne = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(ohne.fernNeuLaden());
        assertEquals("", ohne.fernSeite());

        verbunden("m");
        MainActivity schirm = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(server.adresse("m"), schirm.fernSeite());
        assertTrue(schirm.fernNeuLaden());
        assertEquals(1, shadowOf(schirm.fernAnsicht()).getReloadInvocations());
        assertTrue(schirm.fernCacheLeeren());
        assertTrue(shadowOf(schirm.fernAnsicht()).wasClearCacheCalled());
        assertEquals(2, shadowOf(schirm.fernAnsicht()).getReloadInvocations());
    }

    @Test
    public void testdruckGehtAnDenGewaehltenDrucker() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        verbunden("m");
        MainActivity schirm = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(schirm.fernTestdruck());

        PushAnmeldung.einstellungen(app).edit().putString("drucker_mac", "00:11:22:33:44:55").commit();
        assertTrue(schirm.fernTestdruck());
        String daten = gedruckt("\u001bd\u0004");
        assertTrue(daten.startsWith("\u001b@Merki - Testdruck\nFassung 2.34\n"));
    }

    /** Reads what the printer got until the text shows. */
    static String gedruckt(String bis) throws Exception {
        BluetoothSocket sockel = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream ein = shadowOf(sockel).getOutputStreamSink();
        ByteArrayOutputStream puffer = new ByteArrayOutputStream();
        byte[] teil = new byte[256];
        while (!puffer.toString(StandardCharsets.ISO_8859_1).contains(bis)) {
            int n = ein.read(teil);
            if (n < 0) break;
            puffer.write(teil, 0, n);
        }
        return puffer.toString(StandardCharsets.ISO_8859_1);
    }
}
