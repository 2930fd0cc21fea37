package at.evrero.druck;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Locale;

import org.json.JSONObject;

// Der Schlüsselleser: der ACR122U über USB (CCID), sonst der NFC des Geräts.
// Einmaliges Lesen (starten/stand) und eine dauerhafte Wache (wache/wacheStand),
// die meldet, ob ein Chip aufliegt.
final class SchluesselLeser {

    /** Aktion des Erlaubnis-Broadcasts für den USB-Zugriff. */
    private static final String AKTION_ERLAUBNIS = "at.evrero.druck.SCHLUESSEL_USB";

    /** Vendor-ID von ACS (Advanced Card Systems). */
    static final int ACS_HERSTELLER = 0x072F;
    /** Produkt-ID des ACR122U. */
    static final int ACR122U = 0x2200;

    /** Wie lange ein Lesevorgang wartet. */
    private static final long LESE_ZEIT_MS = 30_000;
    /** Wie lange die USB-Wache nach dem Ausschalten noch weiterläuft. */
    private static final long NACHLAUF_MS = 8_000;

    /** Höchstalter der letzten Bestätigung, damit ein Chip als aufliegend gilt. */
    private static final long FRISCH_MS = 1_000;

    /** Abfrage-Takt am USB-Leser. */
    private static final long TAKT_MS = 200;
    /** Zeitlimit je USB-Transfer. */
    private static final int USB_ZEIT_MS = 1000;
    private static final byte PC_TO_RDR_GET_SLOT_STATUS = 0x65;
    private static final byte PC_TO_RDR_ICC_POWER_ON = 0x62;
    private static final byte PC_TO_RDR_XFR_BLOCK = 0x6f; // APDU
    private static final byte RDR_TO_PC_SLOT_STATUS = (byte) 0x81;
    private static final byte RDR_TO_PC_DATA_BLOCK = (byte) 0x80;

    private final Activity aktivitaet;
    // der Lesevorgang („bereit" | „wartet" | „gelesen" | „fehler")
    private String stand = "bereit";
    private String grund = "";
    private String uid = "";
    /** Verlangt der Lesevorgang, dass der Chip erst weggenommen und neu aufgelegt wird. */
    private boolean frisch = false;
    private boolean nfcAn = false;
    private long bis = 0;
    /** Lauf-Zähler: jeder starten() erhält einen neuen; alte Fäden und Callbacks wirken dann nicht mehr. */
    private int lauf = 0;

    // Wache
    private int wacheLauf = 0;
    private boolean wacheAn = false;
    private String wacheLage = "aus"; // aus | da | weg | kein_leser | keine_berechtigung | nfc_aus | lesefehler
    private String wacheUid = ""; // wird einmal ausgeliefert
    private int wacheFolge = 0; // +1 bei jeder Änderung der Lage
    private Tag wacheTag = null; // letzter entdeckter Chip (NFC-Wache)
    /** Wache-Lauf, der gerade den USB-Leser offen hält — sonst -1. */
    private int usbLebt = -1;
    /** Ende des Nachlaufs der USB-Wache. */
    private long nachlaufBis = 0;
    /** Die USB-Wache soll den aufliegenden Chip neu melden. */
    private boolean neuMelden = false;
    // der zuletzt an der USB-Wache gesehene Chip
    private String liegtUid = "";
    private long liegtMs = 0; // wann er zuletzt bestätigt wurde
    private String angemeldetUid = ""; // der Chip, der sich über /angemeldet angemeldet hat

    /** Die Erlaubnis für die Wache wird nur einmal erbeten. */
    private boolean erlaubnisGefragt = false;

    /** NFC-Callback für den einmaligen Lesevorgang. */
    private final NfcAdapter.ReaderCallback rueckruf = new NfcAdapter.ReaderCallback() {
        @Override
        public void onTagDiscovered(Tag t) {
            // The run is taken when the callback fires. A tag arriving after a cancel is dropped
            // by gelesen().
            int meiner; synchronized (SchluesselLeser.this) { meiner = lauf; }
            byte[] id = null;
            if (t != null) {
                try { id = t.getId(); } catch (Exception e) { id = null; }
            }
            gelesen(meiner, id);
        }
    };

    SchluesselLeser(Activity akt) { aktivitaet = akt; }

    // ---------- Fähigkeit ----------

    private UsbManager usb() {
        try { return (UsbManager) aktivitaet.getSystemService(Context.USB_SERVICE); }
        catch (Exception e) { return null; }
    }

