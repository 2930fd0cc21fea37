/*
 * Plays a looping call tone on the alarm stream for a limited time, optionally with a repeating
 * vibration, and keeps the per-category tone, level and vibration choices in the "druck"
 * preferences. All playback goes through spielenUri. It stops any running tone, raises the alarm
 * volume to the wanted level while saving the old one, takes transient audio focus and starts a
 * MediaPlayer. If that fails, it falls back once to the emergency tone at the highest level. The
 * player, vibrator, focus request and app context are static state shared under the class lock,
 * and ENDE calls stoppen on the main thread once the duration is over.
 */
package at.evrero.druck;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Spielt den Anrufton ueber den Alarm-Kanal, wahlweise mit Vibration.
 * <p>
 * Die Alarm-Lautstaerke wird fuer die Wiedergabe gesetzt und danach
 * zurueckgesetzt. Misslingt die Wiedergabe, wird der Notfallton gespielt.
 */
final class AnrufTon {
    /** Dauer eines Tests. */
    static final long TEST_MS = 10_000;
    /** Dauer bei einem echten Anruf. */
    static final long ECHT_MS = 45_000;
    /** Dauer einer Probe. */
    static final long PROBE_MS = 4_000;

    /**
     * TOENE and TON_NAMEN are parallel arrays: index i names tone i, and stored tone choices are
     * indexes into both.
     */
    static final int[] TOENE = {
            R.raw.anruf_ton_puls, R.raw.anruf_ton_wechsel, R.raw.anruf_ton_anstieg };
    static final int[] TON_NAMEN = {
            R.string.anrufton_puls, R.string.anrufton_wechsel, R.string.anrufton_anstieg };

    /**
     * The handler uses the main looper, so ENDE runs there whichever thread started the tone.
     */
    private static final Handler HAUPT = new Handler(Looper.getMainLooper());
    /**
     * With null, stoppen falls back to the context kept in app.
     */
    private static final Runnable ENDE = new Runnable() {
        @Override public void run() {
            stoppen(null);
        }
    };

    /**
     * spieler and ruettler are set only while sound or vibration is active, and laeuft looks at
     * just these two fields.
     */
    private static MediaPlayer spieler;
    private static Vibrator ruettler;
    private static AudioFocusRequest fokus;
    private static Context app;

    /**
     * Holds the alarm volume from before playback. A stored value means a restore is still due,
     * and -1 on read means nothing is pending.
     */
    private static final String WERT_ALT_LAUT = "anrufton_alt_laut";

    private AnrufTon() {}

    /** Normalisiert die Art auf eine Kategorie. */
    static String art(String roh) {
        // Any other value, null included, maps to neu. Every preference key uses this result, so
        // unknown kinds share the settings of neu.
        return "kunde".equals(roh) || "anruf_kunde".equals(roh) ? "kunde" : "neu";
    }

    private static SharedPreferences werte(Context c) {
        return c.getSharedPreferences("druck", Context.MODE_PRIVATE);
    }

    /** Gespeicherte Tonauswahl 0..TOENE.length-1; Vorgabe je Kategorie. */
    static int ton(Context c, String art) {
        // The default tone index is 1 for kunde and 0 for neu, and a stored value out of range
        // reads as 0.
        int vorgabe = "kunde".equals(art(art)) ? 1 : 0;
        int i = werte(c).getInt("anrufton_" + art(art) + "_ton", vorgabe);
        return i < 0 || i >= TOENE.length ? 0 : i;
    }

    static void tonSetzen(Context c, String art, int ton) {
        // Out-of-range choices are ignored rather than clamped.
        if (ton < 0 || ton >= TOENE.length) return;
        werte(c).edit().putInt("anrufton_" + art(art) + "_ton", ton).apply();
    }

    /** Hoechste aktuell erlaubte Alarm-Lautstaerke. */
    static int hoechsteStufe(Context c) {
        try {
            AudioManager am = (AudioManager)
                    c.getSystemService(Context.AUDIO_SERVICE);
            // Falls back to 7 when there is no AudioManager or it throws, and never returns less
            // than 1.
            return am == null
                    ? 7
                    : Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        } catch (Exception e) {
            return 7;
        }
    }

