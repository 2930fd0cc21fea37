package at.evrero.druck;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.TelecomManager;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AnrufDienst extends CallScreeningService {

  static final String WERT_AN = "anrufe_melden";
  private static final String WERT_ID = "anruf_id";
  private static final String WERT_START = "anruf_start";
  private static final String WERT_WARTET_GESPRAECH = "anruf_wartet_gespraech";
  private static final String WERT_WARTET_BEENDET = "anruf_wartet_beendet";
  private static final String WERT_PROBE = "anruf_probe";

  /** Wie lange ein noch kennungsloser Zustand gemerkt wird. */
  private static final long WARTEN_MS = 60000;

  /** Wie lange ein gemerkter Anruf als "jetzt" gilt: drei Stunden. */
  private static final long ANRUF_GILT_MS = 3L * 60 * 60 * 1000;

  @Override
  public void onScreenCall(Call.Details anrufDetails) {
    // Jeden Anruf sofort und unverändert durchlassen — das hier ist nur Mitlesen.
    try {
      // The call is let through with a default response before anything else, so reporting can
      // never hold up or block a call. Its failure is swallowed so the reporting below still runs.
      respondToCall(anrufDetails, new CallResponse.Builder().build());
    } catch (Exception ignorieren) {
    }

    try {
      if (!eingeschaltet(this)) return;
      // getCallDirection and the call screening role need API 29.
      if (Build.VERSION.SDK_INT < 29) return;

      // Nur eingehende Anrufe mit sichtbarer Nummer.
      if (anrufDetails.getCallDirection() != Call.Details.DIRECTION_INCOMING) return;
      if (anrufDetails.getHandlePresentation() != TelecomManager.PRESENTATION_ALLOWED) return;

      Uri rufnummer = anrufDetails.getHandle();
      if (rufnummer == null || !"tel".equalsIgnoreCase(rufnummer.getScheme())) return;
      String nummer = rufnummer.getSchemeSpecificPart();
      if (nummer == null || nummer.trim().isEmpty()) return;

      // Neuer Anruf: alte Kennung vergessen, Stoppuhr neu stellen.
      einstellungen(this).edit()
          .remove(WERT_ID)
          .putLong(WERT_START, System.currentTimeMillis())
          .remove(WERT_WARTET_GESPRAECH)
          .remove(WERT_WARTET_BEENDET)
          .apply();

      // In der neuen Anzeige (/b/) die Erkennung sofort zeigen, noch ohne Antwort des Servers.
      String basis = ansichtBasis(getApplicationContext());
      // Only addresses of the /b/ form show the detection. /m/ addresses just report.
      if (basis != null && basis.contains("/b/")) {
        PushAnmeldung.erkennungZeigen(getApplicationContext(), nummer, null);
      }

      // No callback, so a real call is queued if AnrufJob.planen accepts it.
      melden(getApplicationContext(), nummer, false, null);
    } catch (Exception ignorieren) {
    }
  }

  static SharedPreferences einstellungen(Context kontext) {
    return kontext.getSharedPreferences("druck", Context.MODE_PRIVATE);
  }

  /** Darf die App Anrufe melden? false, bis es ausdrücklich eingeschaltet wird. */
  static boolean eingeschaltet(Context kontext) {
    return einstellungen(kontext).getBoolean(WERT_AN, false);
  }

  static void schalten(Context kontext, boolean an) {
    einstellungen(kontext).edit().putBoolean(WERT_AN, an).apply();
  }

  // ── Stand ──────────────────────────────────────────────────────────────────

  static boolean androidGenug() {
    return Build.VERSION.SDK_INT >= 29;
  }

  static boolean rolleDa(Context kontext) {
    if (Build.VERSION.SDK_INT < 29) return false;
    try {
      RoleManager verwaltung = kontext.getSystemService(RoleManager.class);
      return verwaltung != null
          && verwaltung.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
    } catch (Exception ignorieren) {
      return false;
    }
  }

  static boolean kontakteDa(Context kontext) {
    return kontext.checkSelfPermission(Manifest.permission.READ_CONTACTS)
        == PackageManager.PERMISSION_GRANTED;
  }

  static boolean telefonstatusDa(Context kontext) {
    return kontext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
        == PackageManager.PERMISSION_GRANTED;
  }

  /** Ob die Meldung eingeschaltet ist und welche Rechte und Einstellungen vorhanden sind. */
  static JSONObject stand(Context kontext) {
    JSONObject o = new JSONObject();
    try {
      o.put("an", eingeschaltet(kontext));
      o.put("android", androidGenug());
      o.put("rolle", rolleDa(kontext));
      o.put("kontakte", kontakteDa(kontext));
      o.put("telefonstatus", telefonstatusDa(kontext));
      o.put("anrufen", AnrufWaehlen.anrufenDa(kontext));
      o.put("benachrichtigungen", AnrufWaehlen.benachrichtigungenDa(kontext));
      o.put("akkuFrei", akkuFrei(kontext));
      // audioExtern is only present when true, never written as false.
      if (Lautsprecher.extern(kontext) != null) o.put("audioExtern", true);
    } catch (Exception ignorieren) {
    }
    return o;
  }

  /** Ist die App vom Energiesparen ausgenommen? */
  static boolean akkuFrei(Context kontext) {
    try {
      PowerManager verwaltung = kontext.getSystemService(PowerManager.class);
      return verwaltung != null && verwaltung.isIgnoringBatteryOptimizations(kontext.getPackageName());
    } catch (Exception ignorieren) {
      return false;
    }
  }

  /** Was der letzte Probeversuch ergab; "" wenn nichts gemerkt ist. */
  static String probeErgebnis(Context kontext) {
    return einstellungen(kontext).getString(WERT_PROBE, "");
  }

  static void probeErgebnisSetzen(Context kontext, String was) {
    // null is stored as "", the same as nothing stored.
    einstellungen(kontext).edit().putString(WERT_PROBE, was == null ? "" : was).apply();
  }

  // ── Zugang und Senden ──────────────────────────────────────────────────────

  /** Die Adresse der Ansicht, verkürzt auf den Teil bis zur Kennung (/m/ oder /b/ plus UUID). */
  static final Pattern ANSICHT_BASIS =
      Pattern.compile("^(https?://[^/?#]+/(?:m|b)/[0-9a-fA-F-]{36})(?:[/?#].*)?$");

  /** Die gemerkte Adresse auf ihre Basis zurückgeführt; null wenn sie nicht passt. */
  static String ansichtBasis(Context kontext) {
    String adresse = MainActivity.adresseLesen(kontext);
    if (adresse == null) return null;
    Matcher treffer = ANSICHT_BASIS.matcher(adresse);
    return treffer.matches() ? treffer.group(1) : null;
  }

  /** Rückmeldung für melden(): HTTP-Code (oder -1/-2) und der "satz" der Antwort. */
  interface Rueckruf {
    void fertig(int code, String satz);
  }

  /**
   * Meldet einen Anruf (oder bei {probe} nur eine Probe ohne Nummer). Echte Anrufe ohne
   * Rückruf gehen, wenn möglich, über die Warteschlange.
   */
  static void melden(Context kontext, String nummer, boolean probe, Rueckruf rueckruf) {
    JSONObject auftrag = new JSONObject();
    try {
      if (probe) auftrag.put("probe", true);
      else auftrag.put("nummer", nummer);
    } catch (Exception ignorieren) {
    }
    // Only plain call reports go through the queue. Probes and calls with a callback are always
    // sent directly.
    if (!probe && rueckruf == null && AnrufJob.planen(kontext, "/anruf", auftrag, 1)) return;

    // nochmal is !probe: probes are not repeated after a network error.
    senden(kontext, "/anruf", auftrag, !probe, new Antwort() {
      @Override public void da(int code, JSONObject antwort) {
        // Eine Probe berührt die gemerkte Kennung und die Erkennung nicht.
        if (!probe && code == 200 && antwort != null) {
          String kennung = antwort.optString("anruf", "");
          if (!kennung.isEmpty()) kennungMerken(kontext, kennung);
          erkennungAusAntwort(kontext, nummer, antwort);
        }
        if (rueckruf != null) {
          rueckruf.fertig(code, antwort != null ? antwort.optString("satz", "") : "");
        }
      }
    });
  }

  /** Zeigt in der neuen Anzeige die Erkennung aus einer erfolgreichen Antwort. */
  static void erkennungAusAntwort(Context kontext, String nummer, JSONObject antwort) {
    String basis = ansichtBasis(kontext);
    if (basis == null || !basis.contains("/b/")) return;
    if (antwort == null || !antwort.optBoolean("ok", false)) return;

    PushAnmeldung.erkennungZeigen(kontext, nummer, antwort);
  }

  /**
   * Merkt die Kennung für den laufenden Anruf. Sind Gespräch oder Ende schon vorgemerkt,
   * werden sie jetzt mit der Kennung nachgesendet.
   */
  static void kennungMerken(Context kontext, String kennung) {
    SharedPreferences einst = einstellungen(kontext);
    long start = einst.getLong(WERT_START, 0);
    // The 180000 ms here (three minutes) is separate from WARTEN_MS (60 s) and ANRUF_GILT_MS
    // (three hours). An id that arrives more than three minutes after the call began is dropped,
    // not stored.
    if (start == 0 || System.currentTimeMillis() - start > 180000L) {
      // Kein passender Anruf gemerkt — lieber nichts zuordnen.
      return;
    }

    boolean gespraech = einst.getBoolean(WERT_WARTET_GESPRAECH, false);
    boolean beendet   = einst.getBoolean(WERT_WARTET_BEENDET, false);

    SharedPreferences.Editor aufraeumen = einst.edit()
        .remove(WERT_WARTET_GESPRAECH)
        .remove(WERT_WARTET_BEENDET);
    // If the end was already noted, id and start are cleared instead of stored, so a later state
    // for this call finds nothing and sends nothing.
    if (beendet) aufraeumen.remove(WERT_ID).remove(WERT_START);
    else         aufraeumen.putString(WERT_ID, kennung);
    aufraeumen.apply();

    // Waiting states go out only after the flags are cleared. Talking is sent before the end.
    if (gespraech) zustandSenden(kontext, kennung, "gespraech", null);
    if (beendet)   zustandSenden(kontext, kennung, "beendet", null);
  }

  /**
   * Meldet, dass ein gemerkter Anruf ein Gespräch erreicht hat oder zu Ende ist.
   *
   * Fehlt die Kennung noch, wird der Zustand innerhalb von {WARTEN_MS} nach Anrufbeginn
   * vorgemerkt; Anrufe älter als {ANRUF_GILT_MS} werden nicht mehr gemeldet.
   */
  static void zustandMelden(Context kontext, String zustand, BroadcastReceiver.PendingResult fertig) {
    SharedPreferences einst = einstellungen(kontext);
    String kennung = einst.getString(WERT_ID, "");
    long start = einst.getLong(WERT_START, 0);
    long nun = System.currentTimeMillis();

    // A start of 0 means no call is noted. Every return path in this method finishes fertig (when
    // non-null) exactly once, directly or through the send callback.
    if (start == 0 || nun - start > ANRUF_GILT_MS) {
      if (fertig != null) fertig.finish();
      return;
    }

    if (kennung.isEmpty()) {
      // Vielleicht ist die Kennung nur noch auf dem Weg — kurz merken.
      if (nun - start <= WARTEN_MS) {
        einst.edit().putBoolean(
            "gespraech".equals(zustand) ? WERT_WARTET_GESPRAECH : WERT_WARTET_BEENDET,
            true).apply();
      }
      if (fertig != null) fertig.finish();
      return;
    }

    // Id and start are removed before sending, so a repeated end broadcast finds no call and sends
    // nothing twice.
    if ("beendet".equals(zustand)) {
      // Anruf vorbei — die Erinnerung brauchen wir nicht mehr.
      einst.edit().remove(WERT_ID).remove(WERT_START).apply();
    }
    zustandSenden(kontext, kennung, zustand, fertig);
  }

  private static void zustandSenden(Context kontext, String kennung,
                                    String zustand, BroadcastReceiver.PendingResult fertig) {
    JSONObject auftrag = new JSONObject();
    try {
      auftrag.put("anruf", kennung);
      auftrag.put("zustand", zustand);
    } catch (Exception ignorieren) {
    }
    // Zustand über die Warteschlange, wenn möglich — sonst direkt.
    if (AnrufJob.planen(kontext, "/anruf/zustand", auftrag, 2)) {
      if (fertig != null) fertig.finish();
      return;
    }
    senden(kontext, "/anruf/zustand", auftrag, true, new Antwort() {
      @Override public void da(int code, JSONObject antwort) {
        if (fertig != null) fertig.finish();
      }
    });
  }

  /** Meldet dem Server den Stand dieses Geräts (siehe stand()). */
  static void standMelden(Context kontext) {
    // The device state is sent once, with no repeat and no callback.
    senden(kontext, "/anruf/geraetestand", stand(kontext), false, null);
  }

  /** Meldet in der neuen Anzeige, wann dieses Gerät einen Push empfangen hat. */
  static void empfangMelden(Context kontext) {
    String basis = ansichtBasis(kontext);
    if (basis == null || !basis.contains("/b/")) return;

    JSONObject daten = new JSONObject();
    try {
      // Wall-clock milliseconds.
      daten.put("push_empfangen", System.currentTimeMillis());
    } catch (Exception ignorieren) {
    }
    senden(kontext, "/anruf/geraetestand", daten, true, null);
  }

  // ── Kurzanfrage ────────────────────────────────────────────────────────────

  /** Die Wege, für die eine Kurzanfrage erlaubt ist; jeder andere ergibt null. */
  private static final String WEG_ANRUF = "anruf";
  private static final String WEG_NACHRICHT = "nachricht";
  private static final String WEG_STOERUNG = "stoerung";

  /** Wie {@link #kurzHolen(Context, String, String, long)} für den Weg "anruf". */
  static JSONObject kurzHolen(Context kontext, String vorgang, long frist) {
    return kurzHolen(kontext, WEG_ANRUF, vorgang, frist);
  }

  /**
   * Holt die Kurzfassung zu {vorgang} auf dem Weg {weg}; null, wenn sie nicht zu haben ist
   * oder die Frist (Millisekunden) nicht reicht. Nur abseits des Hauptfadens.
   */
  static JSONObject kurzHolen(Context kontext, String weg, String vorgang, long frist) {
    // weg becomes part of the URL path, so only the three known values get through.
    if (!WEG_ANRUF.equals(weg) && !WEG_NACHRICHT.equals(weg) && !WEG_STOERUNG.equals(weg)) {
      return null;
    }
    long t0 = SystemClock.elapsedRealtime();
    // The deadline uses elapsedRealtime, which wall-clock changes don't move. Each step gets only
    // the time left, at least 1 ms, because a timeout of 0 on HttpURLConnection means no timeout
    // at all.
    long ziel = t0 + frist;
    String basis = ansichtBasis(kontext);
    if (basis == null || !basis.contains("/b/")) return null;
    // vorgang must be exactly 36 hex digits or hyphens. It is lowercased for the URL below.
    if (vorgang == null || !vorgang.matches("^[0-9a-fA-F-]{36}$")) return null;
    // Auf dem Hauptfaden dürfen wir nicht blockieren (siehe frischerKeks).
    if (Looper.myLooper() == Looper.getMainLooper()) return null;

    // Keks: gespeicherter, sonst frisch geholter.
    String keks = keksGespeichert(kontext, basis);
    boolean neuHolen = false;
    if (keks == null) {
      keks = frischerKeks(kontext, basis, Math.max(1, ziel - SystemClock.elapsedRealtime()));
      neuHolen = true;
    }
    if (keks == null || keks.isEmpty()) {
      messen(kontext, "kurz_ms", SystemClock.elapsedRealtime() - t0);
      return null;
    }

    String adresse = basis + "/" + weg + "/" + vorgang.toLowerCase(Locale.ROOT) + "/kurz";
    // This is a one-element array used as an out-parameter. A second request overwrites it.
    JSONObject[] da = new JSONObject[]{null};
    int code = getSenden(kontext, adresse, keks,
        (int) Math.max(1, ziel - SystemClock.elapsedRealtime()), da);

    // Ein alter Keks kommt als 403 zurück: einmal frisch holen und nochmal fragen.
    if (code == 403 && !neuHolen && ziel - SystemClock.elapsedRealtime() > 500) {
      String frisch = frischerKeks(kontext, basis,
          Math.max(1, ziel - SystemClock.elapsedRealtime()));
      if (frisch != null && !frisch.isEmpty()) {
        code = getSenden(kontext, adresse, frisch,
            (int) Math.max(1, ziel - SystemClock.elapsedRealtime()), da);
      }
    }

    messen(kontext, "kurz_ms", SystemClock.elapsedRealtime() - t0);
    JSONObject antwort = da[0];
    // Anything but a 200 whose JSON has ok true gives null, including -2 from getSenden.
    if (code != 200 || antwort == null || !antwort.optBoolean("ok", false)) return null;
    return antwort;
  }

  /** Merkt eine gemessene Dauer samt Zeitpunkt für die Fehlersuche. */
  static void messen(Context kontext, String name, long ms) {
    try {
      // Stored under "mess_<name>" and "mess_<name>_um". If nothing is stored, gemessen gives -1
      // and gemessenUm gives 0.
      einstellungen(kontext).edit()
          .putLong("mess_" + name, ms)
          .putLong("mess_" + name + "_um", System.currentTimeMillis())
          .apply();
    } catch (Exception ignorieren) {
    }
  }

  static long gemessen(Context kontext, String name) {
    return einstellungen(kontext).getLong("mess_" + name, -1);
  }

  static long gemessenUm(Context kontext, String name) {
    return einstellungen(kontext).getLong("mess_" + name + "_um", 0);
  }

  /** Merkt den Keks der Ansicht aus der Keksverwaltung, zusammen mit ihrer Basis. */
  static void keksMerken(Context kontext) {
    try {
      String basis = ansichtBasis(kontext);
      if (basis == null) return;
      String keks = CookieManager.getInstance().getCookie(basis);
      if (keks == null || keks.isEmpty()) return;
      einstellungen(kontext).edit()
          .putString(WERT_KEKS, keks)
          .putString(WERT_KEKS_BASIS, basis)
          .apply();
    } catch (Exception ignorieren) {
    }
  }

  /** Der gemerkte Keks — nur für genau die Basis, für die er gemerkt wurde. */
  static String keksGespeichert(Context kontext, String basis) {
    SharedPreferences einst = einstellungen(kontext);
    String keks = einst.getString(WERT_KEKS, "");
    if (keks.isEmpty()) return null;
    // The stored basis must match exactly, so a cookie is never sent to a different view.
    if (basis == null || !basis.equals(einst.getString(WERT_KEKS_BASIS, ""))) return null;
    return keks;
  }

  private static final String WERT_KEKS = "ausweis_keks";
  private static final String WERT_KEKS_BASIS = "ausweis_keks_basis";

  /**
   * Der frische Keks für {basis}, direkt aus der Keksverwaltung auf dem Hauptfaden gelesen.
   * Wartet höchstens {frist} Millisekunden und merkt ihn, wenn er da ist. Auf dem Hauptfaden
   * selbst gibt es null.
   */
  static String frischerKeks(Context kontext, String basis, long frist) {
    // Returns null on the main thread, because posting to the main looper and then waiting on it
    // would never complete.
    if (Looper.myLooper() == Looper.getMainLooper()) return null;
    long t0 = SystemClock.elapsedRealtime();
    String[] keks = new String[]{null};
    CountDownLatch da = new CountDownLatch(1);
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        try {
          keks[0] = CookieManager.getInstance().getCookie(basis);
        } catch (Exception ignorieren) {
        }
        da.countDown();
      }
    });
    try {
      // After a timeout the posted read may still run later. Its result is then neither returned
      // nor stored.
      if (!da.await(Math.max(1, frist), TimeUnit.MILLISECONDS)) {
        messen(kontext, "keks_ms", SystemClock.elapsedRealtime() - t0);
        return null;
      }
    } catch (InterruptedException ignorieren) {
      return null;
    }
    messen(kontext, "keks_ms", SystemClock.elapsedRealtime() - t0);
    // Only a non-empty cookie is stored, paired with its basis, so keksGespeichert hands it out
    // for that basis alone.
    if (keks[0] != null && !keks[0].isEmpty()) {
      einstellungen(kontext).edit()
          .putString(WERT_KEKS, keks[0]).putString(WERT_KEKS_BASIS, basis).apply();
    }
    return keks[0];
  }

  /** Vergisst den gemerkten Keks; die Keksverwaltung selbst bleibt unberührt. */
  static void keksVergessen(Context kontext) {
    einstellungen(kontext).edit().remove(WERT_KEKS).remove(WERT_KEKS_BASIS).apply();
  }

  /** Ein GET mit Keks; -2 bei einem Fehler. */
  private static int getSenden(Context kontext, String adresse, String keks, int frist,
                               JSONObject[] antwort) {
    HttpURLConnection vb = null;
    try {
      vb = (HttpURLConnection) new URL(adresse).openConnection();
      vb.setRequestMethod("GET");
      // A redirect comes back as its 3xx code instead of being followed.
      vb.setInstanceFollowRedirects(false);
      vb.setUseCaches(false);
      vb.setConnectTimeout(frist);
      vb.setReadTimeout(frist);
      vb.setRequestProperty("Accept", "application/json");
      vb.setRequestProperty("User-Agent",
          "Mozilla/5.0 (Linux; Android) KassaDruck/" + fassung(kontext));
      vb.setRequestProperty("X-Merki-App", "1");
      vb.setRequestProperty("Cookie", keks);
      int code = vb.getResponseCode();
      // Error bodies (400 and up) are parsed too, so a caller sees both code and JSON.
      antwort[0] = jsonLesen(code >= 400 ? vb.getErrorStream() : vb.getInputStream());
      return code;
    } catch (Exception e) {
      // Any exception, including a timeout or a malformed address, becomes -2.
      return -2;
    } finally {
      if (vb != null) vb.disconnect();
    }
  }

  interface Antwort {
    void da(int code, JSONObject antwort);
  }

  /**
   * Holt per GET mit Keks eine Auskunft der Ansicht unter {pfad}. -1 als Code = keine Ansicht
   * eingerichtet. Die Antwort kommt auf dem Hauptfaden.
   */
  static void holen(Context kontext, String pfad, Antwort rueckruf) {
    Handler haupt = new Handler(Looper.getMainLooper());
    String basis = ansichtBasis(kontext);
    if (basis == null) {
      if (rueckruf != null) haupt.post(new Runnable() {
        @Override public void run() { rueckruf.da(-1, null); }
      });
      return;
    }
    new Thread(new Runnable() {
      @Override public void run() {
        String keks = keksGespeichert(kontext, basis);
        if (keks == null) keks = frischerKeks(kontext, basis, 3000);
        int code;
        JSONObject[] da = new JSONObject[]{null};
        // Without a cookie no request is made and 403 is reported. The retry below needs a
        // non-empty cookie, so it is skipped.
        if (keks == null || keks.isEmpty()) {
          code = 403;
        } else {
          code = getSenden(kontext, basis + pfad, keks, 6000, da);
        }
        // Alter Keks: frischen holen und erneut fragen.
        if (code == 403 && keks != null && !keks.isEmpty()) {
          String frisch = frischerKeks(kontext, basis, 3000);
          // The request is repeated only when the fresh cookie differs from the one just refused.
          if (frisch != null && !frisch.equals(keks)) {
            code = getSenden(kontext, basis + pfad, frisch, 6000, da);
          }
        }
        int ende = code;
        JSONObject antwort = da[0];
        if (rueckruf != null) haupt.post(new Runnable() {
          @Override public void run() { rueckruf.da(ende, antwort); }
        });
      }
    }).start();
  }

  /**
   * Sendet einen Auftrag als JSON-POST an die Ansicht. Antwort (Code und ggf. JSON) auf dem
   * Hauptfaden; -1 = keine Ansicht, -2 = Netzfehler.
   *
   * Gemerkter Keks → sofort senden. Fehlt er, wird er auf dem Hauptfaden aus der
   * Keksverwaltung gelesen und dann gesendet.
   *
   * {nochmal}: bei einem Netzfehler einmal nach drei Sekunden wiederholen.
   */
  static void senden(Context kontext, String pfad, JSONObject auftrag,
                     boolean nochmal, Antwort rueckruf) {
    Handler haupt = new Handler(Looper.getMainLooper());
    String basis = ansichtBasis(kontext);
    if (basis == null) {
      if (rueckruf != null) haupt.post(new Runnable() {
        @Override public void run() { rueckruf.da(-1, null); }
      });
      return;
    }
    String keks = keksGespeichert(kontext, basis);
    // A stored cookie is sent right away. Otherwise the cookie is read on the main thread, and it
    // may be null, in which case the POST goes without a Cookie header.
    if (keks != null) {
      sendenMitKeks(kontext, basis, pfad, auftrag, nochmal, rueckruf, keks, true);
      return;
    }
    haupt.post(new Runnable() {
      @Override public void run() {
        String hier = null;
        try {
          hier = CookieManager.getInstance().getCookie(basis);
        } catch (Exception ignorieren) {
        }
        // gemerkt is false here, so a 403 with this cookie is not retried.
        sendenMitKeks(kontext, basis, pfad, auftrag, nochmal, rueckruf, hier, false);
      }
    });
  }

  private static void sendenMitKeks(final Context kontext, final String basis, final String pfad,
                                    final JSONObject auftrag, final boolean nochmal,
                                    final Antwort rueckruf, final String keks,
                                    final boolean gemerkt) {
    final Handler haupt = new Handler(Looper.getMainLooper());
    new Thread(new Runnable() {
      @Override public void run() {
        JSONObject[] da = new JSONObject[]{null};
        String benutzt = keks;
        int code = postSenden(kontext, basis + pfad, keks, auftrag, da);
        // 403 mit gemerktem Keks: der ist überholt. Frisch holen, einmal nachsenden.
        if (code == 403 && gemerkt) {
          String frisch = frischerKeks(kontext, basis, 3000);
          if (frisch != null && !frisch.equals(keks)) {
            benutzt = frisch;
            code = postSenden(kontext, basis + pfad, frisch, auftrag, da);
          }
        }
        // Netzfehler einmal nach kurzer Pause wiederholen.
        if (code == -2 && nochmal) {
          try {
            // An interrupted pause just repeats the request at once.
            Thread.sleep(3000);
          } catch (InterruptedException ignorieren) {
          }
          code = postSenden(kontext, basis + pfad, benutzt, auftrag, da);
        }
        final int ende = code;
        final JSONObject antwort = da[0];
        if (rueckruf != null) haupt.post(new Runnable() {
          @Override public void run() { rueckruf.da(ende, antwort); }
        });
      }
    }).start();
  }

  /** Ein JSON-POST ohne WebView; liefert den HTTP-Code oder -2 bei einem Fehler. */
  static int postSenden(Context kontext, String url, String keks,
                        JSONObject auftrag, JSONObject[] antwort) {
    HttpURLConnection vb = null;
    try {
      byte[] daten = auftrag.toString().getBytes(StandardCharsets.UTF_8);
      vb = (HttpURLConnection) new URL(url).openConnection();
      vb.setRequestMethod("POST");
      vb.setInstanceFollowRedirects(false);
      vb.setConnectTimeout(5000);
      vb.setReadTimeout(5000);
      vb.setDoOutput(true);
      vb.setRequestProperty("Content-Type", "application/json");
      vb.setRequestProperty("Accept", "application/json");
      vb.setRequestProperty("User-Agent",
          "Mozilla/5.0 (Linux; Android) KassaDruck/" + fassung(kontext));
      vb.setRequestProperty("X-Merki-App", "1");
      if (keks != null && !keks.isEmpty()) vb.setRequestProperty("Cookie", keks);
      // The body length is known in advance, so it is streamed with a fixed length.
      vb.setFixedLengthStreamingMode(daten.length);
      OutputStream aus = vb.getOutputStream();
      aus.write(daten);
      aus.close();
      int code = vb.getResponseCode();
      InputStream ein = code >= 400 ? vb.getErrorStream() : vb.getInputStream();
      antwort[0] = jsonLesen(ein);
      return code;
    } catch (Exception e) {
      return -2;
    } finally {
      if (vb != null) vb.disconnect();
    }
  }

  /** Liest eine Antwort als JSON; null, wenn sie fehlt, ungültig oder größer als 8 KiB ist. */
  private static JSONObject jsonLesen(InputStream ein) {
    if (ein == null) return null;
    try {
      ByteArrayOutputStream puffer = new ByteArrayOutputStream();
      byte[] teil = new byte[1024];
      int n;
      // The limit is checked after each chunk. For example, a 9000-byte body is dropped once more
      // than 8192 bytes have been read. An empty body fails JSON parsing and gives null.
      while ((n = ein.read(teil)) > 0) {
        puffer.write(teil, 0, n);
        if (puffer.size() > 8192) return null;
      }
      return new JSONObject(new String(puffer.toByteArray(), StandardCharsets.UTF_8));
    } catch (Exception nichts) {
      return null;
    } finally {
      try { ein.close(); } catch (Exception ignorieren) {}
    }
  }

  private static String fassung(Context kontext) {
    try {
      String name = kontext.getPackageManager()
          .getPackageInfo(kontext.getPackageName(), 0).versionName;
      // "?" stands in when the package has no version name.
      return name != null ? name : "?";
    } catch (Exception e) {
      return "?";
    }
  }
}
