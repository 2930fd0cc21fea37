package at.evrero.druck;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fernhilfe: die Server-Seite sieht Bilder der WebView und schickt Eingaben
 * (Gesten, Text, Tasten) zurück. Eine Sitzung beginnt entweder nach
 * ausdrücklicher Erlaubnis im Dialog oder aus einer bestätigten
 * Bereitschaft, die per Hintergrundtakt nach einer Sitzung fragt.
 * Dazu kommen Fern-Wartungsbefehle und der Geräte-Stand.
 */
final class Fernhilfe {

    private final MainActivity aktivitaet;

    /** Aktuelle aktive Sitzung; {@code null} = keine Sitzung. */
    private String sitzung = null;
    /** Takt der nächsten Bilderbitte in Millisekunden. */
    private long takt = 500;
    /** Zielbreite der WebView-Wiedergabe in Pixeln. */
    private int breite = 720;
    /** JPEG-Güte der Bilder in Prozent. */
    private int guete = 50;
    /** Zeitpunkt ({@link SystemClock#elapsedRealtime()}), ab dem spätestens Schluss ist. */
    private long endetUm = 0;
    /** Ob gerade auf Antwort zur letzten Bilderbitte gewartet wird. */
    private boolean unterwegs = false;
    /** Prüfsumme des zuletzt gesendeten Bildes (Bildeinsparung bei Stillstand). */
    private int letzterAbdruck = 0;
    /** Zeitpunkt, ab dem die nächste Eingabe ausgeführt werden darf (Eingabeschlange). */
    private long naechsteGeste = 0;

    /** Dialog der laufenden oder gerade angebotenen Freigabe. */
    private AlertDialog dialog;
    /** Hinweisband über der Oberfläche. */
    private LinearLayout band;
    private TextView bandText;
    /** Handler des Hauptthreads für Sitzungs- und Bereitschaftstakt. */
    private final Handler uhr = new Handler(Looper.getMainLooper());

    /* ===== Bereitschaft ===== */

    /** Hintergrundtakt für die Nachfrage nach einer Sitzung (3 s). */
    private static final long BEREIT_TAKT_MS = 3000L;

    /** Ob gerade eine bestätigte Bereitschaft läuft (Band sichtbar). */
    private boolean bereit = false;
    /** {@link SystemClock#elapsedRealtime()}-Zeitpunkt, ab dem spätestens Schluss ist. */
    private long bereitBis = 0;
    /** Bereitschaftskennung, die beim nächsten Nachfragen bestätigt wird. */
    private String bestaetigeKennung = null;
    /** Wie lange ein „Ja“ auf „Hilfe anfragen“ als frisch gilt. */
    private static final long ANFRAGE_JA_GILT_MS = 120000L;
    /** Zeitpunkt des letzten frischen „Ja“ auf „Hilfe anfragen“ (0 = keines). */
    private long anfrageJaUm = 0;
    /** Bereitschaftsdauer des letzten frischen „Ja“ in Minuten. */
    private int anfrageJaMinuten = 0;
    /** Steigt, wenn die App verlassen wird; eine ältere offene Nachfrage wirkt dann nicht mehr. */
    private int nachfrageLauf = 0;
    /** Ein Takt der Bereitschaft: nach einer Sitzung fragen, Band nachziehen. */
    private final Runnable nachfragen = new Runnable() {
        @Override
        public void run() {
            if (!bereit || sitzung != null) return;
            if (SystemClock.elapsedRealtime() >= bereitBis) {
                bereitEnde();
                return;
            }
            JSONObject daten = new JSONObject();
            // The kennung is captured before the request. Only that value is cleared on a
            // confirming answer, so a kennung set in the meantime by a new bereitAnnehmen stays.
            final String kennung = bestaetigeKennung;
            final int lauf = nachfrageLauf;
            try {
                if (kennung != null) {
                    // Die noch unbestätigte Bereitschaft mitschicken
                    daten.put("bestaetigt", true);
                    daten.put("bereitschaft", kennung);
                }
            } catch (Exception e) { /* Daten sind hartcodiert */ }
            AnrufDienst.senden(aktivitaet, "/fernhilfe/bereit", daten, false,
                    new AnrufDienst.Antwort() {
                @Override
                public void da(int code, JSONObject antwort) {
                    // State can change while the request is open, so the guard at the top of the
                    // tick is checked again on the answer. An answer to a request from before
                    // appVerlassen is dropped, so no tick is posted while paused and appZurueck
                    // starts the only chain.
                    if (lauf != nachfrageLauf || !bereit || sitzung != null) return;
                    if (code == 403 || code == 404 || code == 410) {
                        bereitEnde(); // widerrufen oder abgelaufen
                        return;
                    }
                    if (code == 200 && antwort != null) {
                        String zustand = antwort.optString("zustand", "");
                        if ("aktiv".equals(zustand)
                                && !antwort.optString("sitzung", "").isEmpty()) {
                            // Sitzung steht: Bereitschaft erledigt
                            bereit = false;
                            // The tick is removed before starting so that no further request
                            // follows once a session is running.
                            uhr.removeCallbacks(nachfragen);
                            starten(antwort);
                            return;
                        }
                        if ("bereit".equals(zustand)) {
                            // A “bereit” answer that the server does not mark as confirmed ends
                            // the local Bereitschaft.
                            if (!antwort.optBoolean("bestaetigt", false)) {
                                bereitEnde();
                                return;
                            }
                            if (kennung != null && kennung.equals(bestaetigeKennung)) {
                                bestaetigeKennung = null; // bestätigt
                            }
                            // The remaining time is clamped to 0–1800 s. With 0, the next tick
                            // reaches the time check at its top and ends.
                            long rest = Math.max(0, Math.min(1800,
                                    antwort.optLong("rest_s", 0)));
                            bereitBis = SystemClock.elapsedRealtime() + rest * 1000;
                            bandZeigen();
                            uhr.postDelayed(nachfragen, BEREIT_TAKT_MS);
                            return;
                        }
                        bereitEnde(); // unbekannter Zustand
                        return;
                    }
                    // Andere Antworten (z. B. Netzfehler): im nächsten Takt erneut
                    uhr.postDelayed(nachfragen, BEREIT_TAKT_MS);
                }
            });
        }
    };