    /** Gespeicherte Tonstufe; Vorgabe ist die hoechste Stufe. */
    static int stufe(Context c, String art) {
        int max = hoechsteStufe(c);
        int gespeichert = werte(c).getInt(
                "anrufton_" + art(art) + "_stufe", max);
        // The value is clamped to 1..max on every read, so a level saved while the maximum was
        // higher still works: stored 15 with max 7 gives 7.
        return Math.max(1, Math.min(max, gespeichert));
    }

    static void stufeSetzen(Context c, String art, int stufe) {
        // Only the lower bound is enforced on write, and the upper bound is applied when stufe
        // reads the value.
        werte(c).edit()
                .putInt("anrufton_" + art(art) + "_stufe", Math.max(1, stufe))
                .apply();
    }

    /** Vibration zum Ton; Vorgabe ist an. */
    static boolean vibration(Context c, String art) {
        return werte(c).getBoolean(
                "anrufton_" + art(art) + "_vibration", true);
    }

    static void vibrationSetzen(Context c, String art, boolean an) {
        werte(c).edit()
                .putBoolean("anrufton_" + art(art) + "_vibration", an)
                .apply();
    }

    /** Spielt den zugeordneten Bibliothekston, sonst den eingebauten Ton. */
    static synchronized boolean spielen(Context c, String art, long dauerMs) {
        String kategorie = "anruf_" + art(art);
        // A library tone for anruf_kunde or anruf_neu takes priority, and otherwise the built-in
        // raw resource is played.
        if (TonBibliothek.kategorieNr(kategorie) >= 0) {
            return spielenUri(c, art, TonBibliothek.uri(c, kategorie),
                    stufe(c, art), vibration(c, art), dauerMs);
        }
        return spielen(c, art, ton(c, art), stufe(c, art), vibration(c, art), dauerMs);
    }

    /** Spielt einen eingebauten Ton; ungueltige Auswahl -> erster Ton. */
    static synchronized boolean spielen(Context c, String art, int ton,
            int stufe, boolean vibrieren, long dauerMs) {
        int i = ton < 0 || ton >= TOENE.length ? 0 : ton;
        // Builds an android.resource URI from the package name and the raw resource id.
        Uri uri = Uri.parse("android.resource://"
                + c.getApplicationContext().getPackageName() + "/" + TOENE[i]);
        return spielenUri(c, art, uri, stufe, vibrieren, dauerMs);
    }

