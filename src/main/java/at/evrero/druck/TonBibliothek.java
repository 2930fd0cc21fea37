/*
 * Stores one sound choice per notification category in the private SharedPreferences file "druck"
 * under "tonbib_" plus the category, and turns that choice into a Uri, a display title or a picker
 * index. A choice is one of three kinds: a bundled raw sound name from NAMEN, a system default
 * name from SYSTEM, or "geraet:" followed by a Uri string. wahl is the single read path, and every
 * other lookup starts from its validated result. stummGrund and rueckfall let callers detect a
 * silenced device and play the bundled alarm bell instead, logging the event through vermerken.
 */
package at.evrero.druck;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

/** Die Ton-Bibliothek: NUR gebundene Toene, NICHTS wird auf dem Geraet durchsucht.
     Eine Wahl ist ein Name: ein eigener Ton ton_tropfen ... ton_notfall, ein
    Systemton sys_alarm/sys_klingelton/sys_benachrichtigung oder ein Beipass
    "geraet:"+Uri (nur die freie Uri, niemals die Welt durchsuchen). */
final class TonBibliothek {
    private TonBibliothek() {}

    /** Ersatz-Kategorie, wenn eine unbekannte Kategorie verlangt wird. */
    static final String RUECKFALL = "bestellung";

    /** Namen der mitgelieferten Toene; NUR diese werden uri-aufgeloest, aus R.raw. */
    static final String[] NAMEN = {
        "ton_tropfen", "ton_glocke", "ton_hinweis", "ton_kuckuck", "ton_dreiklang",
        "ton_doppelglocke", "ton_marimba", "ton_gong", "ton_kasse", "ton_fahrradklingel",
        "ton_puls", "ton_wechsel", "ton_klopfen", "ton_hupe", "ton_hupe_drei", "ton_motor",
        "ton_sirene", "ton_alarmglocke", "ton_notfall"};
    /**
     * Parallel to NAMEN and TITEL: the index tonNr finds for a name is used directly into RES and
     * TITEL, so all three must keep the same order and length.
     */
    static final int[] RES = {
        R.raw.ton_tropfen, R.raw.ton_glocke, R.raw.ton_hinweis, R.raw.ton_kuckuck,
        R.raw.ton_dreiklang, R.raw.ton_doppelglocke, R.raw.ton_marimba, R.raw.ton_gong,
        R.raw.ton_kasse, R.raw.ton_fahrradklingel, R.raw.ton_puls, R.raw.ton_wechsel,
        R.raw.ton_klopfen, R.raw.ton_hupe, R.raw.ton_hupe_drei, R.raw.ton_motor,
        R.raw.ton_sirene, R.raw.ton_alarmglocke, R.raw.ton_notfall};
    /** gleichlange Titelliste. */
    static final int[] TITEL = {
        R.string.ton_tropfen, R.string.ton_glocke, R.string.ton_hinweis,
        R.string.ton_kuckuck, R.string.ton_dreiklang, R.string.ton_doppelglocke,
        R.string.ton_marimba, R.string.ton_gong, R.string.ton_kasse,
        R.string.ton_fahrradklingel, R.string.ton_puls, R.string.ton_wechsel,
        R.string.ton_klopfen, R.string.ton_hupe, R.string.ton_hupe_drei,
        R.string.ton_motor, R.string.ton_sirene, R.string.ton_alarmglocke,
        R.string.ton_notfall};

    /** Systemtoene (ohne Suche, direkte Default-Uris). */
    static final String[] SYSTEM = {"sys_alarm", "sys_klingelton", "sys_benachrichtigung"};
    /**
     * Parallel to SYSTEM and SYSTEM_TITEL, selected by the index systemNr returns.
     */
    static final int[] SYSTEM_TYP = {
        RingtoneManager.TYPE_ALARM,
        RingtoneManager.TYPE_RINGTONE,
        RingtoneManager.TYPE_NOTIFICATION};
    static final int[] SYSTEM_TITEL = {
        R.string.ton_sys_alarm, R.string.ton_sys_klingelton, R.string.ton_sys_benachrichtigung};

