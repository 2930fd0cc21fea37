package at.evrero.druck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.role.RoleManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioTrack;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.telecom.Call;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/** What the page asks of the app, through the bridge that the main screen gives its WebView. */
public class BrueckeTest extends Grund {

    private MainActivity schirm;

    private SeitenBruecke bruecke() {
        verbunden("m");
        schirm = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (SeitenBruecke) shadowOf(schirm.fernAnsicht()).getJavascriptInterface("merki");
    }

    @Test
    public void einChipUeberNfcGibtSeineUid() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        SeitenBruecke merki = bruecke();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(schirm);
        shadowOf(nfc).setEnabled(true);
        assertEquals("nfc", merki.schluesselArt());
        // a read started while the watch runs takes the reader over
        assertEquals("OK", merki.schluesselWache(true));
        warten(() -> shadowOf(nfc).isInReaderMode());
        assertEquals("OK", merki.schluesselLesen(false));
        laufen(50);
        assertEquals("wartet", new JSONObject(merki.schluesselStand()).getString("stand"));
        Tag chip = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, 0x00, (byte) 0xFF},
                new int[]{1}, new Bundle[]{new Bundle()}, 0L);
        shadowOf(nfc).dispatchTagDiscovered(chip);
        JSONObject stand = new JSONObject(merki.schluesselStand());
        assertEquals("gelesen", stand.getString("stand"));
        assertEquals("04A100FF", stand.getString("uid"));
        assertEquals("bereit", new JSONObject(merki.schluesselStand()).getString("stand"));
    }

    /** Robolectric's audio track drops 16-bit samples; this one counts them, as a device plays them. */
    @Implements(AudioTrack.class)
    public static class SpurMitDaten extends ShadowAudioTrack {
        static int geschrieben;

        @Implementation
        protected int native_write_short(short[] daten, int ab, int anzahl, int format, boolean blockierend) {
            geschrieben += anzahl;
            return anzahl;
        }
    }

    @Test
    @Config(shadows = SpurMitDaten.class)
    public void klangSpieltEineGueltigeFolgeUndKeineLeere() {
        SeitenBruecke merki = bruecke();
        SpurMitDaten.geschrieben = 0;
        assertTrue(merki.klang("[{\"ms\":120,\"hz\":880},{\"ms\":200,\"hz\":660,\"weich\":true}]", 80));
        // (120 + 30) ms and (200 + 30) ms at 22050 Hz
        assertEquals(3307 + 5071, SpurMitDaten.geschrieben);
        assertFalse(merki.klang("[]", 80));
        assertFalse(merki.klang("[" + "{},".repeat(64) + "{}]", 80));
        assertFalse(merki.klang("kein json", 80));
    }

    @Test
    public void anrufenWaehltDieNummerDesServers() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        SeitenBruecke merki = bruecke();
        server.antwort("/anruf/befehl/abholen", 200, "{\"ok\":true,\"nummer\":\"+43123456789\"}");
        assertFalse(merki.anrufen("kein-befehl"));
        assertTrue(merki.anrufen("6b1f0c2e-8a4d-4e3b-9c7a-1d2e3f4a5b6c"));
        warten(() -> !server.an("/anruf/befehl/zustand").isEmpty());
        JSONObject zustand = server.an("/anruf/befehl/zustand").get(0).koerper;
        assertEquals("gewaehlt", zustand.getString("zustand"));
        Intent wahl = shadowOf(schirm).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, wahl.getAction());
        assertEquals("+43123456789", wahl.getData().getSchemeSpecificPart());
        assertEquals(1, server.an("/anruf/befehl/abholen").size());

        // the call that follows the command is reported as talk, then as ended
        // each report goes on its own thread, so the next state waits for the one before
        telefon(TelephonyManager.EXTRA_STATE_OFFHOOK);
        warten(() -> server.an("/anruf/befehl/zustand").size() == 2);
        telefon(TelephonyManager.EXTRA_STATE_IDLE);
        warten(() -> server.an("/anruf/befehl/zustand").size() == 3);
        assertEquals("gespraech", server.an("/anruf/befehl/zustand").get(1).koerper.getString("zustand"));
        assertEquals("beendet", server.an("/anruf/befehl/zustand").get(2).koerper.getString("zustand"));
    }

    @Test
    public void stufenDezentUndAnnahmeDerSeiteWerdenGemerkt() {
        SeitenBruecke merki = bruecke();
        merki.stufen("{\"arten\":[{\"schluessel\":\"anruferkennung\",\"stufe\":\"alarm\"}]}");
        merki.stufen("kein json");
        assertEquals("alarm", Stufen.ausCache(app, "anruferkennung", "normal"));
        merki.dezent(false);
        assertFalse(Stufen.telefonatDezent(app));
        merki.annahme("Nr. 42", true);
        assertTrue(PushAnmeldung.imAnnahmeFenster("42"));
        merki.annahme("42", false);
        assertFalse(PushAnmeldung.imAnnahmeFenster("42"));
    }

    @Test
    public void eingeschalteteAnrufeErfragenRolleUndRechtUndMeldenAnrufe() throws Exception {
        SeitenBruecke merki = bruecke();
        shadowOf(schirm.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        merki.anrufe(true);
        shadowOf(schirm).getNextStartedActivityForResult(); // the question for READ_PHONE_STATE
        assertEquals(RoleManager.ACTION_REQUEST_ROLE,
                shadowOf(schirm).getNextStartedActivityForResult().intent.getAction());
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(schirm).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(new JSONObject(merki.anrufeStand()).getBoolean("an"));
        warten(() -> !server.an("/anruf/geraetestand").isEmpty());
        assertTrue(server.an("/anruf/geraetestand").get(0).koerper.getBoolean("an"));

        AnrufTest.anruf(Call.Details.DIRECTION_INCOMING, TelecomManager.PRESENTATION_ALLOWED);
        jobsAusfuehren();
        warten(() -> !server.an("/anruf").isEmpty());
        assertEquals("+436641234567", server.an("/anruf").get(0).koerper.getString("nummer"));
    }

    @Test
    public void dieProbeMerktIhrErgebnis() throws Exception {
        SeitenBruecke merki = bruecke();
        Object[][] faelle = {
                {200, "{\"satz\":\"Probe um 12:03 angekommen\"}", "Probe um 12:03 angekommen"},
                {200, "{}", app.getString(R.string.anrufe_probe_gut)},
                {500, "{}", app.getString(R.string.anrufe_probe_nein)},
        };
        for (Object[] fall : faelle) {
            server.antwort("/anruf", (Integer) fall[0], (String) fall[1]);
            merki.anrufProbe();
            warten(() -> fall[2].equals(merki.anrufProbeErgebnis()));
        }
        assertTrue(server.an("/anruf").get(0).koerper.getBoolean("probe"));
        server.stoppen();
        merki.anrufProbe();
        warten(() -> app.getString(R.string.anrufe_probe_kein_netz).equals(merki.anrufProbeErgebnis()));
    }

    @Test
    public void pushTestMerktDieAntwortDesServers() throws Exception {
        SeitenBruecke merki = bruecke();
        Object[][] faelle = {
                {200, R.string.push_test_gesendet}, {403, R.string.push_test_kein_zutritt},
                {404, R.string.push_test_kein_ziel},
        };
        for (Object[] fall : faelle) {
            server.antwort("/push/test", (Integer) fall[0], "{}");
            merki.pushTest();
            String satz = app.getString((Integer) fall[1]);
            warten(() -> satz.equals(PushAnmeldung.testErgebnis(app)));
        }
        assertEquals(app.getString(R.string.push_test_kein_ziel),
                new JSONObject(merki.pushStand()).getString("testErgebnis"));
    }

    @Test
    public void toeneOeffnetDieTonSeite() {
        bruecke().toene();
        assertEquals(ToeneAktivitaet.class.getName(),
                shadowOf(schirm).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void derGewaehlteDruckerBekommtDenTestdruck() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        SeitenBruecke merki = bruecke();
        merki.druckerWaehlen();
        assertEquals(app.getString(R.string.drucker_nichts_gekoppelt), ShadowToast.getTextOfLatestToast());

        BluetoothDevice drucker = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(drucker).setName("Kassendrucker");
        shadowOf(bt).setBondedDevices(Collections.singleton(drucker));
        merki.druckerWaehlen();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Kassendrucker", PushAnmeldung.einstellungen(app).getString("drucker_name", ""));
        assertTrue(schirm.fernTestdruck());
        assertTrue(HauptschirmTest.gedruckt("\u001bd\u0004").contains("Testdruck"));
    }
}
