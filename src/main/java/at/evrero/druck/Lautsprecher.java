/*
 * Routes the app's own sounds to the phone's built-in speaker and lists which external audio
 * outputs are attached. eingebaut finds the speaker device, and both anheften overloads set it as
 * the preferred device of a MediaPlayer or AudioTrack; when no speaker is found, the player keeps
 * the default route. einmal plays one sound file, and schlaege synthesizes a tone sequence from
 * JSON into 16-bit PCM. Each of the two keeps its single active player in a static field, guarded
 * by the class lock, and stops the previous player before starting a new one. extern lists the
 * output devices that art recognizes as external.
 */
package at.evrero.druck;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ausgabe ueber den EINGEBAUTEN Lautsprecher des Handys.
 */
final class Lautsprecher {

    /**
     * Not instantiable; only the static methods are used.
     */
    private Lautsprecher() {
    }

    /** Der eingebaute Lautsprecher - notfalls der abgesicherte eingebaute (ab API 30), sonst null. */
    static AudioDeviceInfo eingebaut(Context kontext) {
        // Any failure while querying the audio service ends in null, so callers fall back to the
        // default route.
        try {
            AudioManager am = (AudioManager) kontext.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (am == null) {
                return null;
            }
            AudioDeviceInfo sicher = null;
            // A TYPE_BUILTIN_SPEAKER device is returned as soon as it is seen. The safe speaker is
            // only remembered, so it is used only when no regular speaker exists, and if several
            // are listed the last one is kept.
            for (AudioDeviceInfo geraet : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (geraet.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    return geraet;
                }
                // TYPE_BUILTIN_SPEAKER_SAFE exists only from API 30, hence the version check
                // before comparing with it.
                if (Build.VERSION.SDK_INT >= 30
                        && geraet.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE) {
                    sicher = geraet;
                }
            }
            return sicher;
        } catch (Exception ignoriert) {
            return null;
        }
    }

    /** Bevorzugt den eingebauten Lautsprecher fuer einen Player. */
    static void anheften(Context kontext, MediaPlayer player) {
        if (player == null) {
            return;
        }
        // setPreferredDevice is only a preference; when no speaker is found or the call throws,
        // the player keeps the system routing.
        try {
            AudioDeviceInfo geraet = eingebaut(kontext);
            if (geraet != null) {
                player.setPreferredDevice(geraet);
            }
        } catch (Exception ignoriert) {
            // dann bleibt es beim Standardweg
        }
    }

    /** Dasselbe fuer eine AudioTrack-Spur. */
    static void anheften(Context kontext, AudioTrack spur) {
        if (spur == null) {
            return;
        }
        // As in the MediaPlayer overload, a missing speaker or a failing call leaves the track on
        // the default route.
        try {
            AudioDeviceInfo geraet = eingebaut(kontext);
            if (geraet != null) {
                spur.setPreferredDevice(geraet);
            }
        } catch (Exception ignoriert) {
            // Standardweg bleibt
        }
    }

