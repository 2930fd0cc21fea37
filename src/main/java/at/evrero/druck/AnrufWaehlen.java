/*
 * Carries out a dial command from the server. annehmen accepts each command id once, fetches the
 * number from /anruf/befehl/abholen and checks it against E.164. It then dials directly when vorne
 * is true and otherwise posts a notification to tap. Each outcome is reported to
 * /anruf/befehl/zustand as gewaehlt, benachrichtigt or fehler. The open command, its start time
 * and its stage sit in the AnrufDienst preferences. telefonZustand, fed with phone states,
 * advances the stage to gespraech on an outgoing call and to beendet on the return to idle.
 */
package at.evrero.druck;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Fuehrt einen /anruf/-Befehl aus: die Nummer kommt aus der Antwort des
 * Servers und wird als E.164 geprueft. Im Vordergrund wird direkt gewaehlt,
 * sonst erscheint eine Benachrichtigung zum Antippen.
 */
final class AnrufWaehlen {
    /**
     * This is the channel id, and the visible channel name comes from resources.
     */
    static final String KANAL = "anrufen";
    /**
     * The same id is used for every command, so a newer notification replaces an older one. It is
     * also the PendingIntent request code.
     */
    private static final int MELDUNG_ID = 4711;

    /** E.164: Pluszeichen, 7..15 Ziffern. */
    private static final Pattern E164 = Pattern.compile("^\\+[1-9][0-9]{6,14}$");

    /** Gueltigkeit der Benachrichtigung und Fenster fuer den Gespraechsbeginn. */
    private static final long ANTIPPEN_MS = 10 * 60 * 1000;
    /** Wie lange ein Befehl als offen gilt. */
    private static final long BEFEHL_GILT_MS = 120 * 60 * 1000;

    /**
     * Only one open command is kept, so each merken call replaces what an earlier command stored.
     */
    private static final String WERT_BEFEHL = "befehl_id";
    private static final String WERT_BEFEHL_START = "befehl_start";
    private static final String WERT_BEFEHL_STAND = "befehl_stand";
    /**
     * The last phone state seen separates an outgoing call (IDLE then OFFHOOK) from an answered
     * incoming one (RINGING then OFFHOOK).
     */
    private static final String WERT_TELEFON_ZULETZT = "telefon_zuletzt";

