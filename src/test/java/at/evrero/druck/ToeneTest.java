/*
 * Runs ToeneAktivitaet in Robolectric and checks the tone settings it writes. These are the
 * category lines with their current tone names, choosing a library tone or a device tone from the
 * list dialog, and the tone mode and volume of each level. Results are read back through
 * TonBibliothek and Stufen, so the tests rely on the screen and those helpers sharing the same
 * stored preferences.
 */
package at.evrero.druck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tone screen: tones per category, and mode, volume and vibration per level. */
public class ToeneTest extends Grund {

    private ToeneAktivitaet schirm;

    private View wurzel() {
        return schirm.getWindow().getDecorView();
    }

    /**
     * There must be one change button for each entry of KATEGORIEN, in display order. The first
     * belongs to the order category, which the later checks on bestellung rely on.
     */
    private void aendernBeiErsterKategorie() {
        List<Button> aendern = new ArrayList<>();
        for (Button b : alle(wurzel(), Button.class)) {
            if (b.getText().toString().equals(app.getString(R.string.toene_aendern))) aendern.add(b);
        }
        assertEquals(TonBibliothek.KATEGORIEN.length, aendern.size());
        aendern.get(0).performClick();
    }

    @Test
    public void dieKategorienStehenMitIhrenToenen() {
        schirm = Robolectric.buildActivity(ToeneAktivitaet.class).setup().get();
        // With nothing stored, each line shows its default tone: orders use the device alarm, and
        // the third unanswered reminder uses the emergency tone.
        for (String zeile : new String[]{"Bestellung: Wecker des Geräts",
                "Unbeantwortet, 1. Erinnerung: Alarmglocke", "Unbeantwortet, 3. Erinnerung: Notfall",
                "Lieferung: Hupe", "Abholbereit: Gong", "Störung: Puls", "Durchsage: Doppelglocke"}) {
            assertNotNull(zeile, text(wurzel(), zeile));
        }
    }

    @Test
    public void einAndererTonWirdGemerktUndGezeigt() {
        schirm = Robolectric.buildActivity(ToeneAktivitaet.class).setup().get();
        aendernBeiErsterKategorie();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 0 of the list is the Tropfen tone, confirmed with the positive button. The line's
        // new text may only appear after the looper runs, hence the wait.
        dialog.clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                .performClick();
        assertEquals("ton_tropfen", TonBibliothek.wahl(app, "bestellung"));
        warten(() -> text(wurzel(), "Bestellung: Tropfen") != null);
    }

    @Test
    public void tonartUndLautstaerkeDerStufeWerdenGemerkt() {
        schirm = Robolectric.buildActivity(ToeneAktivitaet.class).setup().get();
        List<RadioButton> alarm = new ArrayList<>();
        for (RadioButton r : alle(wurzel(), RadioButton.class)) {
            if (r.getText().toString().equals(app.getString(R.string.tonart_alarm))) alarm.add(r);
        }
        // The second alarm-mode button belongs to the normal level.
        alarm.get(1).performClick();
        assertEquals(Stufen.TONART_ALARM, Stufen.tonart(app, Stufen.NORMAL));

        // still is off and has no slider, so the first one belongs to normal
        SeekBar regler = alle(wurzel(), SeekBar.class).get(0);
        // setProgress does not fire onStopTrackingTouch, so the test calls the listener itself.
        // Progress 6 is then stored and shown as 70 %.
        regler.setProgress(6);
        shadowOf(regler).getOnSeekBarChangeListener().onStopTrackingTouch(regler);
        assertEquals(70, Stufen.laut(app, Stufen.NORMAL));
        assertNotNull(text(wurzel(), "Lautstärke: 70 %"));
    }

    @Test
    public void einTonVomGeraetWirdAlsGeraetGemerkt() {
        schirm = Robolectric.buildActivity(ToeneAktivitaet.class).setup().get();
        aendernBeiErsterKategorie();
        // WAHL_GERAET is the list position that hands off to the system ringtone picker instead of
        // a library tone.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(TonBibliothek.WAHL_GERAET);
        ShadowActivity.IntentForResult wahl = shadowOf(schirm).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, wahl.intent.getAction());
        Uri ton = Uri.parse("content://media/internal/audio/media/12");
        // The picked URI is stored with "geraet:" in front of it.
        shadowOf(schirm).receiveResult(wahl.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ton));
        assertEquals("geraet:content://media/internal/audio/media/12", TonBibliothek.wahl(app, "bestellung"));
    }
}
