/*
 * Decides how a message is made noticeable. Each of the three levels (still, normal, alarm) has a
 * tone mode, a volume percentage and a vibration switch, kept in one private preferences file,
 * with defaults when nothing is stored. Requests come in through probeMeldung, abspielen or
 * anrufAlarmSpielen, which all hold the class lock. They pass through spielen, which checks for an
 * ongoing call and then picks vibration only, the alarm player in AnrufTon, a one-shot ringtone
 * through Lautsprecher, or the TonBibliothek fallback. A one-shot ringtone is tracked by the
 * shared klang flag and is stopped by a main-looper timer, by the next playback or by stoppen.
 */
package at.evrero.druck;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Die drei Stufen (still, normal, alarm) mit Tonart, Lautstärke und Vibration je Stufe.
 */
final class Stufen {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private Stufen() {}

    static final String STILL = "still";
    static final String NORMAL = "normal";
    static final String ALARM = "alarm";
    /**
     * The order here is the order in which the settings screen lists the level blocks.
     */
    static final String[] ALLE = {STILL, NORMAL, ALARM};
    // Rückgabewerte von abspielen
    static final int FEHLER = 0;
    /**
     * SCHLEIFE means a player in AnrufTon or the fallback took over. EINMAL means a one-shot
     * ringtone was started. STUMM means nothing sounded, although a short vibration may have run.
     */
    static final int SCHLEIFE = 1;
    static final int EINMAL = 2;
    static final int STUMM = 3;

    private static final String WERT_CACHE = "stufen_cache";
    // im Gespräch nur vibrieren; Standard an
    private static final String WERT_DEZENT = "telefonat_dezent";

    // wie lange ein Klingelton höchstens spielt
    private static final long KLINGELTON_MS = 12_000L;

    static final String TONART_AUS = "aus";
    static final String TONART_KLINGELTON = "klingelton";
    static final String TONART_ALARM = "alarm";

    /**
     * True while a one-shot ringtone started by klingeltonSpielen may still be playing, so
     * klangStoppen only calls Lautsprecher when there is something to stop.
     */
    private static boolean klang;
    /**
     * Posts the stop timer to the main thread, whichever thread started the playback.
     */
    private static final Handler HAUPT = new Handler(Looper.getMainLooper());
    private static final Runnable KLANG_ENDE = new Runnable() {
        @Override
        public void run() {
            klangStoppen();
        }
    };

    /**
     * Every setting in this class lives in this one private file, under keys built from the level
     * name.
     */
    private static SharedPreferences werte(Context kontext) {
        return kontext.getSharedPreferences("druck", Context.MODE_PRIVATE);
    }

    /** Nur bekannte Stufen, sonst null. */
    static String wort(String roh) {
        // Exact, case-sensitive match. Null or any other text gives null, which von turns into its
        // default.
        if (STILL.equals(roh) || NORMAL.equals(roh) || ALARM.equals(roh)) return roh;
        return null;
    }

    /** Die gültige Stufe oder die Vorgabe. */
    static String von(String prio, String vorgabe) {
        String w = wort(prio);
        return w != null ? w : vorgabe;
    }

    static int titel(String stufe) {
        if (STILL.equals(stufe)) return R.string.stufe_still;
        if (ALARM.equals(stufe)) return R.string.stufe_alarm;
        return R.string.stufe_normal;
    }

    static long dauer(String stufe) {
        // An alarm level may ring for up to 45 seconds. The other levels use the 12-second
        // ringtone limit.
        return ALARM.equals(stufe) ? 45_000L : KLINGELTON_MS;
    }

    /**
     * Die Stufen je Meldungsart aus einer Antwort merken, damit sie auch offline bekannt sind.
     */
    static void cacheMerken(Context kontext, JSONObject antwort) {
        try {
            // A missing response or a missing "arten" array leaves the old cache untouched.
            JSONArray arten = antwort == null ? null : antwort.optJSONArray("arten");
            if (arten == null) return;
            JSONObject map = new JSONObject();
            for (int i = 0; i < arten.length(); i++) {
                JSONObject eintrag = arten.getJSONObject(i);
                // Entries with an unknown level are skipped. Duplicate keys keep the last value. A
                // missing key is stored under "".
                String wert = wort(eintrag.optString("stufe", ""));
                if (wert != null) map.put(eintrag.optString("schluessel", ""), wert);
            }
            // The whole map is replaced rather than merged, so kinds that no longer appear in the
            // response lose their cached level. If any entry throws, the old cache stays as it
            // was.
            werte(kontext).edit().putString(WERT_CACHE, map.toString()).apply();
        } catch (Exception ignoriert) {
        }
    }