    /** Notruf-Ton (Alarmglocke). */
    static final String NOTTON = "ton_alarmglocke";
    /** Waehlnummer fuer einen Ton vom Geraet. */
    static final int WAHL_GERAET = 22;

    /**
     * gueltig accepts this prefix only when at least one character follows it, so "geraet:" alone
     * is rejected.
     */
    static final String GERAET = "geraet:";
    /**
     * Preference key prefix; for example, category "lieferung" is stored under "tonbib_lieferung".
     */
    private static final String WERT = "tonbib_";

    /** Kategorien des Betriebs mit Titeln und Vorgabetoenen. */
    static final String[] BETRIEB_KATEGORIEN = {"bestellung", "unbeantwortet_1", "unbeantwortet_2",
        "unbeantwortet_3", "lieferung", "zustellalarm", "abholbereit", "stoerung", "durchsage"};
    /**
     * BETRIEB_TITEL and BETRIEB_VORGABE are read by the same index as BETRIEB_KATEGORIEN, so the
     * three arrays must stay aligned.
     */
    static final int[] BETRIEB_TITEL = {R.string.tonkat_bestellung, R.string.tonkat_unbeantwortet_1,
        R.string.tonkat_unbeantwortet_2, R.string.tonkat_unbeantwortet_3, R.string.tonkat_lieferung,
        R.string.tonkat_zustellalarm, R.string.tonkat_abholbereit, R.string.tonkat_stoerung,
        R.string.tonkat_durchsage};
    /**
     * wahl returns these defaults without checking them, so each must be a name found in NAMEN or
     * SYSTEM.
     */
    static final String[] BETRIEB_VORGABE = {"sys_alarm", "ton_alarmglocke", "ton_sirene", "ton_notfall",
        "ton_hupe", "ton_hupe_drei", "ton_gong", "ton_puls", "ton_doppelglocke"};

    /**
     * Static fields are initialised in textual order, so the BETRIEB_ arrays must be declared
     * above these lines; the BetreiberTeile entries come first, so operation categories get the
     * higher indexes.
     */
    static final String[] KATEGORIEN = verbinden(BetreiberTeile.TON_KATEGORIEN, BETRIEB_KATEGORIEN);
    static final String[] VORGABE = verbinden(BetreiberTeile.TON_VORGABE, BETRIEB_VORGABE);
    static final int[] KATEGORIE_TITEL = verbinden(BetreiberTeile.TON_KATEGORIE_TITEL, BETRIEB_TITEL);

    /** Kategorie fuer die unbeantwortete Stufe (auf 1..3 begrenzt). */
    static String unbeantwortet(String stufe) {
        // Null, blank or unparsable input stays 1. The result is clamped to 1..3: "7" gives
        // "unbeantwortet_3", "0" and "-2" give "unbeantwortet_1".
        int n = 1;
        try {
            n = Integer.parseInt(stufe == null ? "1" : stufe.trim());
        } catch (Exception ignore) {}
        return "unbeantwortet_" + Math.max(1, Math.min(3, n));
    }

    /** Meldungsart einer Kategorie; alle Stufen von unbeantwortet zaehlen als eine. */
    static String meldungsart(String kategorie) {
        // "unbeantwortet_2" becomes "unbeantwortet"; any other value, including null, is returned
        // unchanged.
        return kategorie != null && kategorie.startsWith("unbeantwortet_") ? "unbeantwortet" : kategorie;
    }

    /**
     * Builds a new array holding the front elements followed by the back elements; neither input
     * is modified.
     */
    private static String[] verbinden(String[] vorne, String[] hinten) {
        String[] r = new String[vorne.length + hinten.length];
        System.arraycopy(vorne, 0, r, 0, vorne.length);
        System.arraycopy(hinten, 0, r, vorne.length, hinten.length);
        return r;
    }

    private static int[] verbinden(int[] vorne, int[] hinten) {
        int[] r = new int[vorne.length + hinten.length];
        System.arraycopy(vorne, 0, r, 0, vorne.length);
        System.arraycopy(hinten, 0, r, vorne.length, hinten.length);
        return r;
    }

