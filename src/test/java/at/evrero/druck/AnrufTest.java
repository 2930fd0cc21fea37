package at.evrero.druck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Call reporting: screening, the job that sends it, progress and end. */
public class AnrufTest extends Grund {

    static void anruf(int richtung, int darstellung) {
        Call.Details details = CallDetailsBuilder.newBuilder()
                .setCallDirection(richtung)
                .setHandle(Uri.parse("tel:+436641234567"))
                .build();
        ReflectionHelpers.setField(details, "mHandlePresentation", darstellung);
        Robolectric.buildService(AnrufDienst.class).create().get().onScreenCall(details);
    }

    @Test
    public void einAnrufWirdUeberDenJobGemeldetSamtGespraechUndEnde() throws Exception {
        verbunden("m");
        AnrufDienst.schalten(app, true);
        server.antwort("/anruf", 200, "{\"ok\":true,\"anruf\":\"k-77\"}");
        anruf(Call.Details.DIRECTION_INCOMING, TelecomManager.PRESENTATION_ALLOWED);
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        jobsAusfuehren();
        warten(() -> "k-77".equals(AnrufDienst.einstellungen(app).getString("anruf_id", "")));
        assertEquals("+436641234567", server.an("/anruf").get(0).koerper.getString("nummer"));

        telefon(TelephonyManager.EXTRA_STATE_OFFHOOK);
        jobsAusfuehren();
        warten(() -> server.an("/anruf/zustand").size() == 1);
        telefon(TelephonyManager.EXTRA_STATE_IDLE);
        jobsAusfuehren();
        warten(() -> server.an("/anruf/zustand").size() == 2);
        assertEquals("gespraech", server.an("/anruf/zustand").get(0).koerper.getString("zustand"));
        assertEquals("beendet", server.an("/anruf/zustand").get(1).koerper.getString("zustand"));
        assertEquals("k-77", server.an("/anruf/zustand").get(1).koerper.getString("anruf"));
    }

    @Test
    public void einGespraechVorDerKennungWirdMitIhrNachgesendet() throws Exception {
        verbunden("m");
        AnrufDienst.schalten(app, true);
        server.antwort("/anruf", 200, "{\"ok\":true,\"anruf\":\"k-78\"}");
        anruf(Call.Details.DIRECTION_INCOMING, TelecomManager.PRESENTATION_ALLOWED);
        telefon(TelephonyManager.EXTRA_STATE_OFFHOOK);
        jobsAusfuehren();
        warten(() -> !server.an("/anruf").isEmpty());
        laufen(100);
        jobsAusfuehren();
        warten(() -> !server.an("/anruf/zustand").isEmpty());
        assertEquals("k-78", server.an("/anruf/zustand").get(0).koerper.getString("anruf"));
        assertEquals("gespraech", server.an("/anruf/zustand").get(0).koerper.getString("zustand"));
    }

    @Test
    public void ausgehendVerborgenOderAusgeschaltetMeldetNichts() {
        verbunden("m");
        AnrufDienst.schalten(app, true);
        anruf(Call.Details.DIRECTION_OUTGOING, TelecomManager.PRESENTATION_ALLOWED);
        anruf(Call.Details.DIRECTION_INCOMING, TelecomManager.PRESENTATION_RESTRICTED);
        AnrufDienst.schalten(app, false);
        anruf(Call.Details.DIRECTION_INCOMING, TelecomManager.PRESENTATION_ALLOWED);
        telefon(TelephonyManager.EXTRA_STATE_OFFHOOK);
        telefon(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        laufen(300);
        assertEquals(0, server.anzahl());
    }
}
