package at.evrero.druck;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * Kunden-Variante ohne Betreiber-Teile.
 */
final class BetreiberTeile {
    private BetreiberTeile() {}

    /** Kunde hat keine Betreiber-Teile. */
    static final boolean DA = false;

    /** Keine Tonkategorien in der Kunden-Variante. */
    static final String[] TON_KATEGORIEN = new String[0];
    /**
     * Both arrays are empty to match TON_KATEGORIEN, so index-based loops over the three arrays do
     * nothing.
     */
    static final int[] TON_KATEGORIE_TITEL = new int[0];
    static final String[] TON_VORGABE = new String[0];

    /** Kein Startpunkt auf dem Kundentablet. */
    static void prozessStart(Context c) {
    }

    /**
     * Erkennt die Betreiber-Push-Typen, die in der Kunden-Variante ohne
     * Wirkung bleiben.
     */
    static boolean pushEmpfangen(Context c, Map<String, String> d) {
        // Returns true for the known operator types, so they count as received but have no effect.
        // An unknown or missing "art" gives false.
        String art = d.get("art");
        return "stoerungsalarm".equals(art)
                || "stoerungsalarm_ende".equals(art)
                || "anruf_neu".equals(art)
                || "anruf_kunde".equals(art)
                || "anruf_ende".equals(art)
            || "nachricht_still".equals(art)
            || "nachricht_normal".equals(art)
            || "nachricht_alarm".equals(art)
            || "mailbox".equals(art)
            || "postfach_neu".equals(art);
    }

    /** Kunde hat keine Toene, also nichts zu probieren. */
    static boolean tonProbe(Context c, String kategorie) {
        // Always false, because nothing was played.
        return false;
    }

    static void toeneStoppen(Context c) {
    }

    /** Kunde hat keine Stoerungseinstellungen. */
    static void stoerungEinstellungenOeffnen(Activity a) {
    }

    /** Kunde hat keine Anruf-Kanaele. */
    static void anrufKanaeleStummAnlegen(Context c) {
    }
}