    private static SharedPreferences werte(Context c) {
        return c.getSharedPreferences("druck", Context.MODE_PRIVATE);
    }

    /**
     * Linear search of the combined list; null or an unknown name gives -1, which callers treat as
     * an unknown category.
     */
    static int kategorieNr(String kategorie) {
        if (kategorie == null) return -1;
        for (int i = 0; i < KATEGORIEN.length; i++)
            if (KATEGORIEN[i].equals(kategorie)) return i;
        return -1;
    }

    /** Gehoert die Kategorie zum Betrieb? */
    static boolean betrieb(String kategorie) {
        // k.equals is called on the constant, so a null category simply yields false.
        for (String k : BETRIEB_KATEGORIEN) if (k.equals(kategorie)) return true;
        return false;
    }

    static int tonNr(String name) {
        for (int i = 0; i < NAMEN.length; i++) if (NAMEN[i].equals(name)) return i;
        return -1;
    }

    private static int systemNr(String wert) {
        for (int i = 0; i < SYSTEM.length; i++) if (SYSTEM[i].equals(wert)) return i;
        return -1;
    }

    /**
     * Accepts bundled names, system names and non-empty "geraet:" values; null and anything else
     * fail.
     */
    private static boolean gueltig(String wert) {
        return wert != null && (tonNr(wert) >= 0 || systemNr(wert) >= 0
            || (wert.startsWith(GERAET) && wert.length() > GERAET.length()));
    }

    /** Der gewahlte Ton je Kategorie; unbekanntes faellt auf den Vorgabewert. */
    static String wahl(Context c, String kategorie) {
        int k = kategorieNr(kategorie);
        // Any unknown category, including null, is read and written back as "bestellung" instead.
        if (k < 0) { kategorie = RUECKFALL; k = kategorieNr(RUECKFALL); }
        String v = werte(c).getString(WERT + kategorie, VORGABE[k]);
        // A stored value that no longer validates is not repaired in storage; the default is
        // returned on every read.
        return gueltig(v) ? v : VORGABE[k];
    }

    /** Waehlnummer fuer den Kasten: zuerst eigene Toene, dann Systemtoene, sonst WAHL_GERAET. */
    static int wahlNr(Context c, String kategorie) {
        // Index scheme: 0..18 are the 19 bundled sounds, 19..21 the three system sounds, and 22
        // stands for any device Uri.
        String v = wahl(c, kategorie);
        int i = tonNr(v);
        if (i >= 0) return i;
        i = systemNr(v);
        if (i >= 0) return NAMEN.length + i;
        return WAHL_GERAET;
    }

    /** Eigener Ton oder Systemton -> sein Name (sonst bleibt unveraendert). */
    static void tonSetzen(Context c, String kategorie, int nummer) {
        // Unknown categories, negative numbers and numbers from 22 upward leave the stored choice
        // unchanged, so a device Uri can only be stored through geraetSetzen.
        if (kategorieNr(kategorie) < 0 || nummer < 0) return;
        if (nummer < NAMEN.length) {
            werte(c).edit()
                .putString(WERT + kategorie, NAMEN[nummer]).apply();
        } else if (nummer - NAMEN.length < SYSTEM.length) {
            werte(c).edit()
                .putString(WERT + kategorie, SYSTEM[nummer - NAMEN.length]).apply();
        }
    }

    /** Einen Beipass speichern (geraet:+freie Uri) -- NIE etwas durchsuchen. */
    static void geraetSetzen(Context c, String kategorie, Uri wahl) {
        // The Uri is stored as its string form after the prefix and is read back by uri.
        if (kategorieNr(kategorie) < 0 || wahl == null) return;
        werte(c).edit()
            .putString(WERT + kategorie, GERAET + wahl.toString()).apply();
    }

    private static Uri bibUri(Context c, int nummer) {
        // Addresses the raw resource by its numeric id inside this app's package.
        return Uri.parse("android.resource://" + c.getPackageName() + "/" + RES[nummer]);
    }

