package at.evrero.druck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** What every test shares: a fresh process state, the test server and a way to wait. */
@RunWith(RobolectricTestRunner.class)
public abstract class Grund {

    TestServer server;
    Application app;
    /** Every player the app creates, in order. */
    final List<MediaPlayer> spieler = Collections.synchronizedList(new ArrayList<MediaPlayer>());

    @Before
    public void anfangen() throws Exception {
        // Robolectric keeps the app's static fields from test to test, a real process would not.
        ReflectionHelpers.setStaticField(MainActivity.class, "vorne", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "lebt", null);
        ReflectionHelpers.setStaticField(Lebensmittelretter.class, "zuletztGefragt", 0L);
        ReflectionHelpers.setStaticField(PushAnmeldung.class, "annahmeNummer", "");
        ReflectionHelpers.<java.util.Set<?>>getStaticField(PushAnmeldung.class, "bestellMeldungen").clear();
        AnrufWaehlen.vorne = false;
        server = new TestServer();
        app = RuntimeEnvironment.getApplication();
        // the placeholder tones and the device's default tones, for the media player shadow
        List<Uri> toene = new ArrayList<>();
        for (int ton : TonBibliothek.RES) toene.add(Uri.parse("android.resource://at.evrero.druck/" + ton));
        for (int ton : AnrufTon.TOENE) toene.add(Uri.parse("android.resource://at.evrero.druck/" + ton));
        for (int typ : TonBibliothek.SYSTEM_TYP) toene.add(RingtoneManager.getDefaultUri(typ));
        for (Uri ton : toene) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ton),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, schatten) -> spieler.add(player));
    }

    @After
    public void aufhoeren() {
        AnrufTon.stoppen(app);
        ReflectionHelpers.setStaticField(FirebaseApp.class, "standard", null);
        server.stoppen();
    }

    /** Keeps the view's address as the entry screen would. */
    void verbunden(String art) {
        PushAnmeldung.einstellungen(app).edit().putString("adresse", server.adresse(art)).commit();
    }

    /** Runs the main looper until the condition holds, at most ten seconds. */
    static void warten(BooleanSupplier bis) {
        warten(bis, 0);
    }

    /** The same, with the main looper's clock moving on by that many milliseconds each round. */
    static void warten(BooleanSupplier bis, long uhrMs) {
        long ende = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(uhrMs));
            if (bis.getAsBoolean()) return;
            if (System.currentTimeMillis() > ende) throw new AssertionError("gewartet, nichts kam");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for things that must not happen. */
    static void laufen(long ms) {
        long ende = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < ende) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first view of that kind on the screen. */
    static <T extends View> T finden(View v, Class<T> art) {
        if (art.isInstance(v) && v.isShown()) return art.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = finden(g.getChildAt(i), art);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** All shown views of that kind, in screen order. */
    static <T extends View> List<T> alle(View v, Class<T> art) {
        List<T> treffer = new ArrayList<>();
        if (art.isInstance(v) && v.isShown()) treffer.add(art.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) treffer.addAll(alle(g.getChildAt(i), art));
        }
        return treffer;
    }

    /** The shown text view whose text this is, or null. */
    static android.widget.TextView text(View v, CharSequence text) {
        if (v instanceof android.widget.TextView && v.isShown()
                && text.toString().equals(((android.widget.TextView) v).getText().toString())) {
            return (android.widget.TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.TextView t = text(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** A push message with these key and value pairs arrives at the push service. */
    static void zustellen(String... felder) {
        Map<String, String> daten = new HashMap<>();
        for (int i = 0; i < felder.length; i += 2) daten.put(felder[i], felder[i + 1]);
        MerkiPushDienst dienst = Robolectric.buildService(MerkiPushDienst.class).create().get();
        dienst.onMessageReceived(new RemoteMessage(daten));
    }

    /** The phone's state changes, as the system broadcasts it. */
    void telefon(String zustand) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, zustand));
        laufen(50);
    }

    /** Starts each pending job as the system would, once. */
    void jobsAusfuehren() {
        android.app.job.JobScheduler planer = app.getSystemService(android.app.job.JobScheduler.class);
        for (android.app.job.JobInfo job : planer.getAllPendingJobs()) {
            planer.cancel(job.getId());
            AnrufJob dienst = Robolectric.buildService(AnrufJob.class).create().get();
            dienst.onStartJob(new android.app.job.JobParameters(null, null, job.getId(), job.getExtras(),
                    null, null, 0, false, job.isExpedited(), false, null, null, null));
        }
    }

    /** The posted notification with this title, or null. */
    android.app.Notification meldung(String titel) {
        for (android.app.Notification n : shadowOf(meldungen()).getAllNotifications()) {
            if (titel.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    NotificationManager meldungen() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
