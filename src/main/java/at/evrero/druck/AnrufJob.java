/*
 * Sends a JSON body to a server path as a scheduled background job, so the request can wait for a
 * network connection. planen stores the path, body and kind in the job extras under an id taken
 * from a rotating counter. onStartJob reads them back, picks a cookie and posts on a worker thread
 * through AnrufDienst. A 403 sent with a stored cookie gets one retry with a fresh cookie, and a
 * -2 result gets one more try after three seconds. For ART_ANRUF, a 200 answer passes its call id
 * and the number back to AnrufDienst.
 */
package at.evrero.druck;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.webkit.CookieManager;

import org.json.JSONObject;

/**
 * Versendet /anruf/-Rueckmeldungen als geplanten Job im Hintergrund.
 */
public class AnrufJob extends JobService {

    /**
     * Job ids run from 4100 to 4199 because the stored counter wraps at 100, and JobScheduler
     * replaces a pending job that has the same id.
     */
    private static final int ERSTE_KENNUNG = 4100;

    /**
     * These kinds travel in the extras, and only ART_ANRUF triggers the follow-up handling of the
     * answer in onStartJob.
     */
    static final int ART_ANRUF = 1;
    static final int ART_ZUSTAND = 2;

    private static final String X_WEG = "weg";
    private static final String X_KOERPER = "koerper";
    private static final String X_ART = "art";
    private static final String WERT_ZAEHLER = "anruf_job_zaehler";

    /** Plant eine dringliche, grundsaetzlich netzpflichtige Rueckmeldung ein. */
    static boolean planen(Context c, String weg, JSONObject koerper, int art) {
        // setExpedited needs API 31, so older devices get false, meaning nothing was scheduled.
        if (Build.VERSION.SDK_INT < 31) return false;
        try {
            JobScheduler planer = c.getSystemService(JobScheduler.class);
            if (planer == null) return false;
            int n = AnrufDienst.einstellungen(c)
                    .getInt(WERT_ZAEHLER, 0);
            // The counter is advanced before the job is built: with n = 99 this job gets id 4199
            // and 0 is stored for the next one.
            AnrufDienst.einstellungen(c).edit().putInt(WERT_ZAEHLER,
                    (n + 1) % 100).apply();
            PersistableBundle zusatz = new PersistableBundle();
            zusatz.putString(X_WEG, weg);
            // A PersistableBundle cannot hold a JSONObject, so the body is stored as its JSON text
            // and parsed again in onStartJob.
            zusatz.putString(X_KOERPER, koerper.toString());
            zusatz.putInt(X_ART, art);
            JobInfo auftrag = new JobInfo.Builder(
                    ERSTE_KENNUNG + n,
                    new ComponentName(c, AnrufJob.class))
                    .setRequiredNetworkType(
                            JobInfo.NETWORK_TYPE_ANY)
                    .setExpedited(true)
                    .setExtras(zusatz)
                    .build();
            return planer.schedule(auftrag)
                    == JobScheduler.RESULT_SUCCESS;
        } catch (Exception e) {
            // Exceptions from the scheduler or the preferences also end in false instead of
            // reaching the caller.
            return false;
        }
    }

    @Override
    public boolean onStartJob(final JobParameters p) {
        PersistableBundle zusatz = p.getExtras();
        final String weg = zusatz.getString(X_WEG, "");
        final int art = zusatz.getInt(X_ART, 0);
        JSONObject k;
        try {
            // Missing extras fall back to an empty path, kind 0 and an empty body, and a body that
            // no longer parses is sent as {}.
            k = new JSONObject(zusatz.getString(X_KOERPER, "{}"));
        } catch (Exception e) {
            k = new JSONObject();
        }
        final JSONObject koerper = k;
        final Context c = getApplicationContext();
        final String basis = AnrufDienst.ansichtBasis(c);
        // Returning false without sending tells the system the job is already complete.
        if (basis == null || weg.isEmpty()) return false;
        // A stored cookie is preferred. Only without one is CookieManager asked, and the time that
        // lookup takes is recorded as keks_ms.
        String gemerkter = AnrufDienst.keksGespeichert(c, basis);
        String keks0 = gemerkter;
        if (keks0 == null) {
            long t0 = SystemClock.elapsedRealtime();
            try {
                keks0 = CookieManager.getInstance().getCookie(basis);
            } catch (Exception e) {
            }
            AnrufDienst.messen(c, "keks_ms",
                    SystemClock.elapsedRealtime() - t0);
        }
        final String keks = keks0;
        // gemerkt is true only when the cookie came from the stored copy. Only that case gets a
        // retry with a fresh cookie after a 403.
        final boolean gemerkt = gemerkter != null;
        // The network work runs off the main thread, and returning true keeps the job open until
        // jobFinished is called at the end of run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject[] da = new JSONObject[] { null };
                int code = AnrufDienst.postSenden(
                        c, basis + weg, keks, koerper, da);
                if (code == 403 && gemerkt) {
                    String frisch = AnrufDienst.frischerKeks(c, basis, 3000);
                    if (frisch != null && !frisch.equals(keks)) {
                        code = AnrufDienst.postSenden(
                                c, basis + weg, frisch, koerper, da);
                    }
                }
                // A -2 result gets one more attempt after three seconds, with the cookie chosen at
                // the start. An interrupted sleep still retries.
                if (code == -2) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    code = AnrufDienst.postSenden(
                            c, basis + weg, keks, koerper, da);
                }
                // postSenden can leave the parsed answer in da[0], and only this kind of job uses
                // it.
                if (art == ART_ANRUF && code == 200 && da[0] != null) {
                    String id = da[0].optString("anruf", "");
                    if (!id.isEmpty()) AnrufDienst.kennungMerken(c, id);
                    AnrufDienst.erkennungAusAntwort(
                            c, koerper.optString("nummer", ""), da[0]);
                }
                // false means the job is not rescheduled, whatever the final code was.
                jobFinished(p, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters p) {
        // Nothing here interrupts the worker thread, so it runs on after a stop, and the job is
        // not retried.
        return false;
    }
}