    private UsbDevice acr() {
        UsbManager m = usb();
        if (m == null) return null;
        try {
            for (UsbDevice d : m.getDeviceList().values()) {
                if (d.getVendorId() == ACS_HERSTELLER && d.getProductId() == ACR122U) return d;
            }
        } catch (Exception ex) { return null; }
        return null;
    }

    private NfcAdapter nfc() {
        try { return NfcAdapter.getDefaultAdapter(aktivitaet); }
        catch (Exception e) { return null; }
    }

    /** Art des Lesers (usb | nfc | nfc_aus | keiner); ein ACR122U geht vor NFC. */
    String art() {
        if (acr() != null) return "usb";
        NfcAdapter n = nfc();
        if (n == null) return "keiner";
        return n.isEnabled() ? "nfc" : "nfc_aus";
    }

    // ---------- Start ----------

    /** Startet einen Lesevorgang → „OK" | „FEHLER: grund". Das Ergebnis holt stand() ab. */
    synchronized String starten(boolean frisch) {
        // eine laufende Wache wird beendet, der Leser gehört dem Lesevorgang; NFC aus, damit
        // nfcEin den Reader-Modus mit dem Callback des Lesevorgangs einschaltet
        if (wacheAn || nachlaufBis > 0) { wacheAn = false; nachlaufBis = 0; wacheLauf++; wacheLage = "aus"; wacheUid = ""; liegtVergessen(); nfcAus(); }
        // A new lauf makes threads and callbacks of an earlier read ineffective.
        lauf++;
        int meiner = lauf;
        stand = "wartet";
        grund = "";
        uid = "";
        this.frisch = frisch;
        bis = System.currentTimeMillis() + LESE_ZEIT_MS;

        UsbDevice d = acr();
        // With a USB reader present, "OK" is returned even while the permission is still pending.
        // The answer then arrives through the receiver.
        if (d != null) {
            UsbManager m = usb();
            if (m != null && m.hasPermission(d)) {
                usbFaden(d, meiner);
            } else if (m == null) {
                return fehlerSetzen(meiner, "kein_leser");
            } else {
                erlaubnisErbitten(m, d, meiner);
            }
            return "OK";
        }
        NfcAdapter n = nfc();
        if (n == null) return fehlerSetzen(meiner, "kein_leser");
        if (!n.isEnabled()) return fehlerSetzen(meiner, "nfc_aus");
        if (!nfcAn) nfcEin();
        zeitWaechter(meiner);
        return "OK";
    }

    // ---------- Wache (dauerhaft) ----------

    private synchronized void liegtVergessen() { liegtUid = ""; liegtMs = 0; angemeldetUid = ""; }
    /** Ein Chip wurde an der USB-Wache gelesen. */
    private synchronized void liegtSetzen(int meiner, String hex) {
        if (meiner != wacheLauf || hex == null) return;
        // angemeldetUid belongs to one chip only; swapping chips drops it.
        if (!hex.equals(liegtUid)) angemeldetUid = ""; // anderer Chip — die Anmeldung gilt nicht mehr
        liegtUid = hex; liegtMs = SystemClock.elapsedRealtime();
    }
    /** Der gelesene Chip liegt weiter auf. */
    private synchronized void liegtBestaetigen(int meiner) {
        if (meiner != wacheLauf || liegtUid.isEmpty()) return;
        liegtMs = SystemClock.elapsedRealtime();
    }
    private synchronized void liegtWeg(int meiner) { if (meiner == wacheLauf) liegtVergessen(); }

    /** „OK" nur, wenn genau dieser Chip gerade frisch an der laufenden USB-Wache aufliegt, sonst „NEIN". */
    synchronized String angemeldet(String uid) {
        long jetzt = SystemClock.elapsedRealtime();
        // FRISCH_MS is 1000 and the loop ticks every 200 ms. A chip counts as present only if
        // confirmed within about the last five polls, and only while the wache is switched on, not
        // in Nachlauf.
        boolean da = uid != null && !liegtUid.isEmpty()
            && liegtUid.equals(uid.trim().toUpperCase(Locale.ROOT))
            && liegtMs > 0 && jetzt - liegtMs <= FRISCH_MS
            && wacheAn && usbLebt == wacheLauf;
        if (!da) return "NEIN";
        angemeldetUid = liegtUid;
        return "OK";
    }