    /** UUID-Format einer Befehlskennung. */
    static final Pattern KENNUNG = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
            + "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    /** App wirklich im Vordergrund? (sonst geht's als Rueckruf-Meldung) */
    static volatile boolean vorne = false;
    /** Bereits angenommene Befehle, gegen doppelte Zustellung. */
    private static final Map<String, Boolean> SCHON = new LinkedHashMap<String, Boolean>() {
        // Insertion order makes the oldest id the eldest entry, so once more than 50 ids are
        // stored the oldest is dropped and could be accepted again.
        @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> e) {
            return size() > 50;
        }
    };

    private AnrufWaehlen() {}

    static boolean anrufenDa(Context c) {
        // This permission decides between ACTION_CALL, which dials at once, and ACTION_DIAL, which
        // only opens the dialler.
        return c.checkSelfPermission("android.permission.CALL_PHONE")
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Ob Benachrichtigungen erlaubt und eingeschaltet sind. */
    static boolean benachrichtigungenDa(Context c) {
        try {
            // Below API 33 there is no runtime permission for notifications, so only the system
            // switch is checked.
            if (Build.VERSION.SDK_INT >= 33
                    && c.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    != PackageManager.PERMISSION_GRANTED) return false;
            NotificationManager m = (NotificationManager)
                    c.getSystemService(Context.NOTIFICATION_SERVICE);
            return m != null && m.areNotificationsEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    /** Nimmt einen Befehl einmalig an und holt ihn am Backend ab. */
    static boolean annehmen(Context c, final String befehl) {
        // Checking and inserting under one lock keeps two deliveries of the same id from both
        // passing, and a repeat returns false without any request.
        synchronized (SCHON) {
            if (SCHON.containsKey(befehl)) return false;
            SCHON.put(befehl, true);
        }
        final Context app = c.getApplicationContext();
        JSONObject b = new JSONObject();
        try {
            b.put("befehl", befehl);
        } catch (Exception e) {
        }
        // The id is marked as seen before the fetch, so a failed fetch is not started again by a
        // repeated delivery.
        AnrufDienst.senden(app, "/anruf/befehl/abholen", b, true,
                new AnrufDienst.Antwort() {
            @Override public void da(int code, JSONObject j) {
                // A non-200 code, no body or ok false ends without any state report.
                if (code != 200 || j == null || !j.optBoolean("ok", false)) {
                    return;
                }
                String nummer = j.optString("nummer", "");
                // +4312345678 passes, while a number starting with 00 or containing spaces is
                // refused and reported as fehler.
                if (!E164.matcher(nummer).matches()) {
                    zustandSenden(app, befehl, "fehler", null);
                    return;
                }
                String wer = j.optString("wer", "");
                // The name is cut to 60 characters before it goes into the notification title.
                if (wer.length() > 60) {
                    wer = wer.substring(0, 60);
                }
                // The original context is passed on so startActivity can run from an Activity
                // without the new-task flag.
                ausfuehren(c, befehl, nummer, wer);
            }
        });
        return true;
    }

    /** Waehlt im Vordergrund direkt, sonst ueber eine Benachrichtigung. */
    private static void ausfuehren(Context c, String befehl, String nummer,
            String wer) {
        Context app = c.getApplicationContext();
        Uri ziel = Uri.fromParts("tel", nummer, null);
        if (vorne) {
            boolean direkt = anrufenDa(app);
            // Ohne CALL_PHONE nur der Waehlbildschirm; scheitert der Start,
            // wird der Waehlbildschirm nochmals versucht.
            try {
                Intent i = new Intent(
                        direkt ? Intent.ACTION_CALL : Intent.ACTION_DIAL, ziel);
                // Starting from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
                // startActivity throws.
                if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(i);
            } catch (Exception e) {
                try {
                    Intent i = new Intent(Intent.ACTION_DIAL, ziel);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    c.startActivity(i);
                } catch (Exception e2) {
                    zustandSenden(app, befehl, "fehler", null);
                    return;
                }
            }
            // The stage is stored before reporting, so telefonZustand can match the OFFHOOK that
            // follows.
            merken(app, befehl, "gewaehlt");
            zustandSenden(app, befehl, "gewaehlt", null);
            return;
        }
        if (benachrichtigen(app, nummer, wer)) {
            merken(app, befehl, "benachrichtigt");
            zustandSenden(app, befehl, "benachrichtigt", null);
        } else {
            // Ohne sichtbare Benachrichtigung als Fehler melden.
            zustandSenden(app, befehl, "fehler", null);
        }
    }

    private static boolean benachrichtigen(Context c, String nummer, String wer) {
        try {
            if (!benachrichtigungenDa(c)) return false;
            NotificationManager m = (NotificationManager)
                    c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (m == null) return false;
            // Creating an existing channel again leaves the importance the user set untouched, so
            // doing this on every notification is harmless.
            NotificationChannel k = new NotificationChannel(
                    KANAL, c.getString(R.string.anrufen_kanal),
                    NotificationManager.IMPORTANCE_HIGH);
            k.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            m.createNotificationChannel(k);

            // Mit CALL_PHONE waehlt der Tipp direkt, sonst oeffnet er den
            // Waehlbildschirm mit der Nummer.
            Intent i = new Intent(anrufenDa(c) ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
                    Uri.fromParts("tel", nummer, null));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Recent API levels require a mutability flag, and UPDATE_CURRENT refreshes a matching
            // PendingIntent that already exists.
            PendingIntent tipp = PendingIntent.getActivity(c, MELDUNG_ID, i,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // An empty wer puts the number in the title instead.
            String titel = c.getString(R.string.anrufen_titel,
                    wer.isEmpty() ? nummer : wer);
            // The notification closes on tap and is withdrawn after ANTIPPEN_MS. Private
            // visibility hides its content on a secure lock screen.
            Notification n = new Notification.Builder(c, KANAL)
                    .setSmallIcon(android.R.drawable.sym_action_call)
                    .setContentTitle(titel)
                    .setContentText(c.getString(R.string.anrufen_text))
                    .setContentIntent(tipp)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setTimeoutAfter(ANTIPPEN_MS)
                    .build();
            m.notify(MELDUNG_ID, n);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Merkt Befehl, Startzeit und Stand. */
    private static void merken(Context c, String befehl, String stand) {
        // The start time is wall-clock time, so it compares directly with System.currentTimeMillis
        // in telefonZustand.
        AnrufDienst.einstellungen(c).edit()
                .putString(WERT_BEFEHL, befehl)
                .putLong(WERT_BEFEHL_START, System.currentTimeMillis())
                .putString(WERT_BEFEHL_STAND, stand)
                .apply();
    }

    /** @return true, wenn der Zustand zum offenen Befehl gemeldet wurde. */
    static boolean telefonZustand(Context c, String status,
            final BroadcastReceiver.PendingResult fertig) {
        SharedPreferences p = AnrufDienst.einstellungen(c);
        String vorher = p.getString(WERT_TELEFON_ZULETZT,
                TelephonyManager.EXTRA_STATE_IDLE);
        // The new state is saved before any check, so the previous state stays correct for calls
        // that have nothing to do with a command.
        p.edit().putString(WERT_TELEFON_ZULETZT, status).apply();
        String befehl = p.getString(WERT_BEFEHL, "");
        String stand = p.getString(WERT_BEFEHL_STAND, "");
        long seit = p.getLong(WERT_BEFEHL_START, 0);
        long jetzt = System.currentTimeMillis();
        // Without an open command, or with one older than 120 minutes, nothing is reported.
        if (befehl.isEmpty() || seit == 0 || jetzt - seit > BEFEHL_GILT_MS) {
            return false;
        }
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(status)) {
            // With the command stored at time t, an OFFHOOK that follows IDLE at t+9 min counts,
            // and one at t+11 min does not.
            boolean ausgehend = TelephonyManager.EXTRA_STATE_IDLE.equals(vorher);
            // Nur ein ausgehender Anruf kurz nach dem Befehl zaehlt als Gespraech.
            if (!ausgehend || jetzt - seit > ANTIPPEN_MS) return false;
            // Only gewaehlt and benachrichtigt advance, so gespraech is not reported twice.
            if (!"gewaehlt".equals(stand) && !"benachrichtigt".equals(stand)) return false;
            p.edit().putString(WERT_BEFEHL_STAND, "gespraech").apply();
            // fertig is handed on so the broadcast stays pending until the server answers.
            zustandSenden(c, befehl, "gespraech", fertig);
            return true;
        }
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(status) && "gespraech".equals(stand)) {
            // Removing the command means later idle states report nothing.
            p.edit().remove(WERT_BEFEHL).remove(WERT_BEFEHL_START)
                    .remove(WERT_BEFEHL_STAND).apply();
            zustandSenden(c, befehl, "beendet", fertig);
            return true;
        }
        // fertig is not finished on any path that returns false.
        return false;
    }

    private static void zustandSenden(Context c, String befehl, String zustand,
            final BroadcastReceiver.PendingResult fertig) {
        JSONObject b = new JSONObject();
        try {
            b.put("befehl", befehl);
            b.put("zustand", zustand);
        } catch (Exception e) {
        }
        AnrufDienst.senden(c, "/anruf/befehl/zustand", b, true,
                new AnrufDienst.Antwort() {
                    @Override public void da(int code, JSONObject j) {
                        // finish runs whatever the response code was, and without fertig nothing
                        // is waiting.
                        if (fertig != null) fertig.finish();
                    }
                });
    }
}
