package at.evrero.druck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** What every test shares: a fresh process state, the test server and a way to wait. */
@RunWith(RobolectricTestRunner.class)
public abstract class Grund {

    TestServer server;
    Application app;

    @Before
    public void anfangen() throws Exception {
        // Robolectric keeps the app's static fields from test to test, a real process would not.
        ReflectionHelpers.setStaticField(MainActivity.class, "vorne", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "lebt", null);
        ReflectionHelpers.setStaticField(Lebensmittelretter.class, "zuletztGefragt", 0L);
        ReflectionHelpers.setStaticField(PushAnmeldung.class, "annahmeNummer", "");
        ReflectionHelpers.setStaticField(PushAnmeldung.class, "bestellMeldungen",
                Collections.synchronizedSet(new HashSet<Integer>()));
        AnrufWaehlen.vorne = false;
        server = new TestServer();
        app = RuntimeEnvironment.getApplication();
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
        long ende = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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

    NotificationManager meldungen() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
