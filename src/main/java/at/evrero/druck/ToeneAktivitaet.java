/*
 * Builds the tone settings screen in code. It has one row per category with change and sample
 * buttons, then one block per level with tone mode buttons, a volume slider shown only when the
 * level makes a sound, a vibration checkbox and a sample button. Every change is written straight
 * into TonBibliothek or Stufen. Changes that alter the layout call bauen, which throws away and
 * rebuilds the whole view tree but keeps the scroll position. Picking a tone from the device goes
 * through the system ringtone picker, and the category is held in waehltGeraet until
 * onActivityResult.
 */
package at.evrero.druck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Die Tonwahl-Seite: die Töne je Kategorie mit Hörprobe, darunter die drei Stufen mit
 * Tonart, Lautstärke und Vibration.
 */
public class ToeneAktivitaet extends Activity {

    /**
     * Request code that identifies the ringtone picker. onActivityResult ignores any other code.
     */
    private static final int GERAET_WAHL = 71;

    /**
     * The current scroll view. It is replaced on every bauen and read just before that to keep the
     * scroll offset.
     */
    private ScrollView rolle;
    // Die Kategorie, deren Ton gerade in der System-Auswahl gewählt wird. Null, wo keine läuft.
    private String waehltGeraet = null;

    static void oeffnen(Activity aktivitaet) {
        aktivitaet.startActivity(new Intent(aktivitaet, ToeneAktivitaet.class));
    }

    @Override
    protected void onCreate(Bundle gespeichert) {
        super.onCreate(gespeichert);
        bauen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops samples when the screen leaves the foreground, so they do not keep playing in the
        // background.
        stoppen();
    }

    private void stoppen() {
        // Covers both the level and call playback in Stufen and the operator tones in
        // BetreiberTeile.
        Stufen.stoppen(this);
        BetreiberTeile.toeneStoppen(this);
    }

    private int dp(int wert) {
        return dp(this, wert);
    }

    static int dp(Context kontext, int wert) {
        // Converts dp to pixels and truncates the result, for example 24 dp at density 2.0 gives
        // 48 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, wert, kontext.getResources().getDisplayMetrics());
    }

    /**
     * Returns the added view so callers can restyle it, for example with bold text or a
     * background.
     */
    static TextView satz(LinearLayout eltern, String t, int sp, int farbe) {
        TextView v = new TextView(eltern.getContext());
        v.setText(t);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(farbe);
        v.setPadding(0, dp(v.getContext(), 8), 0, dp(v.getContext(), 4));
        eltern.addView(v);
        return v;
    }

    private void abschnitt(LinearLayout kasten, String t) {
        TextView v = satz(kasten, t, 22, Color.BLACK);
        v.setBackgroundColor(Color.parseColor("#E3EAF2"));
        v.setTypeface(null, Typeface.BOLD);
        v.setPadding(dp(10), dp(8), dp(10), dp(8));
        // The cast holds because satz adds the view to a LinearLayout, which sets LinearLayout
        // layout params.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) v.getLayoutParams();
        p.topMargin = dp(24);
        v.setLayoutParams(p);
    }