    /** Kurze deutsche Bezeichnung eines Audiogeraetetyps. */
    private static String art(int typ) {
        // Returns a label only for external output types. null marks a type that extern must skip,
        // such as the built-in speaker or the earpiece.
        switch (typ) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "Headset";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "Kopfhoerer";
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
                return "Line-Ausgang";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                return "Digitalausgang";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "Bluetooth";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "Bluetooth-Headset";
            case AudioDeviceInfo.TYPE_HDMI:
                return "HDMI";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB-Headset";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "USB-Audiogeraet";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return "USB-Zubehoer";
            case AudioDeviceInfo.TYPE_AUX_LINE:
                return "AUX";
            case AudioDeviceInfo.TYPE_DOCK:
                return "Dock";
            default:
                // The BLE headset and speaker constants exist only from API 31, so older versions
                // treat those values as unknown and return null.
                if (Build.VERSION.SDK_INT >= 31
                        && (typ == AudioDeviceInfo.TYPE_BLE_HEADSET
                                || typ == AudioDeviceInfo.TYPE_BLE_SPEAKER)) {
                    return "Bluetooth";
                }
                // alles andere, etwa eingebauter Lautsprecher oder Telefonhoerer
                return null;
        }
    }

    /**
     * Externe Tonausgaben des Handys, durch Komma getrennt.
     * null, wenn keine erkannt wird.
     */
    static String extern(Context kontext) {
        try {
            AudioManager am = (AudioManager) kontext.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (am == null) {
                return null;
            }
            // Entries are joined with a comma and a space; for example, a wired headset plus a
            // Bluetooth device named Box gives "Headset, Bluetooth (Box)".
            StringBuilder text = new StringBuilder();
            for (AudioDeviceInfo geraet : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                String bezeichnung = art(geraet.getType());
                if (bezeichnung == null) {
                    continue;
                }
                // The product name is optional: null, blank or a throwing getProductName all lead
                // to the bare label.
                String produkt = "";
                try {
                    CharSequence name = geraet.getProductName();
                    if (name != null) {
                        produkt = name.toString().trim();
                    }
                } catch (Exception egal) {
                    produkt = "";
                }
                String eintrag = produkt.isEmpty()
                        ? bezeichnung : bezeichnung + " (" + produkt + ")";
                // Duplicates are dropped by a substring search on the text built so far, so
                // identical devices appear once. A plain "Bluetooth" entry is also skipped when an
                // entry such as "Bluetooth-Headset" already contains it.
                if (text.indexOf(eintrag) < 0) {
                    if (text.length() > 0) {
                        text.append(", ");
                    }
                    text.append(eintrag);
                }
            }
            // An empty result becomes null, so callers test for null rather than an empty string.
            return text.length() != 0 ? text.toString() : null;
        } catch (Exception ignoriert) {
            return null;
        }
    }

    /**
     * The single-tone player currently playing, or null; it is read and written only under the
     * class lock, in the synchronized methods and the completion listener.
     */
    private static MediaPlayer einmal;

    /** Beendet den laufenden Einzelton. */
    static synchronized void einmalStoppen() {
        // The field is cleared before stop and release, so no other call can reach a player that
        // is being released.
        MediaPlayer player = einmal;
        einmal = null;
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception ignoriert) {
            // war er schon fertig
        }
        try {
            player.release();
        } catch (Exception ignoriert) {
        }
    }

    /**
     * Genau einen Ton ueber den eingebauten Lautsprecher spielen; ein
     * laufender Einzelton wird vorher beendet.
     *
     * @return true, wenn etwas zu spielen begonnen hat
     */
    static synchronized boolean einmal(Context kontext, Uri ton, int usage, float laut) {
        // Any previous single tone is stopped first, even when ton is null and nothing new is
        // played.
        einmalStoppen();
        if (ton == null) {
            return false;
        }
        // The application context is used for the data source and routing, so the player does not
        // hold on to the caller's context.
        Context anwendung = kontext.getApplicationContext();
        MediaPlayer player = null;
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(anwendung, ton);
            anheften(anwendung, player);
            player.setVolume(laut, laut);
            // On completion the player releases itself. The field is cleared only if it still
            // points to this player, so a newer tone started in the meantime stays registered.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer beendet) {
                    synchronized (Lautsprecher.class) {
                        if (einmal == beendet) {
                            einmal = null;
                        }
                    }
                    try {
                        beendet.release();
                    } catch (Exception ignoriert) {
                    }
                }
            });
            // prepare runs synchronously. The field is set only after start succeeded, so a
            // failing file leaves einmal null and the half-built player is released below.
            player.prepare();
            player.start();
            einmal = player;
            return true;
        } catch (Exception fehler) {
            if (player != null) {
                try {
                    player.release();
                } catch (Exception ignoriert) {
                }
            }
            return false;
        }
    }

    /**
     * The AudioTrack of the current tone sequence, replaced by each successful schlaege call.
     */
    private static AudioTrack spur;

    /**
     * Toene aus der Webansicht: die Tonfolge aus dem JSON (ms, pause, hz,
     * weich) berechnet die App selbst (Rechteck oder, wenn weich, Sinus,
     * mit kurzem Anlauf und Abklingen) und spielt sie ueber den
     * eingebauten Lautsprecher. Ein neuer Auftrag unterbricht den alten.
     */
    static synchronized boolean schlaege(Context kontext, String json, int laut) {
        AudioTrack track = null;
        try {
            JSONArray liste = new JSONArray(json);
            // Empty lists and lists with more than 64 entries are rejected before any audio is
            // computed.
            if (liste.length() == 0 || liste.length() > 64) {
                return false;
            }
            final int RATE = 22050;
            int gesamt = 0;
            // The first pass sizes the buffer: each entry takes its clamped tone length, a 30 ms
            // gap and its pause. For example, ms 100 and pause 0 give (100+30)*22050/1000 = 2866
            // samples.
            for (int i = 0; i < liste.length(); i++) {
                JSONObject eintrag = liste.getJSONObject(i);
                int ms = Math.max(20, Math.min(5000, eintrag.optInt("ms", 100)));
                int pause = Math.max(0, Math.min(5000, eintrag.optInt("pause", 0)));
                gesamt += (ms + 30 + pause) * RATE / 1000;
            }
            // A sequence may last at most 30 seconds, which is 661500 samples at 22050 Hz; longer
            // ones are refused rather than cut.
            if (gesamt <= 0 || gesamt > RATE * 30) {
                return false;
            }
            short[] pcm = new short[gesamt];
            int pos = 0;
            // laut is clamped to 0..100 and scaled to 0..1.
            double lautstaerke = Math.max(0, Math.min(100, laut)) / 100.0;
            for (int i = 0; i < liste.length(); i++) {
                JSONObject eintrag = liste.getJSONObject(i);
                // The second pass clamps exactly like the first, so the positions line up with the
                // computed buffer size.
                int ms = Math.max(20, Math.min(5000, eintrag.optInt("ms", 100)));
                int pause = Math.max(0, Math.min(5000, eintrag.optInt("pause", 0)));
                double hz = Math.max(50, Math.min(8000, eintrag.optDouble("hz", 880)));
                boolean weich = eintrag.optBoolean("weich", false);
                // Square waves use half the volume and sine waves 0.85 of it, but never less than
                // 0.004, which keeps the decay base below finite. At volume 100, a square wave
                // peaks at 0.5.
                double stark = Math.max(0.004, lautstaerke * (weich ? 0.85 : 0.5));
                int samples = ms * RATE / 1000;
                // Attack length is 22050*12/1000 = 264 samples, about 12 ms.
                int anlauf = Math.max(1, RATE * 12 / 1000);
                // The pos + k bound keeps writes inside pcm if integer rounding lets the positions
                // run ahead of the first-pass total.
                for (int k = 0; k < samples && pos + k < pcm.length; k++) {
                    double zeit = k / (double) RATE;
                    double welle = Math.sin(2 * Math.PI * hz * zeit);
                    if (!weich) {
                        welle = welle >= 0 ? 1.0 : -1.0; // Rechteck; weich bleibt Sinus
                    }
                    // The envelope rises linearly over the attack, then decays exponentially so
                    // that stark times the envelope falls from stark to 0.0001 by the end of the
                    // tone. For stark 0.5, the factor goes from 1 down to 0.0002.
                    double huellkurve = k < anlauf
                            ? k / (double) anlauf
                            : Math.pow(0.0001 / stark, (k - anlauf) / (double) Math.max(1, samples - anlauf));
                    // Values are scaled to the 16-bit range. Samples never written stay zero and
                    // form the gaps and pauses.
                    pcm[pos + k] = (short) Math.round(welle * stark * huellkurve * Short.MAX_VALUE);
                }
                pos += (pause + 30) * RATE / 1000 + samples;
            }
            // The old sequence is stopped only here, after parsing and synthesis succeeded, so
            // invalid JSON leaves it playing.
            stoppenSchlaege();
            // MODE_STATIC with a buffer of exactly pcm.length*2 bytes (two per 16-bit sample)
            // means the whole sequence is written once before play.
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(pcm.length * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build();
            track.write(pcm, 0, pcm.length);
            anheften(kontext.getApplicationContext(), track);
            track.play();
            spur = track;
            return true;
        } catch (Exception fehler) {
            // A track built before the failure is released. The recorded error names only the
            // exception class.
            if (track != null) track.release();
            Fernhilfe.fehlerMerken("Ton Webansicht ueber Lautsprecher ging nicht ("
                    + fehler.getClass().getSimpleName() + ")");
            return false;
        }
    }

    /**
     * Called only from inside schlaege, so it runs under the class lock. The field is cleared
     * before the track is stopped and released.
     */
    private static void stoppenSchlaege() {
        AudioTrack track = spur;
        spur = null;
        if (track == null) {
            return;
        }
        try {
            track.stop();
        } catch (Exception ignoriert) {
            // war er schon fertig
        }
        try {
            track.release();
        } catch (Exception ignoriert) {
        }
    }
}
