/*
 * The page bridge: the one object that MainActivity adds to its WebView as "merki". Each method
 * only hands on to the classes that do the work; work with views, dialogs or activities goes to
 * the UI thread. JSON answers are strings.
 */
package at.evrero.druck;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * Was die Seite des Lokals von der App verlangt.
 */
final class SeitenBruecke {

    private final MainActivity aktivitaet;

    SeitenBruecke(MainActivity aktivitaet) {
        this.aktivitaet = aktivitaet;
    }

    /* ===== Schlüsselleser ===== */

    @JavascriptInterface
    public String schluesselArt() {
        return aktivitaet.schluessel.art();
    }

    @JavascriptInterface
    public String schluesselLesen(boolean frisch) {
        return aktivitaet.schluessel.starten(frisch);
    }

    @JavascriptInterface
    public String schluesselStand() {
        return aktivitaet.schluessel.stand();
    }

    @JavascriptInterface
    public void schluesselAbbrechen() {
        aktivitaet.schluessel.abbrechen();
    }

    @JavascriptInterface
    public String schluesselWache(boolean an) {
        return aktivitaet.schluessel.wache(an);
    }

    @JavascriptInterface
    public String schluesselWacheStand() {
        return aktivitaet.schluessel.wacheStand();
    }

    @JavascriptInterface
    public String schluesselAngemeldet(String uid) {
        return aktivitaet.schluessel.angemeldet(uid);
    }

    @JavascriptInterface
    public String schluesselJetzt() {
        return aktivitaet.schluessel.jetzt();
    }

    /* ===== Töne, Stufen, Annahme ===== */

    @JavascriptInterface
    public boolean klang(String json, int laut) {
        return Lautsprecher.schlaege(aktivitaet, json, laut);
    }

    @JavascriptInterface
    public void annahme(String nummer, boolean offen) {
        PushAnmeldung.annahmeOffen(aktivitaet, nummer, offen);
    }

    @JavascriptInterface
    public void stufen(String json) {
        try {
            Stufen.cacheMerken(aktivitaet, new JSONObject(json));
        } catch (Exception unlesbar) {
            // unlesbares JSON ändert nichts
        }
    }

    @JavascriptInterface
    public void dezent(boolean an) {
        Stufen.telefonatDezentSetzen(aktivitaet, an);
    }

    @JavascriptInterface
    public void toene() {
        aktivitaet.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToeneAktivitaet.oeffnen(aktivitaet);
            }
        });
    }

    /* ===== Anrufe ===== */

    /** Ein Wählbefehl der Seite; nur Kennungen in UUID-Form. */
    @JavascriptInterface
    public boolean anrufen(String befehl) {
        if (befehl == null || !AnrufWaehlen.KENNUNG.matcher(befehl).matches()) return false;
        return AnrufWaehlen.annehmen(aktivitaet, befehl);
    }

    @JavascriptInterface
    public void anrufe(final boolean an) {
        AnrufDienst.schalten(aktivitaet, an);
        AnrufDienst.standMelden(aktivitaet);
        if (!an) return;
        aktivitaet.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                aktivitaet.anrufeEinrichten();
            }
        });
    }

    @JavascriptInterface
    public String anrufeStand() {
        return AnrufDienst.stand(aktivitaet).toString();
    }

    @JavascriptInterface
    public void anrufProbe() {
        AnrufDienst.probeErgebnisSetzen(aktivitaet, aktivitaet.getString(R.string.anrufe_probe_laeuft));
        AnrufDienst.melden(aktivitaet, null, true, new AnrufDienst.Rueckruf() {
            @Override
            public void fertig(int code, String satz) {
                String ergebnis;
                if (code == 200) {
                    ergebnis = satz.isEmpty() ? aktivitaet.getString(R.string.anrufe_probe_gut) : satz;
                } else if (code == -2) {
                    ergebnis = aktivitaet.getString(R.string.anrufe_probe_kein_netz);
                } else {
                    ergebnis = aktivitaet.getString(R.string.anrufe_probe_nein);
                }
                AnrufDienst.probeErgebnisSetzen(aktivitaet, ergebnis);
            }
        });
    }

    @JavascriptInterface
    public String anrufProbeErgebnis() {
        return AnrufDienst.probeErgebnis(aktivitaet);
    }

    /* ===== Push ===== */

    @JavascriptInterface
    public String pushStand() {
        JSONObject o = new JSONObject();
        try {
            o.put("angemeldet", PushAnmeldung.angemeldet(aktivitaet));
            o.put("angemeldetUm", PushAnmeldung.angemeldetUm(aktivitaet));
            o.put("grund", PushAnmeldung.grund(aktivitaet));
            o.put("tokenDa", PushAnmeldung.tokenDa(aktivitaet));
            o.put("benachrichtigungenErlaubt", PushAnmeldung.benachrichtigungenErlaubt(aktivitaet));
            o.put("testErgebnis", PushAnmeldung.testErgebnis(aktivitaet));
        } catch (Exception ignoriert) {
        }
        return o.toString();
    }

    @JavascriptInterface
    public void pushErneut() {
        PushAnmeldung.erneutVersuchen(aktivitaet);
    }

    @JavascriptInterface
    public void pushTest() {
        PushAnmeldung.testErgebnisSetzen(aktivitaet, aktivitaet.getString(R.string.push_test_laeuft));
        PushAnmeldung.testAnfordern(aktivitaet, new AnrufDienst.Antwort() {
            @Override
            public void da(int code, JSONObject antwort) {
                int satz = code == 200 ? R.string.push_test_gesendet
                        : code == 403 ? R.string.push_test_kein_zutritt
                        : R.string.push_test_kein_ziel;
                PushAnmeldung.testErgebnisSetzen(aktivitaet, aktivitaet.getString(satz));
            }
        });
    }

    /* ===== Drucker und Fernhilfe ===== */

    @JavascriptInterface
    public void druckerWaehlen() {
        aktivitaet.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                aktivitaet.druckerWaehlen();
            }
        });
    }

    @JavascriptInterface
    public void fernhilfeAnfragen(final boolean ohneTelefon, final int minuten) {
        aktivitaet.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                aktivitaet.fernhilfe.anfrageFragen(ohneTelefon, minuten);
            }
        });
    }

    @JavascriptInterface
    public void fernhilfe() {
        aktivitaet.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                aktivitaet.fernhilfe.fragen(null);
            }
        });
    }
}