    /** Die zuletzt gemerkte Stufe, sonst die Vorgabe. */
    static String ausCache(Context kontext, String schluessel, String vorgabe) {
        try {
            // With no cache yet, the default "{}" yields an empty map, so the caller's default is
            // returned.
            JSONObject map = new JSONObject(werte(kontext).getString(WERT_CACHE, "{}"));
            return von(map.optString(schluessel, ""), vorgabe);
        } catch (Exception ignoriert) {
            return vorgabe;
        }
    }

    /** Im Gespräch nur vibrieren statt tönen (Standard: an). */
    static boolean telefonatDezent(Context kontext) {
        return werte(kontext).getBoolean(WERT_DEZENT, true);
    }

    static void telefonatDezentSetzen(Context kontext, boolean an) {
        werte(kontext).edit().putBoolean(WERT_DEZENT, an).apply();
    }

    /** Läuft die Ansicht eines Betreibers (Pfad mit /b/)? */
    private static boolean betreiberHandy(Context kontext) {
        String b = AnrufDienst.ansichtBasis(kontext);
        return b != null && b.contains("/b/");
    }

    /**
     * Die gespeicherte Tonart der Stufe; sonst aus bei still, Alarm bei alarm auf einem
     * Betreiber-Handy, ansonsten Klingelton.
     */
    static String tonart(Context kontext, String stufe) {
        // The key takes the form stufe_<level>_tonart. A stored value other than the three known
        // modes is treated as unset and falls through to the defaults below.
        String gespeichert = werte(kontext).getString("stufe_" + stufe + "_tonart", "");
        if (TONART_AUS.equals(gespeichert) || TONART_KLINGELTON.equals(gespeichert)
                || TONART_ALARM.equals(gespeichert)) {
            return gespeichert;
        }
        if (STILL.equals(stufe)) return TONART_AUS;
        if (ALARM.equals(stufe) && betreiberHandy(kontext)) return TONART_ALARM;
        return TONART_KLINGELTON;
    }

    /** Aus, Klingelton oder Alarm für diese Stufe. */
    static void tonartSetzen(Context kontext, String stufe, String tonart) {
        werte(kontext).edit().putString("stufe_" + stufe + "_tonart", tonart).apply();
    }

    /** Lautstärke der Stufe in Prozent (10-100). */
    static int laut(Context kontext, String stufe) {
        // Stored values are clamped again on read. With nothing stored, the result is 100.
        return Math.max(10, Math.min(100, werte(kontext).getInt("stufe_" + stufe + "_laut", 100)));
    }

    /** Lautstärke der Stufe in Prozent setzen, begrenzt auf 10-100. */
    static void lautSetzen(Context kontext, String stufe, int prozent) {
        werte(kontext).edit().putInt("stufe_" + stufe + "_laut",
                Math.max(10, Math.min(100, prozent))).apply();
    }

    /** Standard: vibrieren außer bei still. */
    static boolean vibration(Context kontext, String stufe) {
        // With nothing stored, still does not vibrate and normal and alarm do.
        return werte(kontext).getBoolean("stufe_" + stufe + "_vib", !STILL.equals(stufe));
    }

    /** den Schalter pro Stufe umlegen */
    static void vibrationSetzen(Context kontext, String stufe, boolean an) {
        werte(kontext).edit().putBoolean("stufe_" + stufe + "_vib", an).apply();
    }

