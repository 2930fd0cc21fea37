/*
 * Calls the app's static helpers directly to check the small rules that the jobs depend on, each
 * with its edge cases. These are chip UID formatting, the view basis derived from the stored
 * address, the cache of levels per kind, tone-choice fallbacks and the acceptance window for order
 * numbers.
 */
package at.evrero.druck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on, each with its edge cases. */
public class RegelnTest extends Grund {

    @Test
    public void chipUidsGeltenNurInDenDreiLaengenUndNichtAlsNullen() {
        // Each byte becomes two upper-case hex digits and zero bytes stay as "00". Only 4, 7 and
        // 10 bytes are accepted, which gives 8, 14 and 20 digits.
        assertEquals("04A100FF", SchluesselLeser.hexVon(new byte[]{4, (byte) 0xA1, 0, (byte) 0xFF}));
        assertEquals("01020304050607", SchluesselLeser.hexVon(new byte[]{1, 2, 3, 4, 5, 6, 7}));
        assertEquals(20, SchluesselLeser.hexVon(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}).length());
        // Five bytes is not an accepted length, four zero bytes give null, and null input gives
        // null rather than an exception.
        assertNull(SchluesselLeser.hexVon(new byte[]{1, 2, 3, 4, 5}));
        assertNull(SchluesselLeser.hexVon(new byte[4]));
        assertNull(SchluesselLeser.hexVon(null));
    }

    @Test
    public void dieAnsichtsBasisEndetAnDerKennung() {
        // The stored address has a path and a query after the view's ID, yet the basis ends at the
        // ID. With /x/ in place of /b/ there is no basis.
        PushAnmeldung.einstellungen(app).edit()
                .putString("adresse", server.adresse("b") + "/kasse?tisch=4").commit();
        assertEquals(server.adresse("b"), AnrufDienst.ansichtBasis(app));
        PushAnmeldung.einstellungen(app).edit()
                .putString("adresse", server.adresse("b").replace("/b/", "/x/")).commit();
        assertNull(AnrufDienst.ansichtBasis(app));
    }

    @Test
    public void dieStufenJeArtUeberspringenUnbekanntesUndBleibenBeiFehlern() throws Exception {
        // The value "laut" is not kept as a level, so lieferung falls back to the default it is
        // asked with, alarm.
        Stufen.cacheMerken(app, new JSONObject("{\"arten\":[{\"schluessel\":\"bestellung\",\"stufe\":\"still\"},"
                + "{\"schluessel\":\"lieferung\",\"stufe\":\"laut\"}]}"));
        assertEquals("still", Stufen.ausCache(app, "bestellung", "alarm"));
        assertEquals("alarm", Stufen.ausCache(app, "lieferung", "alarm"));
        // A list with a non-object entry, and then an object with no list, both leave the earlier
        // cache in place, so bestellung stays still.
        Stufen.cacheMerken(app, new JSONObject("{\"arten\":[{\"schluessel\":\"bestellung\",\"stufe\":\"alarm\"},7]}"));
        assertEquals("still", Stufen.ausCache(app, "bestellung", "alarm"));
        Stufen.cacheMerken(app, new JSONObject("{}"));
        assertEquals("still", Stufen.ausCache(app, "bestellung", "alarm"));
    }

    @Test
    public void tonWahlFaelltAufDieVorgabeUndUnbeantwortetBleibtInDenDreiStufen() {
        // A stored tone that no longer exists and a device choice with an empty URI both fall back
        // to the category's default, ton_hupe. An unknown category gets sys_alarm.
        PushAnmeldung.einstellungen(app).edit().putString("tonbib_lieferung", "ton_weg").commit();
        assertEquals("ton_hupe", TonBibliothek.wahl(app, "lieferung"));
        PushAnmeldung.einstellungen(app).edit().putString("tonbib_lieferung", "geraet:").commit();
        assertEquals("ton_hupe", TonBibliothek.wahl(app, "lieferung"));
        assertEquals("sys_alarm", TonBibliothek.wahl(app, "gibt_es_nicht"));
        // The unanswered tone keeps its level between 1 and 3. Zero and non-numbers give 1, and "
        // 7 " is trimmed and capped at 3.
        assertEquals("unbeantwortet_1", TonBibliothek.unbeantwortet("0"));
        assertEquals("unbeantwortet_1", TonBibliothek.unbeantwortet("zwei"));
        assertEquals("unbeantwortet_3", TonBibliothek.unbeantwortet(" 7 "));
    }

    @Test
    public void dasAnnahmeFensterZaehltNurZiffernUndSchliesstNurDieOffeneNummer() {
        // Only the digits count, so opening "Nr. 0815" makes "0815" and "#0815" match. Closing
        // 0816 leaves the window open, closing with null shuts it, and a number without digits
        // never matches an empty one.
        PushAnmeldung.annahmeOffen(app, "Nr. 0815", true);
        assertTrue(PushAnmeldung.imAnnahmeFenster("0815"));
        PushAnmeldung.annahmeOffen(app, "0816", false);
        assertTrue(PushAnmeldung.imAnnahmeFenster("#0815"));
        PushAnmeldung.annahmeOffen(app, null, false);
        assertFalse(PushAnmeldung.imAnnahmeFenster("0815"));
        PushAnmeldung.annahmeOffen(app, "ohne", true);
        assertFalse(PushAnmeldung.imAnnahmeFenster(""));
    }
}