    /** Liegt der angemeldete Chip noch frisch auf (auch während des Nachlaufs)? */
    synchronized String jetzt() {
        long t = SystemClock.elapsedRealtime();
        // In contrast to angemeldet(), the Nachlauf still counts here. The chip must be the one
        // that logged in and must still be confirmed.
        boolean da = !angemeldetUid.isEmpty()
            && angemeldetUid.equals(liegtUid)
            && liegtMs > 0 && t - liegtMs <= FRISCH_MS
            && usbLebt >= 0 && usbLebt == wacheLauf && (wacheAn || t < nachlaufBis);
        return da ? "{\"da\":true}" : "{\"da\":false}";
    }

    /** Schaltet die Wache ein oder aus; eine laufende USB-Wache geht beim Ausschalten in den Nachlauf. */
    synchronized String wache(boolean an) {
        long jetzt = SystemClock.elapsedRealtime();
        // True only while this very wache run holds the USB reader, switched on or still in its
        // Nachlauf. Only then can the open connection be reused or handed into the Nachlauf.
        boolean vonUsb = usbLebt >= 0 && usbLebt == wacheLauf && (wacheAn || jetzt < nachlaufBis);
        if (!an) {
            // Switching off keeps the USB loop alive for NACHLAUF_MS. liegtUid and liegtMs keep
            // updating, so jetzt() still answers. wacheSetzen reports nothing during this time.
            if (vonUsb && wacheAn) {
                wacheAn = false;
                nachlaufBis = jetzt + NACHLAUF_MS;
                wacheUid = "";
                wacheLage = "aus";
                return "OK";
            }
            wacheLauf++; // alte Schleifen enden
            wacheUid = "";
            wacheAn = false;
            nachlaufBis = 0;
            wacheLage = "aus";
            liegtVergessen();
            nfcAus();
            return "OK";
        }
        // ein wartender Lesevorgang wird verworfen
        if ("wartet".equals(stand)) { lauf++; stand = "bereit"; }
        if (vonUsb) {
            // die USB-Schleife läuft noch: weiterverwenden
            wacheAn = true;
            nachlaufBis = 0;
            // The reused loop may still know the chip. If it was confirmed within FRISCH_MS it is
            // reported at once as "da"; otherwise neuMelden makes the loop read the UID again and
            // report it.
            boolean frisch = !liegtUid.isEmpty() && liegtMs > 0 && jetzt - liegtMs <= FRISCH_MS;
            if (frisch) { wacheLage = "da"; wacheUid = liegtUid; wacheFolge++; }
            else { wacheLage = "weg"; wacheUid = ""; neuMelden = true; }
            return "OK";
        }
        wacheLauf++;
        int meiner = wacheLauf;
        wacheUid = "";
        nachlaufBis = 0;
        liegtVergessen();
        wacheAn = true;
        wacheLage = "weg";
        new Thread(new Runnable() { @Override public void run() { wacheSchleife(meiner); } }, "schluessel-wache").start();
        return "OK";
    }

    /** Lage der Wache als JSON: „lage", „folge" und einmalig „uid". */
    synchronized String wacheStand() {
        JSONObject o = new JSONObject();
        try {
            o.put("lage", wacheLage);
            o.put("folge", wacheFolge);
            if (!wacheUid.isEmpty()) { o.put("uid", wacheUid); wacheUid = ""; }
        } catch (Exception e) { return "{\"lage\":\"lesefehler\",\"folge\":0}"; }
        return o.toString();
    }

    /** Gilt dieser Wache-Lauf noch (eingeschaltet oder im Nachlauf)? */
    private synchronized boolean wacheGemeint(int meiner) { return meiner == wacheLauf && (wacheAn || SystemClock.elapsedRealtime() < nachlaufBis); }

    private synchronized void wacheSetzen(int meiner, String lage, byte[] roh) {
        // Only a switched-on run of the current wacheLauf may change the Lage. A finished run or a
        // run in Nachlauf is ignored.
        if (!wacheGemeint(meiner) || !wacheAn) return; // im Nachlauf wird nichts mehr gemeldet
        String uidNeu = "";
        if ("da".equals(lage)) {
            String hex = hexVon(roh);
            if (hex == null) lage = "lesefehler"; else uidNeu = hex;
        }
        // A repeated Lage without a UID is dropped. Every "da" carrying a UID counts as a change,
        // so wacheFolge rises even for the same chip.
        if (lage.equals(wacheLage) && uidNeu.isEmpty()) return; // unverändert
        wacheLage = lage;
        wacheFolge++;
        wacheUid = uidNeu;
    }