    /** Ein Takt der Sitzung: Bild aufnehmen und senden, Rückmeldung verarbeiten. */
    private final Runnable schritt = new Runnable() {
        @Override
        public void run() {
            if (sitzung == null) return;
            if (SystemClock.elapsedRealtime() >= endetUm) {
                // Zeitdeckel erreicht
                beenden("zeit");
                return;
            }
            bandZeigen();
            // Only one image request may be in flight at a time. While one is pending, this tick
            // just reschedules itself after takt ms and sends nothing.
            if (unterwegs) {
                uhr.postDelayed(this, takt);
                return;
            }
            unterwegs = true;
            final long start = SystemClock.elapsedRealtime();
            final WebView w = aktivitaet.fernAnsicht();
            if (w == null || w.getWidth() < 2 || w.getHeight() < 2) {
                // Even without a usable view an empty image is sent. This keeps the answer cycle
                // going, so inputs, rest_s and the next tick still arrive.
                senden(null, 0, 0, start);
                return;
            }
            // Auf die Zielbreite verkleinern, nie vergrößern
            final float massstab = Math.min(1f, breite / (float) w.getWidth());
            // Math.max(1, …) keeps both bitmap sides at least 1 px.
            final int bw = Math.max(1, Math.round(w.getWidth() * massstab));
            final int bh = Math.max(1, Math.round(w.getHeight() * massstab));
            final Bitmap bild;
            try {
                // Throwable also covers OutOfMemoryError from a large bitmap.
                bild = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            } catch (Throwable e) {
                senden(null, 0, 0, start); // Speicher knapp — dieser Takt fällt aus
                return;
            }
            // Bevorzugt: Pixel direkt aus dem Fenster lesen
            int[] lage = new int[2];
            w.getLocationInWindow(lage);
            // PixelCopy takes a rectangle in window coordinates, so the view's position in the
            // window is added. The result is scaled into the smaller bitmap.
            Rect quelle = new Rect(lage[0], lage[1],
                    lage[0] + w.getWidth(), lage[1] + w.getHeight());
            try {
                PixelCopy.request(aktivitaet.getWindow(), quelle, bild,
                        new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override
                    public void onPixelCopyFinished(int ergebnis) {
                        if (ergebnis != PixelCopy.SUCCESS) {
                            zeichnen(w, bild, bw); // Rückfall: WebView-Inhalt selbst
                        }
                        verpacken(bild, bw, bh, start);
                    }
                }, uhr);
                // When PixelCopy.request was accepted, only its callback calls verpacken. Falling
                // through here as well would pack and recycle the same bitmap twice.
                return;
            } catch (Exception e) {
                // This runs when the request throws synchronously; the bitmap is then drawn by
                // hand right away.
                zeichnen(w, bild, bw); // sofortiger Rückfall
            }
            verpacken(bild, bw, bh, start);
        }
    };

    Fernhilfe(MainActivity aktivitaet) {
        this.aktivitaet = aktivitaet;
    }

    /** Ob gerade eine Sitzung steht. */
    boolean aktiv() {
        return sitzung != null;
    }

    /**
     * Das Hinweisband über der Oberfläche bauen; zunächst ausgeblendet.
     * Sein Knopf beendet die Sitzung oder bricht die Bereitschaft ab.
     */
    View bandBauen() {
        band = new LinearLayout(aktivitaet);
        band.setOrientation(LinearLayout.HORIZONTAL);
        band.setGravity(Gravity.CENTER_VERTICAL);
        band.setBackgroundColor(Color.parseColor("#B71C1C"));
        int polster = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8, aktivitaet.getResources().getDisplayMetrics());
        band.setPadding(polster * 2, polster, polster, polster);
        band.setVisibility(View.GONE);
        bandText = new TextView(aktivitaet);
        bandText.setTextColor(Color.WHITE);
        bandText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        band.addView(bandText, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button aus = new Button(aktivitaet);
        aus.setText(R.string.fernhilfe_beenden);
        aus.setAllCaps(false);
        aus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mit Sitzung: Sitzung beenden; sonst die Bereitschaft abbrechen
                if (sitzung != null) beenden("geraet");
                else bereitAbbrechen();
            }
        });
        band.addView(aus, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return band;
    }

    /** Band an Zustand und Restzeit anpassen (Bereitschaft vs. Sitzung). */
    private void bandZeigen() {
        if (band == null) return;
        if (sitzung == null && bereit) {
            // Minutes are rounded down and then shown +1, so the band never shows 0. Example: 90 s
            // left shows 2 and 30 s left shows 1.
            long rest = Math.max(0, (bereitBis - SystemClock.elapsedRealtime()) / 60000L);
            band.setBackgroundColor(Color.parseColor("#E65100"));
            bandText.setText(aktivitaet.getString(R.string.fernhilfe_bereit_band, (int) rest + 1));
            band.setVisibility(View.VISIBLE);
            return;
        }
        if (sitzung == null) {
            band.setVisibility(View.GONE);
            return;
        }
        long rest = Math.max(0, (endetUm - SystemClock.elapsedRealtime()) / 60000L);
        band.setBackgroundColor(Color.parseColor("#B71C1C"));
        bandText.setText(aktivitaet.getString(R.string.fernhilfe_band, (int) rest + 1));
        band.setVisibility(View.VISIBLE);
    }

    /**
     * Beim Server nach einer offenen Bereitschaft fragen. Nach einem frischen
     * eigenen „Ja“ wird sie gleich angenommen, sonst erst nachgefragt.
     */
    void bereitHalten() {
        // Without an ansichtBasis, neither a request nor a dialog happens.
        if (AnrufDienst.ansichtBasis(aktivitaet) == null) return;
        if (aktiv() || bereit) return;
        // Einen offenen Dialog nicht verdecken
        if (dialog != null && dialog.isShowing()) return;
        AnrufDienst.senden(aktivitaet, "/fernhilfe/bereit", new JSONObject(),
                false, new AnrufDienst.Antwort() {
            @Override
            public void da(int code, JSONObject antwort) {
                if (code != 200 || antwort == null) return;
                if (!"bereit".equals(antwort.optString("zustand", ""))) return;
                String kennung = antwort.optString("bereitschaft", "");
                long rest = Math.max(0, Math.min(1800, antwort.optLong("rest_s", 0)));
                // An offer without a kennung, or with no time left, is ignored without a dialog.
                if (kennung.isEmpty() || rest <= 0) return;
                // Frisch ist ein „Ja“ nur kurz nach dem Tippen und nur, wenn
                // die Restzeit höchstens der zugesagten Dauer plus einer
                // Minute Puffer entspricht.
                long seit = SystemClock.elapsedRealtime() - anfrageJaUm;
                // Example: “Ja” with 10 minutes was tapped 45 s before this offer. rest_s 600 (≤
                // 660) is accepted without a dialog; rest_s 700 gets the dialog. A “Ja” given with
                // 0 minutes never counts as fresh.
                boolean frischesJa = anfrageJaUm > 0 && seit >= 0
                        && seit < ANFRAGE_JA_GILT_MS
                        && anfrageJaMinuten > 0
                        && rest <= anfrageJaMinuten * 60L + 60L;
                // One “Ja” is used up by the first offer that follows, whether or not it counted
                // as fresh.
                anfrageJaUm = 0;
                if (frischesJa) bereitAnnehmen(kennung, rest);
                else bereitFragen(kennung, rest);
            }
        });
    }

    /**
     * Die Seite fragt „Hilfe anfragen?“: Ja und Nein werden über
     * {@code __mkFernhilfeJa} bzw. {@code __mkFernhilfeNein} an die Seite
     * zurückgemeldet.
     */
    void anfrageFragen(boolean ohneTelefon, int minuten) {
        if (aktiv()) {
            // Schon freigegeben: keine zweite Sitzung
            Toast.makeText(aktivitaet, R.string.fernhilfe_laeuft, Toast.LENGTH_SHORT).show();
            seiteRufen("__mkFernhilfeNein");
            return;
        }
        // dismiss() does not call the OnCancelListener, so a dialog replaced here sends no “Nein”
        // to the page.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // The duration is clamped to 0–30 minutes. 0 shows no duration hint and, through
        // frischesJa, always leads to a follow-up question.
        int min = Math.max(0, Math.min(30, minuten));
        StringBuilder text = new StringBuilder(aktivitaet.getString(R.string.fernhilfe_anfragen_frage));
        // Eine laufende Bereitschaft braucht keinen Hinweis auf die Dauer
        if (min > 0 && !bereit) {
            text.append("\n\n").append(aktivitaet.getString(R.string.fernhilfe_anfragen_bereit, min));
        }
        if (ohneTelefon) {
            text.append("\n\n").append(aktivitaet.getString(R.string.fernhilfe_anfragen_ohne_telefon));
        }
        dialog = new AlertDialog.Builder(aktivitaet)
                .setTitle(R.string.fernhilfe_anfragen_titel)
                .setMessage(text.toString())
                .setPositiveButton(R.string.fernhilfe_anfragen_ja, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        // Eigenes Ja merken: die folgende Bereitschaft wird ohne Rückfrage angenommen
                        anfrageJaUm = SystemClock.elapsedRealtime();
                        anfrageJaMinuten = min;
                        seiteRufen("__mkFernhilfeJa");
                    }
                })
                .setNegativeButton(R.string.fernhilfe_anfragen_abbrechen, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        anfrageJaUm = 0;
                        seiteRufen("__mkFernhilfeNein");
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        anfrageJaUm = 0;
                        seiteRufen("__mkFernhilfeNein");
                    }
                })
                .create();
        dialog.show();
    }

    /** Einen der beiden erlaubten Rückrufe der Seite auslösen. */
    private void seiteRufen(String wort) {
        // Only these two fixed names are ever put into the script; any other word returns without
        // effect.
        if (!"__mkFernhilfeJa".equals(wort) && !"__mkFernhilfeNein".equals(wort)) return;
        WebView w = aktivitaet.fernAnsicht();
        if (w == null) return;
        // The callback runs only if the page has defined it as a function; otherwise the script
        // does nothing.
        w.evaluateJavascript("(function(){var f=window." + wort + ";"
                + "if(typeof f==='function'){f();}})();", null);
    }

    /** Nachfragen, ob die angebotene Bereitschaft angenommen wird. */
    private void bereitFragen(final String kennung, final long restS) {
        if (aktiv() || bereit) return;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // Minutes are rounded up and are at least 1. Example: 61 s shows 2 minutes and 30 s shows
        // 1.
        int minuten = (int) Math.max(1, (restS + 59) / 60);
        dialog = new AlertDialog.Builder(aktivitaet)
                .setTitle(R.string.fernhilfe_bereit_titel)
                .setMessage(aktivitaet.getString(R.string.fernhilfe_bereit_frage, minuten))
                .setPositiveButton(R.string.fernhilfe_bereit_ja, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        bereitAnnehmen(kennung, restS);
                    }
                })
                .setNegativeButton(R.string.fernhilfe_nicht, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        bereitNein();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        bereitNein();
                    }
                })
                .create();
        dialog.show();
    }

    /** Bereitschaft annehmen: Band zeigen, Hintergrundtakt starten. */
    private void bereitAnnehmen(String kennung, long restS) {
        // Prevents a second Bereitschaft while one is running or a session is active.
        if (aktiv() || bereit) return;
        bereit = true;
        bestaetigeKennung = kennung;
        bereitBis = SystemClock.elapsedRealtime() + restS * 1000;
        bandZeigen();
        uhr.removeCallbacks(nachfragen);
        // The first tick runs at once and sends the kennung as confirmation. Clearing it first
        // keeps only one tick pending.
        uhr.post(nachfragen);
    }

    /** Die angebotene Bereitschaft ablehnen. */
    private void bereitNein() {
        JSONObject daten = new JSONObject();
        try {
            daten.put("grund", "geraet");
        } catch (Exception e) { /* Daten sind hartcodiert */ }
        AnrufDienst.senden(aktivitaet, "/fernhilfe/beenden", daten, true, null);
    }

    /** Bereitschaft lokal beenden. */
    private void bereitEnde() {
        bereit = false;
        bestaetigeKennung = null;
        uhr.removeCallbacks(nachfragen);
        bandZeigen();
    }

    /** Laufende Bereitschaft am Gerät abbrechen und dem Server melden. */
    private void bereitAbbrechen() {
        if (!bereit) return;
        bereitEnde();
        JSONObject daten = new JSONObject();
        try {
            daten.put("grund", "geraet");
        } catch (Exception e) { /* Daten sind hartcodiert */ }
        AnrufDienst.senden(aktivitaet, "/fernhilfe/beenden", daten, true, null);
        Toast.makeText(aktivitaet, R.string.fernhilfe_beendet, Toast.LENGTH_SHORT).show();
    }

    /**
     * Um Erlaubnis für eine Sitzung fragen; {@code anfrage} ist die Kennung
     * einer Bitte von außen oder {@code null}.
     */
    void fragen(final String anfrage) {
        if (AnrufDienst.ansichtBasis(aktivitaet) == null) {
            Toast.makeText(aktivitaet, R.string.fernhilfe_nicht_verbunden, Toast.LENGTH_LONG).show();
            return;
        }
        if (aktiv()) {
            Toast.makeText(aktivitaet, R.string.fernhilfe_laeuft, Toast.LENGTH_SHORT).show();
            return;
        }
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // Die Meldung ist nun erledigt
        NotificationManager nm = (NotificationManager)
                aktivitaet.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same id as in meldungZeigen, so the notification for this request disappears when the
        // dialog opens.
        if (nm != null) nm.cancel(MELDUNG_NR);
        dialog = new AlertDialog.Builder(aktivitaet)
                .setTitle(anfrage != null ? R.string.fernhilfe_anfrage_titel
                        : R.string.fernhilfe_titel)
                .setMessage(R.string.fernhilfe_hinweis)
                .setPositiveButton(R.string.fernhilfe_erlauben, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        erlauben(anfrage);
                    }
                })
                .setNegativeButton(R.string.fernhilfe_nicht, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        ablehnen(anfrage);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Dismissing the dialog counts as refusing and calls ablehnen.
                        ablehnen(anfrage); // Wegtippen zählt als Nein
                    }
                })
                .create();
        dialog.show();
    }

    /** Die Bitte ausdrücklich ablehnen. */
    private void ablehnen(String anfrage) {
        // A dialog opened without a kennung has no request on the server side, so “Nein” sends
        // nothing.
        if (anfrage == null) return; // ohne Kennung gibt es nichts abzulehnen
        JSONObject daten = new JSONObject();
        try {
            daten.put("anfrage", anfrage);
        } catch (Exception e) { /* Daten sind hartcodiert */ }
        AnrufDienst.senden(aktivitaet, "/fernhilfe/ablehnen", daten, false, null);
    }

    /** Die Sitzung erlauben und bei Erfolg starten. */
    private void erlauben(String anfrage) {
        JSONObject daten = new JSONObject();
        try {
            if (anfrage != null) daten.put("anfrage", anfrage);
        } catch (Exception e) { /* Daten sind hartcodiert */ }
        AnrufDienst.senden(aktivitaet, "/fernhilfe/erlauben", daten, true,
                new AnrufDienst.Antwort() {
            @Override
            public void da(int code, JSONObject antwort) {
                // Without a non-empty sitzung in a 200 answer, no session starts.
                if (code == 200 && antwort != null
                        && !antwort.optString("sitzung", "").isEmpty()) {
                    starten(antwort);
                } else {
                    // 409 = abgelaufen
                    Toast.makeText(aktivitaet, code == 409
                                    ? R.string.fernhilfe_abgelaufen : R.string.fernhilfe_fehler,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /** Sitzung beginnen: Werte übernehmen, Takt starten. */
    private void starten(JSONObject antwort) {
        sitzung = antwort.optString("sitzung");
        // Server values are clamped: takt 250–2000 ms, breite 240–1080 px, guete 20–85 %. rest_s
        // is clamped to 0–1800 s and defaults to 1800 when missing. With rest 0 the first tick
        // ends the session with "zeit".
        takt = Math.max(250, Math.min(2000, antwort.optLong("takt_ms", 500)));
        breite = Math.max(240, Math.min(1080, antwort.optInt("breite", 720)));
        guete = Math.max(20, Math.min(85, antwort.optInt("guete", 50)));
        long rest = Math.max(0, Math.min(1800, antwort.optLong("rest_s", 1800)));
        endetUm = SystemClock.elapsedRealtime() + rest * 1000;
        // Reset so that the first image of a new session is compared against no earlier hash.
        letzterAbdruck = 0;
        unterwegs = false;
        aktivitaet.fernZurAnsicht();
        bandZeigen();
        // Restarting removes a pending tick first, so two tick chains never run in parallel.
        uhr.removeCallbacks(schritt);
        uhr.post(schritt);
    }

    /** Sitzung lokal beenden und dem Server mit Grund melden. */
    void beenden(String grund) {
        if (sitzung == null) return;
        JSONObject daten = new JSONObject();
        try {
            daten.put("sitzung", sitzung);
            daten.put("grund", grund);
        } catch (Exception e) { /* Daten sind hartcodiert */ }
        // The request data is built before aufhoeren clears sitzung; swapping the order would send
        // no session.
        aufhoeren();
        AnrufDienst.senden(aktivitaet, "/fernhilfe/beenden", daten, true, null);
        Toast.makeText(aktivitaet, R.string.fernhilfe_beendet, Toast.LENGTH_SHORT).show();
    }

    /**
     * Die App wird verlassen: offenen Dialog schließen, Sitzung beenden,
     * Bereitschaftstakt anhalten.
     */
    void appVerlassen() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // A running Bereitschaft is not ended here, only its tick is paused. appZurueck resumes
        // it.
        if (aktiv()) beenden("app_wechsel");
        uhr.removeCallbacks(nachfragen); // Wiederaufnahme in appZurueck
        nachfrageLauf++;
    }

    /**
     * Die App ist wieder vorne: die Bereitschaft fragt gleich nach
     * (statt bis zu {@link #BEREIT_TAKT_MS} zu warten).
     */
    void appZurueck() {
        // Only a Bereitschaft without a session resumes. A session has already been ended in
        // appVerlassen.
        if (bereit && sitzung == null) {
            uhr.removeCallbacks(nachfragen);
            uhr.post(nachfragen);
        }
    }

    private void aufhoeren() {
        sitzung = null;
        unterwegs = false;
        uhr.removeCallbacks(schritt);
        bandZeigen();
    }

    /** Die sichtbare Seite in die Wiedergabefläche zeichnen. */
    private static void zeichnen(WebView w, Bitmap bild, int bw) {
        try {
            Canvas leinwand = new Canvas(bild);
            // The scale matches the one in schritt, bw / view width. The canvas is shifted back by
            // the scroll offset so that the visible part of the page lands at the bitmap's origin.
            float massstab = bw / (float) w.getWidth();
            leinwand.scale(massstab, massstab);
            leinwand.translate(-w.getScrollX(), -w.getScrollY());
            w.draw(leinwand);
        } catch (Exception e) {
            // Das Bild bleibt dann leer — der nächste Takt versucht es erneut
        }
    }

    /** Bild im Hintergrund als JPEG verpacken und auf Stillstand prüfen. */
    private void verpacken(final Bitmap bild, final int bw, final int bh, final long start) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] jpeg = null;
                try {
                    ByteArrayOutputStream aus = new ByteArrayOutputStream();
                    bild.compress(Bitmap.CompressFormat.JPEG, guete, aus);
                    jpeg = aus.toByteArray();
                } catch (Exception e) {
                    // bleibt null → es wird ein leeres Bild gesendet
                } finally {
                    // The bitmap is recycled in every case, also when compressing fails. It must
                    // not be touched after verpacken has been called.
                    bild.recycle();
                }
                final byte[] fertig = jpeg;
                // The result goes back to the main handler. Session fields are read and written
                // only there; the worker thread touches only the bitmap and the byte array.
                uhr.post(new Runnable() {
                    @Override
                    public void run() {
                        // The session may have ended while compressing, so only the in-flight flag
                        // is cleared and nothing is sent.
                        if (sitzung == null) {
                            unterwegs = false;
                            return;
                        }
                        // A null JPEG, or one with the same Arrays.hashCode as the last image
                        // sent, goes out as an empty bild. letzterAbdruck is updated only when an
                        // image is actually sent.
                        int abdruck = fertig == null ? 0 : Arrays.hashCode(fertig);
                        boolean gleich = fertig == null || abdruck == letzterAbdruck;
                        if (!gleich) letzterAbdruck = abdruck;
                        senden(gleich ? null : fertig, bw, bh, start);
                    }
                });
            }
        }).start();
    }

    /** Ein Bild an die Server-Seite schicken und ihre Rückmeldung verarbeiten. */
    private void senden(byte[] jpeg, final int bw, final int bh, final long start) {
        final String fuer = sitzung;
        if (fuer == null) {
            unterwegs = false;
            return;
        }
        JSONObject daten = new JSONObject();
        try {
            daten.put("sitzung", fuer);
            daten.put("bild", jpeg == null ? "" : Base64.encodeToString(jpeg, Base64.NO_WRAP));
            daten.put("breite", bw);
            daten.put("hoehe", bh);
            daten.put("seite", aktivitaet.fernSeite());
        } catch (Exception e) { /* Daten sind hartcodiert */ }
        AnrufDienst.senden(aktivitaet, "/fernhilfe/bild", daten, false,
                new AnrufDienst.Antwort() {
            @Override
            public void da(int code, JSONObject antwort) {
                // unterwegs is cleared before the session check, so a late answer for a finished
                // or older session cannot leave the flag set.
                unterwegs = false;
                // fuer holds the session this image was sent for. An answer arriving after a stop
                // or a new start is ignored here.
                if (sitzung == null || !sitzung.equals(fuer)) return;
                if (code == 403 || code == 404 || code == 410
                        || (antwort != null && !antwort.optBoolean("weiter", true))) {
                    // Sitzung serverseitig beendet
                    aufhoeren();
                    Toast.makeText(aktivitaet, R.string.fernhilfe_beendet, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (code == 200 && antwort != null) {
                    long rest = antwort.optLong("rest_s", -1);
                    if (rest >= 0) {
                        // rest_s can only bring the end time forward, never push it back. Example:
                        // endetUm is 10 min away and rest_s is 120, so the session now ends in 2
                        // min. With rest_s 900 nothing changes.
                        endetUm = Math.min(endetUm,
                                SystemClock.elapsedRealtime() + rest * 1000);
                    }
                    JSONArray eingaben = antwort.optJSONArray("eingaben");
                    if (eingaben != null) {
                        for (int i = 0; i < eingaben.length(); i++) {
                            ausfuehren(eingaben.optJSONObject(i));
                        }
                    }
                }
                // Die bereits verstrichene Zeit vom Takt abziehen; bei -2 länger warten
                long warten = code == -2 ? 2000
                        : Math.max(0, takt - (SystemClock.elapsedRealtime() - start));
                // Clearing any pending tick before posting keeps exactly one schritt scheduled.
                uhr.removeCallbacks(schritt);
                uhr.postDelayed(schritt, warten);
            }
        });
    }

    /**
     * Eine Eingabe der Server-Seite auf der WebView ausführen: Gesten als
     * Touch-Ereignisse, Text als Einfügen ins fokussierte Feld, Tasten als
     * Tastenereignisse. Eingaben werden nacheinander eingeplant.
     */
    private void ausfuehren(JSONObject eingabe) {
        if (eingabe == null) return;
        if (sitzung == null) return;
        final WebView w = aktivitaet.fernAnsicht();
        if (w == null || w.getWidth() < 2) return;
        String art = eingabe.optString("art", "");
        // A missing coordinate is read as -1 and clamped to 0, the left or top edge. Values above
        // 1 become the right or bottom edge.
        float x = (float) (anteil(eingabe.optDouble("x", -1)) * w.getWidth());
        float y = (float) (anteil(eingabe.optDouble("y", -1)) * w.getHeight());
        long jetzt = SystemClock.uptimeMillis();
        // Inputs are queued on the uptimeMillis clock. Each one starts no earlier than the end of
        // the previous one, so several inputs from one answer never overlap.
        long beginn = Math.max(jetzt, naechsteGeste);
        if ("tippen".equals(art) || "lang".equals(art)) {
            long dauer = "lang".equals(art) ? 700 : 60;
            geste(w, beginn, dauer, x, y, x, y, 1);
            // A tap takes 60 ms and a long press 700 ms, plus 40 ms of gap. A swipe takes 300 + 40
            // ms, and text and keys take 20 ms each. Example: two taps at uptime 1000 start at
            // 1000 and 1100.
            naechsteGeste = beginn + dauer + 40;
        } else if ("wischen".equals(art)) {
            float x2 = (float) (anteil(eingabe.optDouble("x2", -1)) * w.getWidth());
            float y2 = (float) (anteil(eingabe.optDouble("y2", -1)) * w.getHeight());
            geste(w, beginn, 300, x, y, x2, y2, 10);
            naechsteGeste = beginn + 340;
        } else if ("text".equals(art)) {
            final String text = eingabe.optString("text", "");
            // Empty text, or text longer than 200 characters, is dropped whole and not shortened.
            if (text.isEmpty() || text.length() > 200) return;
            // Text per JSONObject.quote als Zeichenkette einbetten; zuerst
            // execCommand('insertText'), sonst direkt in den Feldwert einfügen
            // und ein input-Ereignis auslösen.
            final String js = "(function(t){var e=document.activeElement;"
                    + "if(!e)return;"
                    + "if(document.execCommand&&document.execCommand('insertText',false,t))return;"
                    + "if('value' in e){var v=e.value||'',s=e.selectionStart,n=e.selectionEnd;"
                    + "if(s==null){s=v.length;n=v.length;}"
                    + "e.value=v.slice(0,s)+t+v.slice(n);"
                    + "e.dispatchEvent(new Event('input',{bubbles:true}));}})("
                    + JSONObject.quote(text) + ");";
            uhr.postAtTime(new Runnable() {
                @Override
                public void run() {
                    // Inputs already queued do nothing once the session has ended before their
                    // time.
                    if (sitzung == null) return;
                    w.evaluateJavascript(js, null);
                }
            }, beginn);
            naechsteGeste = beginn + 20;
        } else if ("taste".equals(art)) {
            final int code = taste(eingabe.optString("taste", ""));
            if (code == 0) return;
            uhr.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (sitzung == null) return;
                    // The WebView takes focus first so that the key events reach it.
                    w.requestFocus();
                    w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                }
            }, beginn);
            naechsteGeste = beginn + 20;
        }
        // Unbekannte Arten bleiben ohne Wirkung
    }

    /** Bildschirmanteil zwischen 0 und 1 (NaN → 0). */
    private static double anteil(double v) {
        // NaN would survive Math.max and Math.min as NaN, so it is mapped to 0 first.
        if (Double.isNaN(v)) return 0;
        return Math.max(0, Math.min(1, v));
    }

    /** Erlaubte Tasten; unbekannte ergeben 0. */
    private static int taste(String name) {
        // Only these seven names map to a key; everything else gives 0, and ausfuehren then drops
        // the input.
        switch (name) {
            case "hoch": return KeyEvent.KEYCODE_DPAD_UP;
            case "runter": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "links": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "rechts": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "tab": return KeyEvent.KEYCODE_TAB;
            case "enter": return KeyEvent.KEYCODE_ENTER;
            case "loeschen": return KeyEvent.KEYCODE_DEL;
            default: return 0;
        }
    }

    /**
     * Einen Streichzug als Touch-Ereignisse einspeisen: Niederdrücken,
     * Bewegung in {@code schritte} Schritten, Loslassen. Das Loslassen
     * wird auch nach dem Beenden noch gesendet.
     */
    private void geste(final WebView w, long beginn, final long dauer,
                       final float x1, final float y1, final float x2, final float y2,
                       final int schritte) {
        for (int i = 0; i <= schritte + 1; i++) {
            final int n = i;
            // Step n runs at beginn + n·dauer/schritte. For a swipe (dauer 300, schritte 10) the
            // moves fall every 30 ms and the release comes at beginn + 300. For a tap (schritte 1)
            // the single move and the release both come at beginn + dauer.
            long um = beginn + Math.min(n, schritte) * dauer / Math.max(1, schritte);
            uhr.postAtTime(new Runnable() {
                @Override
                public void run() {
                    // The release (n == schritte + 1) is still dispatched after the session ends,
                    // so the WebView never keeps a pointer pressed. Down and move steps are
                    // dropped once the session is gone.
                    if (sitzung == null && n != schritte + 1) return; // Beenden mitten drin
                    float f = Math.min(1f, n / (float) Math.max(1, schritte));
                    int aktion = n == 0 ? MotionEvent.ACTION_DOWN
                            : n == schritte + 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                    float x = n == 0 ? x1 : x1 + (x2 - x1) * f;
                    float y = n == 0 ? y1 : y1 + (y2 - y1) * f;
                    if (n == schritte + 1) {
                        x = x2;
                        y = y2;
                    }
                    // All events share beginn as their down time, so the WebView reads them as one
                    // gesture. beginn is on the uptimeMillis clock, the same clock postAtTime
                    // uses.
                    MotionEvent ereignis = MotionEvent.obtain(beginn, SystemClock.uptimeMillis(),
                            aktion, x, y, 0);
                    ereignis.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                    w.dispatchTouchEvent(ereignis);
                    ereignis.recycle();
                }
            }, n == schritte + 1 ? beginn + dauer : um);
        }
    }

    /* ===== Eingangsstelle von außen (Tippen auf die Meldung) ===== */

    private static final int MELDUNG_NR = 4900;
    private static final String KANAL = "fernhilfe";

    /** Intent-Schlüssel: Fernhilfe-Kennung aus der Meldung. */
    static final String EXTRA_ANFRAGE = "merki_fernhilfe";

    /**
     * Eine Bitte um Hilfe ist eingegangen: ist eine Ansicht vorne, gleich
     * fragen, sonst eine Systemmeldung zeigen, die per Tipp die App öffnet.
     */
    static void anfrageEmpfangen(final Context kontext, final String kennung) {
        // Only exactly 32 lowercase hex digits are accepted; anything else is ignored without a
        // message. The rest runs on the main thread because it opens dialogs or notifications.
        if (kennung == null || !kennung.matches("^[0-9a-f]{32}$")) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MainActivity vorne = MainActivity.vorne();
                if (vorne != null) {
                    vorne.fernhilfeFragen(kennung);
                    return;
                }
                meldungZeigen(kontext, kennung);
            }
        });
    }

    /** Die Systemmeldung mit dem Tipp-Ziel anzeigen; die Kennung liegt im Intent. */
    private static void meldungZeigen(Context kontext, String kennung) {
        try {
            NotificationManager nm = (NotificationManager) kontext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Creating an existing channel again does not create a second one.
            NotificationChannel kanal = new NotificationChannel(KANAL,
                    kontext.getString(R.string.fernhilfe_kanal),
                    NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(kanal);
            Intent i = new Intent(kontext, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra(EXTRA_ANFRAGE, kennung);
            // Request code and FLAG_UPDATE_CURRENT stay the same, so a later request replaces the
            // kennung in the pending intent. A tap always opens the newest request.
            PendingIntent tipp = PendingIntent.getActivity(kontext, MELDUNG_NR, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification m = new Notification.Builder(kontext, KANAL)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(kontext.getString(R.string.fernhilfe_anfrage_titel))
                    .setContentText(kontext.getString(R.string.fernhilfe_push_text))
                    .setContentIntent(tipp)
                    .setAutoCancel(true)
                    .setTimeoutAfter(120000) // nach 2 Min. ausblenden
                    .build();
            nm.notify(MELDUNG_NR, m);
        } catch (Exception e) {
            // Ohne Meldung bleibt die Bitte unbemerkt
        }
    }

    /* ===== Fern-Wartung: Befehl holen, ausführen und melden ===== */

    /**
     * Ein Fern-Wartungsbefehl wurde angekündigt: ihn abholen, ausführen
     * und das Ergebnis samt Geräte-Stand zurückmelden.
     */
    static void befehlEmpfangen(final Context kontext, final String kennung) {
        // Same kennung format as anfrageEmpfangen; any other value does not reach the server at
        // all.
        if (kennung == null || !kennung.matches("^[0-9a-f]{32}$")) return;
        JSONObject daten = new JSONObject();
        try {
            daten.put("kennung", kennung);
        } catch (Exception e) { /* Daten sind hartcodiert */ }
        AnrufDienst.senden(kontext, "/fernhilfe/befehl/abholen", daten, true,
                new AnrufDienst.Antwort() {
            @Override
            public void da(int code, JSONObject antwort) {
                if (code != 200 || antwort == null) return;
                String befehl = antwort.optString("befehl", "");
                // An empty or unknown command gives false. The result is still reported together
                // with the current device state.
                boolean ok = befehlAusfuehren(kontext, befehl);
                JSONObject ergebnisDaten = new JSONObject();
                try {
                    ergebnisDaten.put("kennung", kennung);
                    ergebnisDaten.put("ok", ok);
                    ergebnisDaten.put("stand", stand(kontext));
                } catch (Exception e) { /* Daten sind hartcodiert */ }
                AnrufDienst.senden(kontext, "/fernhilfe/befehl/ergebnis",
                        ergebnisDaten, true, null);
            }
        });
    }

    /** Einen Wartungsbefehl ausführen. Ergebnis: gelungen oder nicht. */
    private static boolean befehlAusfuehren(Context kontext, String befehl) {
        // All commands except testton and stand need a live activity; without one they report
        // false.
        MainActivity lebt = MainActivity.lebt();
        switch (befehl) {
            case "neuladen":
                return lebt != null && lebt.fernNeuLaden();
            case "cache":
                return lebt != null && lebt.fernCacheLeeren();
            case "testdruck":
                return lebt != null && lebt.fernTestdruck();
            case "update":
                return lebt != null && lebt.fernUpdate();
            case "testton": { // einmal den Bestellton abspielen
                try {
                    return Lautsprecher.einmal(kontext,
                            TonBibliothek.uri(kontext, "bestellung"),
                            AudioAttributes.USAGE_NOTIFICATION, 1.0f);
                } catch (Exception e) { return false; }
            }
            case "stand": // nur den Stand melden, nichts tun
                return true;
            default: // unbekannt — ohne Wirkung
                return false;
        }
    }

    /**
     * Der Geräte-Stand: Fassung, Netzart, Akku, Bluetooth, gewählter
     * Drucker, die letzten gemerkten Fehler und die aktuelle Seite.
     */
    static JSONObject stand(Context kontext) {
        JSONObject status = new JSONObject();
        try {
            status.put("fassung", kontext.getPackageManager()
                    .getPackageInfo(kontext.getPackageName(), 0).versionName);
        } catch (Exception e) { /* ohne Angabe bleibt die Fassung leer */ }
        try {
            ConnectivityManager cm = (ConnectivityManager) kontext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities cap = cm == null ? null
                    : cm.getNetworkCapabilities(cm.getActiveNetwork());
            String art = cap == null ? "kein"
                    : cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wlan"
                    : cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "mobil"
                    : cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "lan"
                    : "anderes";
            status.put("netz", art);
        } catch (Exception e) { /* ohne Angabe bleibt die Netzart unbekannt */ }
        try {
            Intent batterie = kontext.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batterie != null) {
                int stufe = batterie.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int skala = batterie.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (stufe >= 0 && skala > 0) {
                    // Example: stufe 45 and skala 50 give 90 %. With missing values akku is left
                    // out, but laedt is still set.
                    status.put("akku", Math.round(stufe * 100f / skala));
                }
                int zustand = batterie.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Both charging and full count as on power.
                status.put("laedt", zustand == BatteryManager.BATTERY_STATUS_CHARGING
                        || zustand == BatteryManager.BATTERY_STATUS_FULL);
            }
        } catch (Exception e) { /* ohne Angabe bleibt der Akku-Stand offen */ }
        try {
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            status.put("bluetooth", bt != null && bt.isEnabled());
        } catch (Exception e) { /* ohne Angabe bleibt Bluetooth offen */ }
        try {
            SharedPreferences p = kontext.getSharedPreferences("druck", Context.MODE_PRIVATE);
            String mac = p.getString("drucker_mac", "");
            // Von der Adresse geht nur mit, ob eine gewählt ist
            status.put("drucker", mac != null && !mac.isEmpty() ? "gewaehlt" : "keiner");
            status.put("drucker_name", p.getString("drucker_name", ""));
        } catch (Exception e) { /* ohne Angabe bleibt der Drucker offen */ }
        try {
            JSONArray fehlerListe = new JSONArray();
            // Same lock as fehlerMerken, so the list is never read while it is being changed.
            synchronized (FEHLER) {
                for (String x : FEHLER) fehlerListe.put(x);
            }
            status.put("fehler", fehlerListe);
        } catch (Exception e) { /* ohne Angabe bleibt die Liste leer */ }
        try {
            MainActivity m = MainActivity.lebt();
            status.put("seite", m == null ? "" : m.fernSeite());
        } catch (Exception e) { /* bleibt ohne Seite */ }
        return status;
    }

    /* ===== Gemerkte Fehler für den Stand ===== */

    /**
     * Die neuesten geräteseitigen Fehlermeldungen, neueste zuerst,
     * höchstens fünf; nur im Speicher. {@link #stand} gibt sie weiter.
     */
    private static final ArrayDeque<String> FEHLER = new ArrayDeque<>();

    /**
     * Eine Fehlermeldung mit Zeitstempel merken, gekürzt auf 90 Zeichen.
     */
    static void fehlerMerken(String satz) {
        if (satz == null || satz.isEmpty()) return;
        synchronized (FEHLER) {
            String zeit = new SimpleDateFormat("dd.MM. HH:mm", Locale.ROOT)
                    .format(new Date());
            // Newest first. Beyond five entries the oldest one is dropped at the end.
            FEHLER.addFirst(zeit + " " + (satz.length() > 90 ? satz.substring(0, 90) : satz));
            while (FEHLER.size() > 5) FEHLER.removeLast();
        }
    }
}