    /** Ist gerade jemand am Telefon? */
    static boolean imGespraech(Context kontext) {
        try {
            AudioManager am = (AudioManager) kontext.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // A ringing phone (MODE_RINGTONE) counts as being in a call, as do voice and
                // communication calls.
                int modus = am.getMode();
                if (modus == AudioManager.MODE_IN_CALL || modus == AudioManager.MODE_IN_COMMUNICATION
                        || modus == AudioManager.MODE_RINGTONE) {
                    return true;
                }
            }
        } catch (Exception ignoriert) {
        }
        // zweite Prüfung über den Telefondienst
        try {
            // The telephony check runs only when the phone state permission is granted. Any
            // exception in either check counts as not in a call.
            if (kontext.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telefon =
                        (TelephonyManager) kontext.getSystemService(Context.TELEPHONY_SERVICE);
                if (telefon != null && telefon.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    return true;
                }
            }
        } catch (Exception ignoriert) {
        }
        return false;
    }

    /** Eine bekannte Kategorie bleibt, sonst "bestellung". */
    static String kategorieFuer(String stufe, String kategorie) {
        // The level is not used; the choice depends only on whether TonBibliothek knows the
        // category.
        if (TonBibliothek.kategorieNr(kategorie) >= 0) return kategorie;
        return "bestellung";
    }

    static synchronized int probeMeldung(Context kontext, String kategorie) {
        // The level comes from the cached level of the category's message kind, with alarm as the
        // default. Still is raised to normal so that a sample always makes a sound.
        String stufe = ausCache(kontext, TonBibliothek.meldungsart(kategorie), ALARM);
        if (STILL.equals(stufe)) stufe = NORMAL;
        return spielen(kontext, stufe, AnrufTon.PROBE_MS, true, kategorie, true);
    }

    /**
     * Synchronized on the class, like anrufAlarmSpielen's block, so two playback requests never
     * interleave their stop and start steps.
     */
    static synchronized int abspielen(Context kontext, String stufe, long dauerMs,
                                      boolean probe) {
        return abspielen(kontext, stufe, dauerMs, probe, null);
    }

    static synchronized int abspielen(Context kontext, String stufe, long dauerMs,
                                      boolean probe, String kategorie) {
        // An unknown or null level is played as normal.
        return spielen(kontext, von(stufe, NORMAL), dauerMs, probe, kategorie, false);
    }

    private static int spielen(Context kontext, String stufe, long dauerMs,
                               boolean probe, String kategorie, boolean immerHoerbar) {
        Context app = kontext.getApplicationContext();

        // im Gespräch nur vibrieren
        if (!probe && telefonatDezent(app) && imGespraech(app)) {
            if (vibration(app, stufe) || ALARM.equals(stufe)) kurzVibrieren(app, ALARM.equals(stufe));
            return STUMM;
        }

        String tonart = tonart(app, stufe);
        // die Hörprobe einer Meldung soll immer zu hören sein
        if (immerHoerbar && TONART_AUS.equals(tonart)) tonart = TONART_KLINGELTON;
        boolean vib = vibration(app, stufe);

        // Vibration folgt dem Schalter, nicht der Tonart
        if (TONART_AUS.equals(tonart)) {
            if (vib) kurzVibrieren(app, ALARM.equals(stufe));
            return STUMM;
        }

        Uri bib = TonBibliothek.uri(app, kategorieFuer(stufe, kategorie));
        // The alarm mode stops any one-shot ringtone first, then hands looping playback to
        // AnrufTon. Samples are capped at 4 seconds.
        if (TONART_ALARM.equals(tonart)) {
            klangStoppen();  // Klingelton und Alarm sollen sich nicht überlagern
            // Prozent der Stufe auf die Lautstärkeschritte umrechnen, mindestens 1
            int schritte = Math.max(1, Math.round(laut(app, stufe) / 100f * AnrufTon.hoechsteStufe(app)));
            return AnrufTon.spielenUri(app, "kunde", bib,
                    schritte, vib, probe ? AnrufTon.PROBE_MS : dauerMs) ? SCHLEIFE : FEHLER;
        }

        // bei der Hörprobe den Grund melden, warum das Gerät stumm bleibt
        String stumm = !probe || ALARM.equals(stufe) ? null
                : TonBibliothek.stummGrund(app, AudioManager.STREAM_NOTIFICATION);

        String praefix = "Hoerprobe ";
        if (stumm != null) {
            klangStoppen();
            // When the device would stay silent, the sample goes to the fallback instead, so the
            // user hears something and the reason is passed on with it.
            return TonBibliothek.rueckfall(app, praefix + kategorieFuer(stufe, kategorie),
                    stumm, AnrufTon.PROBE_MS) ? SCHLEIFE : FEHLER;
        }

        int erg = klingeltonSpielen(app, stufe, bib);
        if (erg == EINMAL) {
            // Vibration is added only when the one-shot ringtone actually started.
            if (vib) kurzVibrieren(app, ALARM.equals(stufe));
        } else {
            // Klingelton spielt nicht: Rückfall
            return TonBibliothek.rueckfall(app, (probe ? praefix : "") + kategorieFuer(stufe, kategorie),
                    "Klingelton spielt nicht",
                    probe ? AnrufTon.PROBE_MS : KLINGELTON_MS) ? SCHLEIFE : FEHLER;
        }
        // This is always EINMAL here, because every other result has already returned through the
        // fallback.
        return erg;
    }

    static int anrufAlarmSpielen(Context kontext, String art, long dauerMs) {
        // Uses the same class lock as the synchronized static methods, so it cannot overlap
        // abspielen or stoppen.
        synchronized (Stufen.class) {
            Context app = kontext.getApplicationContext();
            // im Gespräch nur stark vibrieren
            if (telefonatDezent(app) && imGespraech(app)) {
                kurzVibrieren(app, true);
                return STUMM;
            }
            return AnrufTon.spielen(app, art, dauerMs) ? SCHLEIFE : FEHLER;
        }
    }

    /**
     * Den Klingelton einmal abspielen; nach KLINGELTON_MS wird er gestoppt.
     */
    private static int klingeltonSpielen(Context kontext, String stufe, Uri bib) {
        try {
            // Stops the previous one-shot ringtone and its timer before anything else, even when
            // the URI below turns out to be null.
            klangStoppen();
            if (bib == null) return FEHLER;
            // Alarm-Stufe über den Alarm-Kanal, sonst über die Benachrichtigung
            int nutzung = ALARM.equals(stufe)
                    ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION;
            // The volume is passed as a fraction, for example 70 % becomes 0.7f.
            boolean hoerbar = Lautsprecher.einmal(kontext, bib, nutzung, laut(kontext, stufe) / 100f);
            if (!hoerbar) return FEHLER;
            klang = true;
            // The old timer is removed before the new one is posted, so only one stop is ever
            // pending and it fires 12 seconds after the latest start.
            HAUPT.removeCallbacks(KLANG_ENDE);
            HAUPT.postDelayed(KLANG_ENDE, KLINGELTON_MS);
            return EINMAL;
        } catch (Exception ignoriert) {
            return FEHLER;
        }
    }

    private static synchronized void klangStoppen() {
        // The pending timer is always removed, even when no ringtone is flagged as playing.
        HAUPT.removeCallbacks(KLANG_ENDE);
        if (klang) {
            Lautsprecher.einmalStoppen();
            klang = false;
        }
    }

    static synchronized void stoppen(Context kontext) {
        // Stops both the one-shot ringtone and whatever AnrufTon is playing.
        klangStoppen();
        AnrufTon.stoppen(kontext);
    }

    /** Kurz vibrieren; stark = Alarm-Muster. */
    private static void kurzVibrieren(Context kontext, boolean stark) {
        try {
            Vibrator motor = (Vibrator) kontext.getSystemService(Context.VIBRATOR_SERVICE);
            if (motor == null || !motor.hasVibrator()) return;
            VibrationEffect effekt;
            if (stark) {
                // Waveform timings: no delay, 350 ms on, 150 ms off, 350 ms on. Repeat index -1
                // plays it once. The one-shot below uses -1 as the default amplitude.
                effekt = VibrationEffect.createWaveform(new long[]{0, 350, 150, 350}, -1);
            } else {
                effekt = VibrationEffect.createOneShot(300, -1);
            }
            // From API 33 the usage is given through VibrationAttributes. Older versions take the
            // same usage through AudioAttributes.
            if (Build.VERSION.SDK_INT >= 33) {
                motor.vibrate(effekt, VibrationAttributes.createForUsage(
                        stark ? VibrationAttributes.USAGE_ALARM : VibrationAttributes.USAGE_NOTIFICATION));
            } else {
                motor.vibrate(effekt, new AudioAttributes.Builder()
                        .setUsage(stark ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION)
                        .build());
            }
        } catch (Exception ignoriert) {
        }
    }
}