    /** Uri des gewaehlten Tons; ohne brauchbare Uri die Alarmglocke. */
    static Uri uri(Context c, String kategorie) {
        String v = wahl(c, kategorie);
        int i = tonNr(v);
        if (i >= 0) return bibUri(c, i);
        i = systemNr(v);
        Uri u = null;
        // getDefaultUri can return null when no default is set; the final return then falls back
        // to the alarm bell.
        if (i >= 0) u = RingtoneManager.getDefaultUri(SYSTEM_TYP[i]);
        else { try { u = Uri.parse(v.substring(GERAET.length())); } catch (Exception ignore) {} }
        // Both a missing system default and an unparsable device Uri end in the bundled alarm
        // bell.
        return u != null ? u : bibUri(c, tonNr(NOTTON));
    }

    /** Wie nennen wir den aktuellen Wert -- eigener Titel, Systemtitel oder Beipass. */
    static String titel(Context c, String kategorie) {
        String v = wahl(c, kategorie);
        int i = tonNr(v);
        if (i >= 0) return c.getString(TITEL[i]);
        i = systemNr(v);
        if (i >= 0) return c.getString(SYSTEM_TITEL[i]);
        // Device choices get their title from the Ringtone behind the resolved Uri; if it is
        // missing or throws, the formatted title gets an empty name.
        String name = "";
        try {
            Ringtone r = RingtoneManager.getRingtone(c, uri(c, kategorie));
            if (r != null) name = r.getTitle(c);
        } catch (Exception ignore) {}
        return c.getString(R.string.ton_vom_geraet_name, name);
    }

    /** Warum der Ton schweigen wird, oder null. */
    static String stummGrund(Context c, int strom) {
        try {
            AudioManager a = (AudioManager)
                c.getSystemService(Context.AUDIO_SERVICE);
            if (a != null) {
                int modus = a.getRingerMode();
                // The ringer mode is checked before the stream volume, so a silent phone reports
                // "Handy lautlos" even when the volume is also 0.
                if (modus == AudioManager.RINGER_MODE_SILENT) return "Handy lautlos";
                if (modus == AudioManager.RINGER_MODE_VIBRATE) return "Handy auf Vibration";
                if (a.getStreamVolume(strom) <= 0) return "Lautstaerke 0";
            }
            NotificationManager n = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Any interruption filter above INTERRUPTION_FILTER_ALL (priority, alarms or none)
            // counts as Do Not Disturb; the unknown filter, 0, does not.
            if (n != null && n.getCurrentInterruptionFilter()
                    > NotificationManager.INTERRUPTION_FILTER_ALL)
                return "Nicht stoeren an";
        } catch (Exception ignore) {}
        // Also returned when a system service call throws, so null does not prove the sound will
        // be heard.
        return null;
    }

    /** Vermerkt den stummen Ton und spielt ersatzweise die Alarmglocke. */
    static boolean rueckfall(Context c, String wo, String grund, long hinweisLaenge) {
        // The application context is used for both the Uri and playback, so the caller's context
        // is not held.
        Context k = c.getApplicationContext();
        vermerken(wo, grund);
        // Plays the alarm bell at the highest level from AnrufTon for at least 1000 ms; for
        // example, a hint length of 300 is raised to 1000. The return value is whatever spielenUri
        // reports.
        return AnrufTon.spielenUri(k, "neu", notUri(k), AnrufTon.hoechsteStufe(k), true,
            Math.max(1000L, hinweisLaenge));
    }

    /** Notruf-Uri.*/
    static Uri notUri(Context c) { return bibUri(c.getApplicationContext(), tonNr(NOTTON)); }

    /** Schreibt den Ausfall ins Log und merkt ihn bei Fernhilfe vor. */
    static void vermerken(String wo, String grund) {
        // For example, wo "bestellung" and grund "Lautstaerke 0" give "Ton bestellung stumm
        // (Lautstaerke 0) - Rueckfall Alarmglocke".
        String s = "Ton " + wo + " stumm (" + grund + ") - Rueckfall Alarmglocke";
        // Logging failures are swallowed so the message still reaches Fernhilfe.fehlerMerken.
        try { Log.w("merki-ton", s); } catch (Exception ignore) {}
        Fernhilfe.fehlerMerken(s);
    }
}