    /** Spielt einen Ton in der Schleife ueber den Alarm-Kanal, mit Notfallton als Rueckfall. */
    static synchronized boolean spielenUri(Context c, String art, Uri tonUri,
            int stufe, boolean vibrieren, long dauerMs) {
        // The application context is kept for stoppen calls that pass null, such as the one from
        // ENDE.
        app = c.getApplicationContext();
        // Stopping first also restores any volume saved by an earlier tone, so the value saved
        // below is the level from before any alarm tone.
        stoppen(null);
        boolean ok = false;
        try {
            AudioManager am = (AudioManager)
                    app.getSystemService(Context.AUDIO_SERVICE);
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            if (am != null) {
                try {
                    int jetzt = am.getStreamVolume(AudioManager.STREAM_ALARM);
                    // The target is clamped to 1..stream maximum: stufe 12 on a stream with
                    // maximum 7 plays at 7.
                    int soll = Math.max(1, Math.min(
                            am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                            stufe));
                    // The old level is saved, with a synchronous commit, only when the volume
                    // actually changes, so otherwise lautZurueck finds nothing to restore.
                    if (jetzt != soll) {
                        werte(app).edit()
                                .putInt(WERT_ALT_LAUT, jetzt).commit();
                        am.setStreamVolume(AudioManager.STREAM_ALARM, soll, 0);
                    }
                } catch (Exception e) {}
                try {
                    fokus = new AudioFocusRequest.Builder(
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(attr).build();
                    // With MAY_DUCK other audio may lower its volume instead of pausing. If this
                    // fails, fokus stays null and stoppen skips abandoning it.
                    am.requestAudioFocus(fokus);
                } catch (Exception e) {
                    fokus = null;
                }
            }
            MediaPlayer mp = new MediaPlayer();
            // The player is stored before setup so the catch block can release one that failed
            // halfway.
            spieler = mp;
            mp.setAudioAttributes(attr);
            mp.setDataSource(app, tonUri);
            Lautsprecher.anheften(app, mp);
            // Wiederholt den Ton, bis ENDE stoppt.
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            ok = true;
        } catch (Exception e) {
            if (spieler != null) {
                try { spieler.release(); } catch (Exception ig) {}
                spieler = null;
            }
            // Unless the failed URI already was the emergency tone, the volume is restored and the
            // failure recorded. Then one recursive try plays the emergency tone at the highest
            // level with vibration. If the emergency tone fails too, execution falls through with
            // ok false.
            Uri not = TonBibliothek.notUri(app);
            if (tonUri == null || !not.equals(tonUri)) {
                lautZurueck(app);
                TonBibliothek.vermerken(
                        "Alarm (" + art(art) + ")",
                        e.getClass().getSimpleName());
                return spielenUri(app, art, not, hoechsteStufe(app),
                        true, dauerMs);
            }
        }
        // Ohne hoerbaren Ton wird in jedem Fall vibriert.
        if (vibrieren || !ok) vibrieren(app, art);
        HAUPT.removeCallbacks(ENDE);
        // The end timer runs for at least one second, even for a zero or shorter duration.
        HAUPT.postDelayed(ENDE, Math.max(1000, dauerMs));
        // Without sound the raised volume is given back at once, while vibration continues until
        // ENDE.
        if (!ok) lautZurueck(app);
        return ok;
    }

    private static void vibrieren(Context c, String art) {
        try {
            Vibrator v = (Vibrator)
                    c.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            // Timings are in ms, alternating off and on. Repeat index 0 loops the whole pattern
            // until cancel.
            long[] muster = "kunde".equals(art(art))
                    ? new long[] { 0, 180, 120, 180, 120, 180, 700 }
                    : new long[] { 0, 500, 250, 500, 800 };
            VibrationEffect e = VibrationEffect.createWaveform(muster, 0);
            // API 33 and later take VibrationAttributes, and older versions use AudioAttributes
            // with alarm usage.
            if (Build.VERSION.SDK_INT >= 33) {
                v.vibrate(e, VibrationAttributes.createForUsage(
                        VibrationAttributes.USAGE_ALARM));
            } else {
                v.vibrate(e, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM).build());
            }
            // The vibrator is stored only after vibrate returned, so laeuft and stoppen see only a
            // started vibration.
            ruettler = v;
        } catch (Exception e) {}
    }

    /** @return true, solange der Ton hoerbar oder vibrierend laeuft. */
    static synchronized boolean laeuft() {
        return spieler != null || ruettler != null;
    }

    /** Beendet hoerbaren Ton und Vibration sowie den Sessionzustand. */
    static synchronized void stoppen(Context c) {
        HAUPT.removeCallbacks(ENDE);
        if (spieler != null) {
            try { spieler.stop(); } catch (Exception e) {}
            try { spieler.release(); } catch (Exception e) {}
            spieler = null;
        }
        if (ruettler != null) {
            try { ruettler.cancel(); } catch (Exception e) {}
            ruettler = null;
        }
        // Uses the given context, otherwise the one kept by spielenUri. Before any playback there
        // is neither, and focus and volume are left as they are.
        Context k = c != null ? c.getApplicationContext() : app;
        if (k == null) return;
        try {
            AudioManager am = (AudioManager)
                    k.getSystemService(Context.AUDIO_SERVICE);
            if (am != null && fokus != null)
                am.abandonAudioFocusRequest(fokus);
        } catch (Exception e) {}
        fokus = null;
        lautZurueck(k);
    }

    private static void lautZurueck(Context c) {
        SharedPreferences p = werte(c);
        int alt = p.getInt(WERT_ALT_LAUT, -1);
        if (alt < 0) return;
        try {
            AudioManager am = (AudioManager)
                    c.getSystemService(Context.AUDIO_SERVICE);
            if (am != null)
                am.setStreamVolume(AudioManager.STREAM_ALARM, alt, 0);
        } catch (Exception e) {}
        // The saved value is removed even if setting the volume threw, so each saved level is
        // restored at most once.
        p.edit().remove(WERT_ALT_LAUT).apply();
    }

    /**
     * Stellt die Lautstaerke zurueck, sofern kein Ton mehr spielt.
     */
    static synchronized void aufraeumen(Context c) {
        // While a player is active the raised volume is kept, and it is restored when that tone
        // stops.
        if (spieler == null) lautZurueck(c.getApplicationContext());
    }
}