    /** Schleife der Wache (eigener Faden): sucht einen Leser und bedient ihn, solange der Lauf gilt. */
    private void wacheSchleife(int meiner) {
        while (wacheGemeint(meiner)) {
            UsbDevice d = acr();
            if (d != null) {
                UsbManager m = usb();
                if (m == null) { wacheSetzen(meiner, "kein_leser", null); }
                else if (!m.hasPermission(d)) { wacheSetzen(meiner, "keine_berechtigung", null); wacheErlaubnis(m, d); }
                else wacheUsb(d, meiner);
            } else {
                // Once the NFC wache starts, wacheNfc only returns when the run ends. An ACR122U
                // plugged in later is not picked up by this run.
                NfcAdapter n = nfc();
                if (n == null) { wacheSetzen(meiner, "kein_leser", null); }
                else if (!n.isEnabled()) { wacheSetzen(meiner, "nfc_aus", null); }
                else { wacheNfc(meiner); return; }
            }
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
        }
    }

    /** Erbittet einmalig die USB-Erlaubnis für die Wache. */
    private void wacheErlaubnis(UsbManager m, UsbDevice d) {
        // Asked once per object, so the one-second loop does not pop up the dialog again and
        // again.
        synchronized (this) { if (erlaubnisGefragt) return; erlaubnisGefragt = true; }
        try {
            Context ctx = aktivitaet.getApplicationContext();
            Intent it = new Intent(AKTION_ERLAUBNIS + ".WACHE").setPackage(ctx.getPackageName());
            int fl = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            // Separate request code and action from the read request, so the two PendingIntents do
            // not replace each other. No receiver listens here; the next loop round finds the
            // granted permission itself.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 7213, it, fl | PendingIntent.FLAG_UPDATE_CURRENT);
            m.requestPermission(d, pi);
        } catch (Exception e) { /* die nächste Runde meldet weiter „keine_berechtigung" */ }
    }

