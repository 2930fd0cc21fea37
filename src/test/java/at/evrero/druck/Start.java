/*
 * The single method drives the screen once and prints a text dump of it, followed by every
 * notification that was posted. zeigen walks the view tree depth first. It prints one line for
 * each visible web view, text field, button or non-empty text, and skips whole hidden subtrees.
 */
package at.evrero.druck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric stands for the device. It creates the app and the main screen as the
 * system would, types the address given with -Dadresse=… into the entry screen, presses the button,
 * lets the main looper run for a few seconds and prints what the screen shows. No test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void starten() throws Exception {
        Activity schirm = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the adresse property the entry screen is left untouched, and only the state
        // after startup is printed.
        String adresse = System.getProperty("adresse", "").trim();
        if (!adresse.isEmpty()) {
            EditText eingabe = Grund.finden(schirm.getWindow().getDecorView(), EditText.class);
            Button knopf = Grund.finden(schirm.getWindow().getDecorView(), Button.class);
            eingabe.setText(adresse);
            knopf.performClick();
        }
        // 150 rounds of idling the main looper, each followed by a 20 ms sleep, give background
        // work at least 3 seconds to post its results back.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("==== Bildschirm ====");
        zeigen(schirm.getWindow().getDecorView());
        // Each notification's title and text are printed too, so pushes raised during the run show
        // up.
        NotificationManager nm = (NotificationManager) schirm.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("Meldung: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("====================");
    }

    private static void zeigen(View v) {
        // Returning before the child walk means a hidden view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) {
            System.out.println("Webansicht: " + ((WebView) v).getUrl());
        } else if (v instanceof EditText) {
            EditText e = (EditText) v;
            System.out.println("Eingabe: [" + e.getText() + "] (" + e.getHint() + ")");
        } else if (v instanceof Button) {
            System.out.println("Knopf: [" + ((Button) v).getText() + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        // A WebView is a ViewGroup, but its inner children are not walked; its URL line stands for
        // it.
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) zeigen(g.getChildAt(i));
        }
    }
}