    private Button knopf(LinearLayout eltern, String t, View.OnClickListener listener, float gewicht) {
        Button b = new Button(this);
        b.setText(t);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        b.setAllCaps(false);
        b.setOnClickListener(listener);
        b.setMinHeight(dp(56));
        b.setMinimumHeight(dp(56));
        // A positive weight shares a horizontal row, with zero width and an end margin. Zero
        // weight spans the full width.
        LinearLayout.LayoutParams p = gewicht > 0
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, gewicht)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(6);
        if (gewicht > 0) p.setMarginEnd(dp(6));
        eltern.addView(b, p);
        return b;
    }

    private void bauen() {
        // The scroll offset is read before the old view is replaced. On the first build rolle is
        // still null, so it starts at the top.
        int y = rolle != null ? rolle.getScrollY() : 0;
        LinearLayout kasten = new LinearLayout(this);
        kasten.setOrientation(LinearLayout.VERTICAL);
        kasten.setBackgroundColor(Color.WHITE);
        kasten.setPadding(dp(24), dp(24), dp(24), dp(24));

        satz(kasten, getString(R.string.toene_menue_titel), 26, Color.BLACK);
        satz(kasten, getString(R.string.toene_menue_text), 16, Color.parseColor("#444444"));

        // ---- die Töne je Kategorie ----
        for (int i = 0; i < TonBibliothek.KATEGORIEN.length; i++) zeile(kasten, i);

        // ---- die Stufen mit Tonart, Lautstärke und Vibration ----
        abschnitt(kasten, getString(R.string.toene_abschnitt_stufen));
        satz(kasten, getString(R.string.toene_stufen_text), 16, Color.parseColor("#444444"));
        for (String s : Stufen.ALLE) stufeBlock(kasten, s);

        knopf(kasten, getString(R.string.toene_stopp), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stoppen();
            }
        }, 0);
        knopf(kasten, getString(R.string.wartung_zurueck), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stoppen();
                finish();
            }
        }, 0);

        rolle = new ScrollView(this);
        rolle.setBackgroundColor(Color.WHITE);
        rolle.setFillViewport(true);
        rolle.setClipToPadding(false);
        rolle.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets ins) {
                // Pads the content clear of the system bars, with 24 dp extra at the bottom.
                // Because clipping to padding is off, content can still scroll under the bars.
                v.setPadding(ins.getSystemWindowInsetLeft(), ins.getSystemWindowInsetTop(),
                        ins.getSystemWindowInsetRight(), ins.getSystemWindowInsetBottom() + dp(24));
                return ins;
            }
        });
        rolle.addView(kasten);
        setContentView(rolle);
        // Insets are requested again because a fresh view was just set as content.
        rolle.requestApplyInsets();
        // die Scrollposition nach dem Neuaufbau wiederherstellen
        // The scroll is posted because, before the first layout pass, the new content has no
        // height to scroll into.
        rolle.post(new Runnable() {
            @Override
            public void run() {
                rolle.scrollTo(0, y);
            }
        });
    }

    /** Eine Kategorie: Titel, Ändern und Hörprobe. Auf schmalen Schirmen stehen die Knöpfe
     *  untereinander, sonst nebeneinander. */
    private void zeile(LinearLayout kasten, final int k) {
        final String kat = TonBibliothek.KATEGORIEN[k];
        satz(kasten, getString(TonBibliothek.KATEGORIE_TITEL[k]) + ": " + TonBibliothek.titel(this, kat),
                18, Color.BLACK);
        // Narrow screens under 480 dp stack full-width buttons. Wider screens put both buttons
        // side by side with weight 1.
        boolean schmal = getResources().getConfiguration().screenWidthDp < 480;
        LinearLayout reihe = new LinearLayout(this);
        reihe.setOrientation(schmal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        kasten.addView(reihe);
        knopf(reihe, getString(R.string.toene_aendern), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waehlen(k);
            }
        }, schmal ? 0 : 1f);
        knopf(reihe, getString(R.string.toene_hoerprobe), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                probe(kat);
            }
        }, schmal ? 0 : 1f);
    }

    /** Auswahl aus den Tönen der Bibliothek, den Systemtönen und zuletzt dem Ton vom Gerät. */
    private void waehlen(final int k) {
        final String kat = TonBibliothek.KATEGORIEN[k];
        // One slot for each library tone, one for each system tone, plus one more for the device
        // entry.
        String[] namen = new String[TonBibliothek.NAMEN.length + TonBibliothek.SYSTEM.length + 1];
        for (int i = 0; i < TonBibliothek.NAMEN.length; i++) namen[i] = getString(TonBibliothek.TITEL[i]);
        for (int i = 0; i < TonBibliothek.SYSTEM.length; i++) namen[TonBibliothek.NAMEN.length + i] = getString(TonBibliothek.SYSTEM_TITEL[i]);
        // Eintrag für den Ton vom Gerät
        namen[TonBibliothek.WAHL_GERAET] = getString(R.string.ton_vom_geraet);
        new AlertDialog.Builder(this)
                .setTitle(TonBibliothek.KATEGORIE_TITEL[k])
                .setSingleChoiceItems(namen, TonBibliothek.wahlNr(this, kat), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        if (i == TonBibliothek.WAHL_GERAET) {
                            d.dismiss();
                            geraetAuswahl(kat);
                        } else {
                            TonBibliothek.tonSetzen(ToeneAktivitaet.this, kat, i);
                            probe(kat);
                        }
                    }
                })
                .setPositiveButton(R.string.toene_fertig, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        // Stops the sample and rebuilds, so the category row shows the newly
                        // chosen tone title.
                        stoppen();
                        bauen();
                    }
                })
                // Wegtippen zählt wie Fertig
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        stoppen();
                        bauen();
                    }
                })
                .show();
    }

    /** Die System-Tonauswahl für die Kategorie öffnen; das Ergebnis kommt in onActivityResult. */
    private void geraetAuswahl(String kat) {
        // The sample is stopped before the picker takes over the screen.
        stoppen();
        try {
            Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ton_vom_geraet));
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, TonBibliothek.uri(this, kat));
            // Set just before starting the picker so the result can be tied to the category. It is
            // cleared again if the picker cannot be started.
            waehltGeraet = kat;
            startActivityForResult(i, GERAET_WAHL);
        } catch (Exception nichtDa) {
            waehltGeraet = null;
            Toast.makeText(this, R.string.anrufton_geht_nicht, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int nr, int ergebnis, Intent daten) {
        super.onActivityResult(nr, ergebnis, daten);
        if (nr != GERAET_WAHL) return;
        // The field is cleared before use. If it was already null, the picked tone is dropped. The
        // tone is stored only for RESULT_OK with a non-null URI, but the screen is rebuilt in
        // every case.
        String kat = waehltGeraet;
        waehltGeraet = null;
        if (kat != null && ergebnis == RESULT_OK && daten != null) {
            Uri u = daten.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (u != null) TonBibliothek.geraetSetzen(this, kat, u);
        }
        bauen();
    }

    /** Hörprobe je nach Kategorie: Betreiber-Ton, Anruf, Nachricht oder Meldung. */
    private void probe(String kat) {
        stoppen();
        // Operator tones come first. When BetreiberTeile handles the category, nothing else plays.
        if (BetreiberTeile.tonProbe(this, kat)) return;
        if (kat.startsWith("anruf_")) {
            // Strips the six-character prefix "anruf_", so a category "anruf_x" plays call type
            // "x" for 4 seconds.
            AnrufTon.spielen(getApplicationContext(), kat.substring(6), AnrufTon.PROBE_MS);
        } else if (kat.startsWith("nachricht_")) {
            // Only "nachricht_alarm" samples at the alarm level. Every other message category uses
            // normal.
            Stufen.abspielen(getApplicationContext(), "nachricht_alarm".equals(kat) ? Stufen.ALARM : Stufen.NORMAL,
                    AnrufTon.PROBE_MS, true, kat);
        } else {
            Stufen.probeMeldung(getApplicationContext(), kat);
        }
    }

    private void stufeBlock(LinearLayout kasten, final String stufe) {
        satz(kasten, getString(Stufen.titel(stufe)), 20, Color.BLACK).setTypeface(null, Typeface.BOLD);
        int text = Stufen.STILL.equals(stufe) ? R.string.stufe_still_text
                : (Stufen.ALARM.equals(stufe) ? R.string.stufe_alarm_text : R.string.stufe_normal_text);
        satz(kasten, getString(text), 15, Color.parseColor("#444444"));

        // die Tonart: aus, Klingelton oder Alarm
        final String[] codes = {Stufen.TONART_AUS, Stufen.TONART_KLINGELTON, Stufen.TONART_ALARM};
        final int[] titel = {R.string.tonart_aus, R.string.tonart_klingelton, R.string.tonart_alarm};
        RadioGroup gruppe = new RadioGroup(this);
        int[] kennungen = new int[codes.length];
        String jetzt = Stufen.tonart(this, stufe);
        for (int i = 0; i < codes.length; i++) {
            RadioButton r = new RadioButton(this);
            // RadioGroup reports the checked view id, and kennungen maps that id back to its
            // index.
            kennungen[i] = View.generateViewId();
            r.setId(kennungen[i]);
            r.setText(titel[i]);
            r.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            r.setTextColor(Color.BLACK);
            r.setMinHeight(dp(48));
            gruppe.addView(r);
            // The initial check happens before the listener is attached, so building the view
            // writes nothing.
            if (codes[i].equals(jetzt)) gruppe.check(kennungen[i]);
        }
        gruppe.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int gewaehlt) {
                for (int i = 0; i < kennungen.length; i++) {
                    if (kennungen[i] != gewaehlt) continue;
                    // Saves and rebuilds only on a real change, which avoids a rebuild loop and
                    // needless writes.
                    if (!codes[i].equals(Stufen.tonart(ToeneAktivitaet.this, stufe))) {
                        Stufen.tonartSetzen(ToeneAktivitaet.this, stufe, codes[i]);
                        bauen(); // den Regler ein- oder ausblenden
                    }
                    return;
                }
            }
        });
        kasten.addView(gruppe);

        // die Lautstärke nur, wenn die Stufe tönt
        if (!Stufen.TONART_AUS.equals(jetzt)) {
            final TextView laut = satz(kasten, getString(R.string.toene_prozent, Stufen.laut(this, stufe)),
                    17, Color.parseColor("#444444"));
            final SeekBar regler = new SeekBar(this);
            // Progress v stands for (v + 1) × 10 percent. The start position uses integer
            // division, so 100 gives 9, 70 gives 6, and a stored 35 gives 2.
            regler.setMax(9);  // 10,20,...,100 %
            regler.setProgress(Stufen.laut(this, stufe) / 10 - 1);
            regler.setMinimumHeight(dp(48));
            regler.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s, int v, boolean vonHand) {
                    // Only the label follows the drag. Saving and the sample wait until the finger
                    // lifts, so a drag causes one write and one sample.
                    laut.setText(getString(R.string.toene_prozent, (v + 1) * 10));
                }
                public void onStartTrackingTouch(SeekBar s) {
                }
                public void onStopTrackingTouch(SeekBar s) {
                    Stufen.lautSetzen(ToeneAktivitaet.this, stufe, (s.getProgress() + 1) * 10);
                    // As a sample, this skips the in-call check and plays at the newly saved
                    // volume for 4 seconds.
                    Stufen.abspielen(ToeneAktivitaet.this.getApplicationContext(),
                            stufe, AnrufTon.PROBE_MS, true); // direkt hören
                }
            });
            kasten.addView(regler);
        }

        // Vibration pro Stufe
        CheckBox vib = new CheckBox(this);
        vib.setText(R.string.anrufton_vibration);
        vib.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        vib.setTextColor(Color.BLACK);
        vib.setMinHeight(dp(48));
        vib.setChecked(Stufen.vibration(this, stufe));
        vib.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean an) {
                // Saved immediately. The layout does not depend on vibration, so no rebuild is
                // needed.
                Stufen.vibrationSetzen(ToeneAktivitaet.this, stufe, an);
            }
        });
        kasten.addView(vib);

        knopf(kasten, getString(R.string.toene_probe), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the level's current mode, volume and vibration as a 4-second sample
                // without a category.
                Stufen.abspielen(ToeneAktivitaet.this.getApplicationContext(),
                        stufe, AnrufTon.PROBE_MS, true);
            }
        }, 0);
    }
}
