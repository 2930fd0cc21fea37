package at.evrero.druck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Beendet den Anrufton, etwa ueber die Stopptaste der Benachrichtigung.
 */
public class AnrufTonAus extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        // The receiver's own context is passed so the volume can be restored even when no playback
        // context is stored in this process.
        AnrufTon.stoppen(c);
    }
}