    /** USB-Wache: fragt im Takt den Slot-Status ab und liest die UID, wenn ein Chip neu aufliegt. */
    private void wacheUsb(UsbDevice d, int meiner) {
        UsbManager m = usb();
        UsbInterface iface = null;
        UsbEndpoint out = null, ein = null;
        for (int i = 0; i < d.getInterfaceCount() && iface == null; i++) {
            UsbInterface f = d.getInterface(i);
            if (f.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID || f.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                UsbEndpoint a = null, e = null;
                for (int k = 0; k < f.getEndpointCount(); k++) {
                    UsbEndpoint ep = f.getEndpoint(k);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) a = ep; else e = ep;
                    }
                }
                if (a != null && e != null) { iface = f; out = a; ein = e; }
            }
        }
        if (iface == null || m == null) { wacheSetzen(meiner, "kein_leser", null); return; }
        UsbDeviceConnection v = null;
        try {
            v = m.openDevice(d);
            if (v == null || !v.claimInterface(iface, true)) { wacheSetzen(meiner, "lesefehler", null); return; }
            // usbLebt is set only if no newer run has started in the meantime. angemeldet() and
            // jetzt() rely on it.
            synchronized (this) { if (meiner == wacheLauf) usbLebt = meiner; }

            // erst nach drei Fehlern in Folge gilt der Leser als verloren
            final int FEHLER_GRENZE = 3;
            int fehlerInFolge = 0;
            boolean gebunden = false; // die UID des aufliegenden Chips ist gelesen
            while (wacheGemeint(meiner)) {
                synchronized (this) {
                    // Set by wache(true) after a Nachlauf: dropping the binding forces a fresh UID
                    // read, so the chip is reported again.
                    if (neuMelden && meiner == wacheLauf) { neuMelden = false; gebunden = false; }
                }
                int lage = slotLage(v, out, ein);
                if (lage < 0) {
                    fehlerInFolge++;
                    // Three failed status queries in a row, about three ticks of TAKT_MS, end this
                    // loop. wacheSchleife then looks for a reader again.
                    if (fehlerInFolge >= FEHLER_GRENZE) { liegtWeg(meiner); wacheSetzen(meiner, "kein_leser", null); return; }
                } else {
                    fehlerInFolge = 0;
                    // Slot empty: the binding is dropped, so the next chip is read anew even if it
                    // is the same one.
                    if (lage == 2) { gebunden = false; liegtWeg(meiner); wacheSetzen(meiner, "weg", null); }
                    else if (!gebunden) {
                        // A failed read leaves gebunden false, and the next tick tries again.
                        byte[] id = uidLesen(v, out, ein);
                        if (id != null) {
                            gebunden = true;
                            liegtSetzen(meiner, hexVon(id));
                            wacheSetzen(meiner, "da", id);
                        }
                    } else {
                        liegtBestaetigen(meiner);
                    }
                }
                try { Thread.sleep(TAKT_MS); } catch (InterruptedException e) { return; }
            }
        } catch (Exception e) {
            liegtWeg(meiner);
            wacheSetzen(meiner, "kein_leser", null);
        } finally {
            // Only this run clears usbLebt and the chip data. A newer run that already holds the
            // reader is left alone.
            synchronized (this) { if (usbLebt == meiner) { usbLebt = -1; liegtVergessen(); } }
            if (v != null) {
                try { v.releaseInterface(iface); } catch (Exception ignored) {}
                try { v.close(); } catch (Exception ignored) {}
            }
        }
    }

    /** NFC-Wache: der Callback meldet „da", die Schleife prüft per connect(), ob der Chip noch im Feld ist. */
    private void wacheNfc(int meiner) {
        synchronized (this) { wacheTag = null; }
        NfcAdapter n = nfc();
        if (n == null) return;
        nfcAn = true;
        final NfcAdapter.ReaderCallback ruf = new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag t) {
                byte[] id = null;
                if (t != null) {
                    try { id = t.getId(); } catch (Exception e) { id = null; }
                }
                synchronized (SchluesselLeser.this) { wacheTag = t; }
                wacheSetzen(meiner, "da", id);
            }
        };
        aktivitaet.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle opts = new Bundle();
                    opts.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
                    n.enableReaderMode(aktivitaet, ruf,
                            NfcAdapter.FLAG_READER_NFC_A
                            | NfcAdapter.FLAG_READER_NFC_B
                            | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                            | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, opts);
                } catch (Exception e) { wacheSetzen(meiner, "lesefehler", null); }
            }
        });
        while (wacheGemeint(meiner)) {
            Tag t; synchronized (this) { t = wacheTag; }
            if (t != null) {
                boolean noch = false;
                NfcA a = NfcA.get(t);
                if (a != null) {
                    // Presence is checked by connecting anew. If the chip has left the field,
                    // connect() throws and noch stays false.
                    try { a.connect(); noch = a.isConnected(); } catch (Exception e) { }
                    try { a.close(); } catch (Exception ignored) {}
                }
                if (!noch) {
                    // wacheTag is cleared only if no newer chip was reported in the meantime.
                    synchronized (this) { if (wacheTag == t) wacheTag = null; }
                    wacheSetzen(meiner, "weg", null);
                }
            }
            try { Thread.sleep(300); } catch (InterruptedException e) { return; }
        }
    }

    /** Bricht den Lesevorgang ab. */
    synchronized void abbrechen() { lauf++; nfcAus(); stand = "bereit"; grund = ""; uid = ""; }

    /** Stand des Lesevorgangs als JSON; „gelesen" und „fehler" werden einmal ausgeliefert. */
    synchronized String stand() {
        // The USB path starts no zeitWaechter. A USB read therefore times out through this check
        // and through gemeint(), which stops usbLesen after bis.
        if ("wartet".equals(stand) && System.currentTimeMillis() > bis) {
            lauf++; nfcAus(); stand = "fehler"; grund = "zeit";
        }
        JSONObject o = new JSONObject();
        try {
            o.put("stand", stand);
            if (!grund.isEmpty()) o.put("grund", grund);
            if ("gelesen".equals(stand)) { o.put("uid", uid); uid = ""; stand = "bereit"; }
            else if ("fehler".equals(stand)) { stand = "bereit"; grund = ""; }
        } catch (Exception e) { return "{\"stand\":\"fehler\",\"grund\":\"lesefehler\"}"; }
        return o.toString();
    }

    // ---------- Vorder-/Hintergrund ----------

    /** Die App geht in den Hintergrund: Wache beenden, NFC aus. */
    synchronized void hinten() {
        // The Nachlauf ends as well, and wacheLauf++ makes the USB loop release the reader.
        if (wacheAn || nachlaufBis > 0) { wacheAn = false; nachlaufBis = 0; wacheLauf++; wacheLage = "aus"; wacheUid = ""; liegtVergessen(); }
        nfcAus();
    }

    /** Die App kommt nach vorne: ein wartender NFC-Lesevorgang schaltet den Reader-Modus wieder ein. */
    synchronized void vorne() {
        // Only a waiting NFC read switches reader mode back on. USB reads run on their own thread.
        if ("wartet".equals(stand) && !nfcAn && acr() == null && nfc() != null) nfcEin();
    }

    // ---------- Lesevorgang ----------

    /** Gilt dieser Lauf noch (wartet und nicht abgelaufen)? */
    private synchronized boolean gemeint(int meiner) {
        return meiner == lauf && "wartet".equals(stand) && System.currentTimeMillis() <= bis;
    }

    private synchronized String fehlerSetzen(int meiner, String wort) {
        // fehlerSetzen leaves lauf unchanged. Since stand is no longer "wartet", gemeint() turns
        // false and the threads stop anyway.
        if (meiner != lauf) return "FEHLER: " + wort; // ein alter Lauf ändert den Stand nicht
        nfcAus();
        stand = "fehler";
        grund = wort;
        return "FEHLER: " + wort;
    }

    private synchronized void gelesen(int meiner, byte[] roh) {
        if (meiner != lauf || !"wartet".equals(stand)) return;
        String hex = hexVon(roh);
        if (hex == null) { fehlerSetzen(meiner, "lesefehler"); return; }
        // Raising lauf makes further callbacks and threads of this run ineffective.
        lauf++; // der Lauf ist erledigt
        uid = hex;
        stand = "gelesen";
        grund = "";
    }

    /** UID als Hex; nur Längen 4, 7 oder 10 Byte und nicht lauter Nullen, sonst null. */
    static String hexVon(byte[] b) {
        // Example: {0x04, 0xA1, 0x00, 0xFF} gives "04A100FF". Lengths 4, 7 and 10 are single,
        // double and triple size UIDs; any other length gives null.
        if (b == null || (b.length != 4 && b.length != 7 && b.length != 10)) return null;
        boolean alleNull = true;
        StringBuilder sb = new StringBuilder();
        for (byte x : b) { if (x != 0) alleNull = false; sb.append(String.format(Locale.ROOT, "%02X", x & 0xFF)); }
        return alleNull ? null : sb.toString();
    }

    /** Setzt nach Ablauf der Lesezeit den Fehler „zeit", falls noch gewartet wird. */
    private void zeitWaechter(final int meiner) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits a little beyond LESE_ZEIT_MS so bis has surely passed. Only a still
                // waiting run of the same lauf gets "zeit".
                try { Thread.sleep(LESE_ZEIT_MS + 50); } catch (InterruptedException e) { }
                synchronized (SchluesselLeser.this) {
                    if (meiner == lauf && "wartet".equals(stand)) {
                        fehlerSetzen(meiner, "zeit");
                    }
                }
            }
        }, "schluessel-zeit").start();
    }

    // ---------- NFC ----------

    private void nfcEin() {
        final NfcAdapter n = nfc();
        if (n == null) return;
        nfcAn = true;
        aktivitaet.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle opts = new Bundle();
                    opts.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
                    n.enableReaderMode(aktivitaet, rueckruf,
                            NfcAdapter.FLAG_READER_NFC_A
                            | NfcAdapter.FLAG_READER_NFC_B
                            | NfcAdapter.FLAG_READER_NFC_F
                            | NfcAdapter.FLAG_READER_NFC_V
                            | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, opts);
                } catch (Exception e) {
                    synchronized (SchluesselLeser.this) {
                        // A failure to enable reader mode ends a waiting read with "lesefehler".
                        if ("wartet".equals(stand)) { stand = "fehler"; grund = "lesefehler"; }
                    }
                }
            }
        });
    }

    private void nfcAus() {
        if (!nfcAn) return;
        nfcAn = false;
        final NfcAdapter n = nfc();
        if (n == null) return;
        aktivitaet.runOnUiThread(new Runnable() {
            @Override
            public void run() { try { n.disableReaderMode(aktivitaet); } catch (Exception ignored) {} }
        });
    }

    // ---------- USB ----------

    /** Erbittet die USB-Erlaubnis und startet nach Zusage das Lesen. */
    private void erlaubnisErbitten(final UsbManager m, final UsbDevice d, final int meiner) {
        final Context ctx = aktivitaet.getApplicationContext();
        final BroadcastReceiver empfaenger = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // The receiver unregisters itself first, so it runs at most once per request.
                try { ctx.unregisterReceiver(this); } catch (Exception ignored) {}
                boolean ja = i != null && i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                // A cancelled, finished or expired read ignores the answer.
                if (!gemeint(meiner)) return;
                if (ja && m.hasPermission(d)) usbFaden(d, meiner);
                else fehlerSetzen(meiner, "keine_berechtigung");
            }
        };
        try {
            IntentFilter f = new IntentFilter(AKTION_ERLAUBNIS);
            // From API 33 on the receiver is registered as not exported. The explicit package
            // keeps the broadcast within the app.
            if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(empfaenger, f, Context.RECEIVER_NOT_EXPORTED);
            else ctx.registerReceiver(empfaenger, f);
            Intent it = new Intent(AKTION_ERLAUBNIS).setPackage(ctx.getPackageName());
            // On API 31 and later the PendingIntent must be mutable, because the system adds
            // EXTRA_PERMISSION_GRANTED to it.
            int fl = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 7212, it, fl | PendingIntent.FLAG_UPDATE_CURRENT);
            m.requestPermission(d, pi);
        } catch (Exception e) {
            try { ctx.unregisterReceiver(empfaenger); } catch (Exception ignored) {}
            fehlerSetzen(meiner, "keine_berechtigung");
        }
    }

    private void usbFaden(final UsbDevice d, final int meiner) {
        new Thread(new Runnable() {
            @Override
            public void run() { usbLesen(d, meiner); }
        }, "schluessel-usb").start();
    }

    private void usbLesen(UsbDevice d, int meiner) {
        UsbManager m = usb();
        if (m == null) { fehlerSetzen(meiner, "kein_leser"); return; }
        UsbInterface iface = null;
        UsbEndpoint out = null, ein = null;
        for (int i = 0; i < d.getInterfaceCount() && iface == null; i++) {
            UsbInterface f = d.getInterface(i);
            if (f.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID || f.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                UsbEndpoint a = null, e = null;
                for (int k = 0; k < f.getEndpointCount(); k++) {
                    UsbEndpoint ep = f.getEndpoint(k);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) a = ep; else e = ep;
                    }
                }
                if (a != null && e != null) { iface = f; out = a; ein = e; }
            }
        }
        if (iface == null) { fehlerSetzen(meiner, "kein_leser"); return; }

        UsbDeviceConnection v = null;
        try {
            v = m.openDevice(d);
            if (v == null) { fehlerSetzen(meiner, "keine_berechtigung"); return; }
            if (!v.claimInterface(iface, true)) { fehlerSetzen(meiner, "lesefehler"); return; }
            // bei „frisch" muss der Slot erst einmal leer gewesen sein, bevor gelesen wird
            boolean warWeg = !frischVerlangt();
            while (gemeint(meiner)) {
                int lage = slotLage(v, out, ein);
                if (lage < 0) { fehlerSetzen(meiner, "lesefehler"); return; }
                if (lage == 2) { warWeg = true; } // kein Chip im Slot
                else if (warWeg) {
                    byte[] id = uidLesen(v, out, ein);
                    if (id != null) { gelesen(meiner, id); return; }
                }
                try { Thread.sleep(TAKT_MS); } catch (InterruptedException e) { return; }
            }
        } catch (Exception e) {
            fehlerSetzen(meiner, "lesefehler");
        } finally {
            if (v != null) {
                try { v.releaseInterface(iface); } catch (Exception ignored) {}
                try { v.close(); } catch (Exception ignored) {}
            }
        }
    }

    private synchronized boolean frischVerlangt() {
        return frisch;
    }

    /** Slot-Status des Lesers (bmICCStatus: 0 aktiv, 1 inaktiv, 2 kein Chip) oder -1 bei Fehler. */
    private int slotLage(UsbDeviceConnection v, UsbEndpoint out, UsbEndpoint ein) {
        byte[] r = ccid(v, out, ein, PC_TO_RDR_GET_SLOT_STATUS, new byte[0], (byte) 0);
        if (r == null || r.length < 10 || (r[0] & 0xFF) != (RDR_TO_PC_SLOT_STATUS & 0xFF)) return -1;
        // Bits 0 and 1 of bStatus are bmICCStatus. Callers treat 2 as "no chip" and 0 or 1 as "a
        // chip lies on the reader".
        return r[7] & 0x03;
    }

    /** Schaltet den Chip ein und liest die UID per GET DATA; null bei Fehler. */
    private byte[] uidLesen(UsbDeviceConnection v, UsbEndpoint out, UsbEndpoint ein) {
        // The chip is powered on before every UID read. Without this GET DATA has no active card
        // to address.
        byte[] an = ccid(v, out, ein, PC_TO_RDR_ICC_POWER_ON, new byte[0], (byte) 0);
        if (an == null || an.length < 10 || (an[0] & 0xFF) != (RDR_TO_PC_DATA_BLOCK & 0xFF)) return null;
        // A failed power-on (status bits 6 and 7 non-zero) means no chip to talk to. GET DATA is
        // then not tried.
        if (((an[7] >> 6) & 0x03) != 0) return null; // Befehl fehlgeschlagen

        byte[] uid = new byte[]{(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00}; // GET DATA: UID
        byte[] r = ccid(v, out, ein, PC_TO_RDR_XFR_BLOCK, uid, (byte) 0);
        if (r == null || r.length < 12 || (r[0] & 0xFF) != (RDR_TO_PC_DATA_BLOCK & 0xFF)) return null;
        if (((r[7] >> 6) & 0x03) != 0) return null;
        // dwLength is little-endian in bytes 1 to 4, and the payload starts at byte 10. For a
        // 4-byte UID the reader sends 6 bytes (UID plus SW1 SW2), so laenge is 6, r needs at least
        // 16 bytes, and the status word sits in r[14] and r[15].
        int laenge = (r[1] & 0xFF) | ((r[2] & 0xFF) << 8) | ((r[3] & 0xFF) << 16) | ((r[4] & 0xFF) << 24);
        if (laenge < 2 || 10 + laenge > r.length) return null;
        int sw1 = r[10 + laenge - 2] & 0xFF;
        int sw2 = r[10 + laenge - 1] & 0xFF;
        if (sw1 != 0x90 || sw2 != 0x00) return null; // Statuswort nicht 90 00
        byte[] id = new byte[laenge - 2];
        System.arraycopy(r, 10, id, 0, id.length);
        return id;
    }

    /** Sequenznummer der CCID-Nachrichten. */
    private int folge = 0;
    /** Sendet eine CCID-Nachricht und wartet auf die Antwort mit gleicher Sequenz, die keine Zeitverlängerung ist. */
    private byte[] ccid(UsbDeviceConnection v, UsbEndpoint out, UsbEndpoint ein,
                         byte art, byte[] nutz, byte param0) {
        // The sequence byte wraps after 255. Only a reply carrying the same bSeq is accepted, so a
        // late answer to an earlier message is skipped.
        byte seq = (byte) (folge++ & 0xFF);
        byte[] n = new byte[10 + nutz.length];
        n[0] = art;
        n[1] = (byte) nutz.length;
        n[2] = (byte) (nutz.length >> 8);
        n[3] = (byte) (nutz.length >> 16);
        n[4] = (byte) (nutz.length >> 24);
        n[5] = 0; // bSlot
        n[6] = seq;
        n[7] = param0;
        n[8] = 0;
        n[9] = 0;
        System.arraycopy(nutz, 0, n, 10, nutz.length);
        int k = v.bulkTransfer(out, n, n.length, USB_ZEIT_MS);
        if (k != n.length) return null;
        // Room for several packets: with a 64-byte endpoint this is 256 bytes. A smaller endpoint
        // still gets at least 256.
        byte[] puffer = new byte[Math.max(ein.getMaxPacketSize(), 64) * 4];
        // At most 8 reads, each waiting up to USB_ZEIT_MS. A single exchange can therefore take
        // about 8 s before it gives up with null. A timeout (negative count) or a short packet
        // ends it at once.
        for (int versuch = 0; versuch < 8; versuch++) {
            int z = v.bulkTransfer(ein, puffer, puffer.length, USB_ZEIT_MS);
            if (z < 10) return null;
            if (puffer[6] != seq) continue;              // Antwort auf eine andere Nachricht
            // Bits 6 and 7 of bStatus are the CCID command status: 0 means processed, 1 failed, 2
            // means the reader asks for more time. For 2 the real answer follows in a later read,
            // so it is not returned.
            if (((puffer[7] >> 6) & 0x03) == 0x02) {
                continue; // Leser verlangt mehr Zeit
            }
            byte[] r = new byte[z];
            System.arraycopy(puffer, 0, r, 0, z);
            return r;
        }
        return null;
    }
}
