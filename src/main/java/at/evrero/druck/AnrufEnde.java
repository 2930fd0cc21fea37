package at.evrero.druck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Empfängt PHONE_STATE: nimmt bei Ruhe die Erkennung weg, reicht den Zustand an AnrufWaehlen
 * weiter und meldet sonst, bei eingeschalteter Meldung, Gespräch oder Ende an AnrufDienst.
 */
public class AnrufEnde extends BroadcastReceiver {

  @Override
  public void onReceive(Context kontext, Intent absicht) {
    try {
      if (absicht == null || !TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(absicht.getAction())) return;
      Context app = kontext.getApplicationContext();
      String status = absicht.getStringExtra(TelephonyManager.EXTRA_STATE);
      if (status == null) return;

      // The detection is removed on idle even when reporting is switched off.
      if (TelephonyManager.EXTRA_STATE_IDLE.equals(status)) PushAnmeldung.erkennungWeg(app);
      // goAsync keeps the broadcast alive for the asynchronous work. Every path below must finish
      // dank once.
      PendingResult dank = goAsync();
      // When telefonZustand returns true, this receiver leaves dank to it.
      if (AnrufWaehlen.telefonZustand(app, status, dank)) return;
      if (!AnrufDienst.eingeschaltet(app)) { dank.finish(); return; }

      String ereignis;
      if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(status)) ereignis = "gespraech";
      else if (TelephonyManager.EXTRA_STATE_IDLE.equals(status)) ereignis = "beendet";
      else { dank.finish(); return; }                 // RINGING: nichts zu melden

      AnrufDienst.zustandMelden(app, ereignis, dank);
    } catch (Exception ignorieren) {
    }
  }
}
