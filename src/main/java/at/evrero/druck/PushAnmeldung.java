package at.evrero.druck;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Geräteweite Push-Anmeldung und Anzeige der Push-Meldungen.
 */
final class PushAnmeldung {

    private static final String WERT_TEST = "push_test";

    private PushAnmeldung() {}

    /**
     * All keys live in the private "druck" preferences file. Renaming a key loses the value stored
     * under it.
     */
    private static final String WERT_TOKEN = "push_token";
    private static final String WERT_ANGEMELDET = "push_angemeldet";
    private static final String WERT_ANGEMELDET_UM = "push_angemeldet_um";
    private static final String WERT_ANGEMELDET_BASIS = "push_angemeldet_basis";
    /** App-Stand, mit dem zuletzt angemeldet wurde. */
    private static final String WERT_ANGEMELDET_VC = "push_angemeldet_vc";
    private static final String WERT_GRUND = "push_grund";
    /**
     * This is 600,000 ms, which is 10 minutes.
     */
    private static final long WIEDER_MS = 600_000;                 // Anmeldeversuch-Abstand
    /** Kurze Antwortfrist in Millisekunden. */
    static final long KURZ_FRIST_MS = 4000;
    private static final String WERT_LETZTER_VERSUCH = "push_letzter_versuch";

    /** Kanal-IDs der Stufen "alarm", "still" und "normal". */
    static final String KANAL_STUFE_ALARM = "stufe_alarm";
    static final String KANAL_STUFE_STILL = "stufe_still";
    static final String KANAL_STUFE_NORMAL = "stufe_normal";

    /** Kanal für Alarm-Meldungen mit Bestellton. */
    static final String KANAL = "alarm";

    /** Feste Benachrichtigungs-Nummer der Anruferkennung: eine neue Karte
     *  ersetzt die alte, statt sich zu häufen. */
    private static final int ERKENNUNG_NR = 6990;
    /** Anzeigedauer der Anruferkennung. */
    private static final long ERKENNUNG_MS = 120_000L;
    /** Dauer des Annahme-Fensters. */
    static final long ANNAHME_MS = 15 * 60_000L;                 // 15 Min
    /** Wie lange eine Anmeldung als frisch gilt. */
    private static final long BESTAETIGEN_MS = 86_400_000;         // 24h
    private static int naechsteMeldung = 4100;                  // laufende Nummer der Betriebs-Meldungen
    /** Offene Bestellnummer im Annahme-Fenster + Ablaufzeit. */
    private static volatile String annahmeNummer = "";
    private static volatile long annahmeBis = 0L;
    /** Nummern der Bestell-Meldungen; sie werden entfernt, sobald die App
     *  vorne ist. */
    private static final Set<Integer> bestellMeldungen =
            Collections.synchronizedSet(new HashSet<Integer>());
    /** Bis wann der Ton dieser Bestell-Meldungen noch läuft. */
    private static volatile long bestellTonBis = 0L;

    static SharedPreferences einstellungen(Context kontext) {
        return kontext.getSharedPreferences("druck", Context.MODE_PRIVATE);
    }

    /**
     * Firebase ohne google-services.json starten: die Projekt-Werte
     * liegen als Ressourcen vor.
     * true = Firebase läuft.
     */
    static boolean firebaseStarten(Context kontext) {
        try {
            // The app is started only once. Initializing the default FirebaseApp a second time
            // throws, which would make this return false.
            if (!FirebaseApp.getApps(kontext).isEmpty()) return true;
            FirebaseOptions optionen = new FirebaseOptions.Builder()
                    .setApplicationId(kontext.getString(R.string.firebase_app_id))
                    .setApiKey(kontext.getString(R.string.firebase_api_key))
                    .setProjectId(kontext.getString(R.string.firebase_projekt))
                    .setGcmSenderId(kontext.getString(R.string.firebase_sender))
                    .build();
            FirebaseApp.initializeApp(kontext.getApplicationContext(), optionen);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** FCM-Token holen und bei Bedarf anmelden. */
    static void vielleichtAnmelden(final Context kontext) {
        try {
            // Without a connection nothing happens and no reason is stored.
            if (AnrufDienst.ansichtBasis(kontext) == null) return;   // nicht verbunden
            if (!firebaseStarten(kontext)) { grundSetzen(kontext, "kein_firebase"); return; }
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override public void onComplete(Task<String> task) {
                            // An empty token is treated like a failed fetch.
                            if (!task.isSuccessful() || task.getResult() == null
                                    || task.getResult().isEmpty()) {
                                grundSetzen(kontext, "kein_token");
                                return;
                            }
                            tokenMerken(kontext, task.getResult(), false);
                        }
                    });
        } catch (Exception e) {
            grundSetzen(kontext, "kein_firebase");
        }
    }

    /**
     * Sofort anmelden: ist das Gerät schon angemeldet, wie
     * {@link #vielleichtAnmelden}; sonst ohne Drossel.
     */
    static void sofortAnmelden(final Context kontext) {
        try {
            if (AnrufDienst.ansichtBasis(kontext) == null) return;   // nicht verbunden
            // An already registered device goes through the throttled path instead of being
            // forced.
            if (angemeldet(kontext)) { vielleichtAnmelden(kontext); return; }
            if (!firebaseStarten(kontext)) { grundSetzen(kontext, "kein_firebase"); return; }
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override public void onComplete(Task<String> task) {
                            if (!task.isSuccessful() || task.getResult() == null
                                    || task.getResult().isEmpty()) {
                                grundSetzen(kontext, "kein_token");
                                return;
                            }
                            // Ohne gültige Anmeldung erzwingen, sonst greift die Drossel.
                            tokenMerken(kontext, task.getResult(), !angemeldet(kontext));
                        }
                    });
        } catch (Exception e) {
            grundSetzen(kontext, "kein_firebase");
        }
    }

    /**
     * Token bewerten und bei Bedarf anmelden.
     * @param erzwingen true = ohne Drossel anmelden
     */
    static void tokenMerken(final Context kontext, String token, boolean erzwingen) {
        SharedPreferences einst = einstellungen(kontext);
        // A new token clears the registration flag at once, so the device no longer counts as
        // registered. It also lets the throttle below be skipped for this call.
        boolean geaendert = !token.equals(einst.getString(WERT_TOKEN, ""));
        if (geaendert) {
            einst.edit().putString(WERT_TOKEN, token)
                    .putBoolean(WERT_ANGEMELDET, false).apply();
        }
        final String basis = AnrufDienst.ansichtBasis(kontext);
        // The token is stored even when the connection is gone by now. A later call then sees it
        // as unchanged.
        if (basis == null) return;                               // hat sich getrennt
        // Mit einem anderen App-Stand angemeldet: neu anmelden.
        if (einst.getInt(WERT_ANGEMELDET_VC, -1) != BuildConfig.VERSION_CODE) erzwingen = true;
        long jetzt = System.currentTimeMillis();
        // Fresh means all three of these hold: the flag is set, the same basis is in use, and the
        // registration is younger than 24 hours. For example, a registration 23 hours ago is
        // fresh; one 25 hours ago is not.
        boolean frisch = einst.getBoolean(WERT_ANGEMELDET, false)
                && basis.equals(einst.getString(WERT_ANGEMELDET_BASIS, ""))
                && jetzt - einst.getLong(WERT_ANGEMELDET_UM, 0) < BESTAETIGEN_MS;
        if (frisch && !erzwingen) return;
        // If nothing is forced and the token is unchanged, at most one attempt is made per 10
        // minutes, counted from the last attempt and not from the last success.
        if (!erzwingen && !geaendert
                && jetzt - einst.getLong(WERT_LETZTER_VERSUCH, 0) < WIEDER_MS) return;
        anmelden(kontext, token);
    }

    /** An den Server melden (/push/anmelden). */
    static void anmelden(final Context kontext, String token) {
        final String basis = AnrufDienst.ansichtBasis(kontext);
        if (basis == null) return;
        // The attempt time is written before the request goes out. A failing or unanswered request
        // therefore still counts for the 10-minute throttle.
        einstellungen(kontext).edit()
                .putLong(WERT_LETZTER_VERSUCH, System.currentTimeMillis()).apply();
        JSONObject auftrag = new JSONObject();
        try {
            auftrag.put("token", token);
            auftrag.put("plattform", "android");
            auftrag.put("fassung", fassung(kontext));
            auftrag.put("kanal", BuildConfig.KANAL);
        } catch (Exception ignoriert) { }
        AnrufDienst.senden(kontext, "/push/anmelden", auftrag, true, new AnrufDienst.Antwort() {
            @Override public void da(int status, JSONObject daten) {
                // Success needs all three: status 200, a body, and "angemeldet": true in it.
                // Anything else stores a reason from grundAusAntwort.
                boolean ok = status == 200 && daten != null && daten.optBoolean("angemeldet", false);
                SharedPreferences.Editor bearbeiter = einstellungen(kontext).edit()
                        .putBoolean(WERT_ANGEMELDET, ok);
                if (ok) {
                    bearbeiter.putLong(WERT_ANGEMELDET_UM, System.currentTimeMillis())
                            .putString(WERT_ANGEMELDET_BASIS, basis)
                            .putInt(WERT_ANGEMELDET_VC, BuildConfig.VERSION_CODE)
                            // push=false: Push ist beim Betreiber abgeschaltet
                            .putString(WERT_GRUND, daten.optBoolean("push", false)
                                    ? "" : "betreiber_aus");
                } else {
                    bearbeiter.putString(WERT_GRUND, grundAusAntwort(status, daten));
                }
                bearbeiter.apply();
            }
        });
    }

    /** Antwort → erklärter Grund, warum (noch) nicht aktiv. */
    static String grundAusAntwort(int status, JSONObject daten) {
        if (status == -2) return "kein_netz";
        if (status == -1) return "nicht_verbunden";
        if (status == 409) return "fremd";
        if (status == 403) {
            String entzug = daten != null ? daten.optString("entzug", "") : "";
            // A 403 with a non-empty "entzug" field is reported as withdrawn; a 403 without one is
            // reported as "modul".
            return entzug.isEmpty() ? "modul" : "entzogen";
        }
        // Any other status becomes its own reason. For example, 500 gives "server_500".
        return "server_" + status;
    }

    /** Erneut-Versuch vom Nutzer: Drossel überspringen, Token neu holen. */
    static void erneutVersuchen(final Context kontext) {
        // Clearing the reason marks the device unregistered, and resetting the attempt time
        // removes any throttle. The fetched token is then registered with erzwingen=true.
        grundSetzen(kontext, "");
        einstellungen(kontext).edit().putLong(WERT_LETZTER_VERSUCH, 0).apply();
        if (!firebaseStarten(kontext)) { grundSetzen(kontext, "kein_firebase"); return; }
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override public void onComplete(Task<String> task) {
                            if (!task.isSuccessful() || task.getResult() == null
                                    || task.getResult().isEmpty()) {
                                grundSetzen(kontext, "kein_token");
                                return;
                            }
                            tokenMerken(kontext, task.getResult(), true);
                        }
                    });
        } catch (Exception e) {
            grundSetzen(kontext, "kein_firebase");
        }
    }

    private static void grundSetzen(Context kontext, String grund) {
        // This also always clears the registration flag, even when the reason is set to "". The
        // device counts as unregistered until a server answer sets the flag again.
        einstellungen(kontext).edit().putString(WERT_GRUND, grund).putBoolean(WERT_ANGEMELDET, false).apply();
    }

    /**
     * Sind Mitteilungen erlaubt?
     */
    static boolean benachrichtigungenErlaubt(Context kontext) {
        try {
            NotificationManager manager =
                    (NotificationManager) kontext.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager != null && manager.areNotificationsEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    static boolean tokenDa(Context kontext) {
        return !einstellungen(kontext).getString(WERT_TOKEN, "").isEmpty();
    }

    /** Anmeldevermerk passt für die aktuelle Verbindung. */
    static boolean angemeldet(Context kontext) {
        SharedPreferences einst = einstellungen(kontext);
        String basis = AnrufDienst.ansichtBasis(kontext);
        // Without a current basis the device never counts as registered.
        return einst.getBoolean(WERT_ANGEMELDET, false) && basis != null
                && basis.equals(einst.getString(WERT_ANGEMELDET_BASIS, ""));
    }

    static long angemeldetUm(Context kontext) { return einstellungen(kontext).getLong(WERT_ANGEMELDET_UM, 0); }
    /**
     * Grund, falls nicht aktiv: ""=ok, kein_firebase, kein_token, fremd,
     * entzogen, modul, nicht_verbunden, betreiber_aus, kein_netz, server_<code>.
     */
    static String grund(Context kontext) { return einstellungen(kontext).getString(WERT_GRUND, ""); }

    /**
     * Ergebnis des letzten Test-Pushs; leer = noch keiner.
     */
    static String testErgebnis(Context kontext) {
        return einstellungen(kontext).getString(WERT_TEST, "");
    }

    /** Ergebnis des Tests vormerken. */
    static void testErgebnisSetzen(Context kontext, String satz) {
        // Null is stored as "", which reads as "no test yet".
        einstellungen(kontext).edit().putString(WERT_TEST, satz == null ? "" : satz).apply();
    }

    /** Test-Push beim Server anfordern (/push/test). */
    static void testAnfordern(Context kontext, AnrufDienst.Antwort antwort) {
        AnrufDienst.senden(kontext, "/push/test", new JSONObject(), false, antwort);
    }

    /**
     * Benachrichtigungskanal für Alarm-Meldungen anlegen (idempotent):
     * hohe Wichtigkeit, Bestellton über die Alarm-Nutzung, Vibration,
     * auf dem Sperrbildschirm sichtbar.
     */
    static void kanalAnlegen(Context kontext) {
        try {
            NotificationManager manager =
                    (NotificationManager) kontext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            // An existing channel is left alone. Android keeps a channel's sound and importance
            // once it has been created, so changes here reach only devices that do not have the
            // channel yet.
            if (manager.getNotificationChannel(KANAL) != null) return;
            NotificationChannel kanal = new NotificationChannel(
                    KANAL,
                    kontext.getString(R.string.push_kanal),
                    NotificationManager.IMPORTANCE_HIGH);
            kanal.setDescription(kontext.getString(R.string.push_kanal_text));
            android.net.Uri ton = TonBibliothek.uri(kontext, "bestellung");
            kanal.setSound(ton, new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            kanal.enableVibration(true);
            // Kräftiges Vibrationsmuster.
            kanal.setVibrationPattern(new long[]{0, 600, 300, 600, 300, 600});
            kanal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(kanal);
        } catch (Exception ignoriert) { }
    }

    /**
     * Stufenkanäle anlegen (idempotent). Alle drei sind ohne Ton und ohne
     * Vibration; der Ton der Stufen wird selbst gespielt. Mit erteiltem
     * Nicht-stören-Zugriff bekommt der Alarm die _dnd-Variante, die Nicht
     * stören umgeht.
     */
    static void stufenKanaeleAnlegen(Context kontext) {
        try {
            NotificationManager manager =
                    (NotificationManager) kontext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            // STILL: IMPORTANCE_LOW ohne Ton und ohne Vibration.
            if (manager.getNotificationChannel(KANAL_STUFE_STILL) == null) {
                NotificationChannel still = new NotificationChannel(
                        KANAL_STUFE_STILL,
                        kontext.getString(R.string.stufe_kanal_still),
                        NotificationManager.IMPORTANCE_LOW);
                still.setDescription(kontext.getString(R.string.stufe_kanal_still_text));
                still.setSound(null, null);
                still.enableVibration(false);
                manager.createNotificationChannel(still);
            }
            // NORMAL: IMPORTANCE_DEFAULT ohne Ton und ohne Vibration.
            if (manager.getNotificationChannel(KANAL_STUFE_NORMAL) == null) {
                NotificationChannel normal = new NotificationChannel(
                        KANAL_STUFE_NORMAL,
                        kontext.getString(R.string.stufe_kanal_normal),
                        NotificationManager.IMPORTANCE_DEFAULT);
                normal.setDescription(kontext.getString(R.string.stufe_kanal_normal_text));
                normal.setSound(null, null);
                normal.enableVibration(false);
                manager.createNotificationChannel(normal);
            }
            // ALARM oder DND-Variante: IMPORTANCE_HIGH ohne Ton, öffentlich
            // auf dem Sperrbildschirm.
            String alarmKanal = stufenKanal(kontext, "alarm");
            if (manager.getNotificationChannel(alarmKanal) == null) {
                NotificationChannel alarm = new NotificationChannel(
                        alarmKanal,
                        kontext.getString(R.string.stufe_kanal_alarm),
                        NotificationManager.IMPORTANCE_HIGH);
                alarm.setDescription(kontext.getString(R.string.stufe_kanal_alarm_text));
                alarm.setSound(null, null);
                alarm.enableVibration(false);
                alarm.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // Only the _dnd channel bypasses Do Not Disturb, so the bypass follows the granted
                // access.
                if (alarmKanal.endsWith("_dnd")) {
                    alarm.setBypassDnd(true);
                }
                manager.createNotificationChannel(alarm);
            }
        } catch (Exception ignoriert) { }
    }

    /** Ziel-Kanal einer Stufe, DND-Variante nur mit erteilter Berechtigung. */
    static String stufenKanal(Context kontext, String stufe) {
        if ("still".equals(stufe)) return KANAL_STUFE_STILL;
        // This returns "stufe_alarm_dnd" only while Do Not Disturb access is granted. Both IDs are
        // separate channels, and granting access later creates the second one beside the first.
        if ("alarm".equals(stufe)) return KANAL_STUFE_ALARM + (nichtStoerenErlaubt(kontext) ? "_dnd" : "");
        return KANAL_STUFE_NORMAL;
    }

    /** Meldung mit Stufe anzeigen; Antippen öffnet die App. */
    static void stufeZeigen(Context kontext, String stufe, int symbol, String titel,
                            String text, int meldungsNr, int tonErgebnis,
                            String kategorie, long timeoutMs) {
        stufeZeigen(kontext, stufe, symbol, titel, text, meldungsNr, tonErgebnis,
                kategorie, timeoutMs, null);
    }

    /** Wie {@link #stufeZeigen}, mit optionalem eigenem Tipp-Ziel.
     *  {@code null} = die App öffnen; sonst startet die Karte genau
     *  diese Anzeige. */
    static void stufeZeigen(Context kontext, String stufe, int symbol, String titel,
                            String text, int meldungsNr, int tonErgebnis,
                            String kategorie, long timeoutMs, Intent ziel) {
        try {
            stufenKanaeleAnlegen(kontext);
            NotificationManager manager =
                    (NotificationManager) kontext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            String zielKanal = stufenKanal(kontext, stufe);
            // Alarmton gescheitert: auf den Alarm-Kanal mit eigenem Bestellton ausweichen.
            if ("alarm".equals(stufe) && tonErgebnis == Stufen.FEHLER) {
                kanalAnlegen(kontext);
                zielKanal = KANAL;
            }
            // Tippen öffnet die App, mit dem Merkmal 'merki_push'.
            Intent zuApp = new Intent(kontext, MainActivity.class);
            zuApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            zuApp.putExtra("merki_push", true);
            Intent tippZiel = ziel != null ? ziel : zuApp;
            // The notification number is used as the request code, so each card keeps its own
            // PendingIntent. With FLAG_UPDATE_CURRENT, a card with the same number replaces the
            // extras of the earlier one.
            PendingIntent tipp = PendingIntent.getActivity(kontext, meldungsNr, tippZiel,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder karte = new Notification.Builder(kontext, zielKanal)
                    .setSmallIcon(symbol)
                    .setContentTitle(titel)
                    .setContentText(text)
                    // Ausklappbarer Mitteilungstext statt nur der Vorschauzeile.
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentIntent(tipp)
                    .setAutoCancel(true)
                    // Nur beim ersten Erscheinen alarmieren.
                    .setOnlyAlertOnce(true)
                    .setCategory(kategorie)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
            // A value of 0 or less means the card never times out by itself.
            if (timeoutMs > 0) karte.setTimeoutAfter(timeoutMs);
            if (tonErgebnis == Stufen.SCHLEIFE) {
                // Wischen/Löschen und die Aktion „Anrufton aus" stoppen den Ton.
                PendingIntent aus = PendingIntent.getBroadcast(kontext, meldungsNr,
                        new Intent(kontext, AnrufTonAus.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The same PendingIntent serves both swiping the card away and the action button.
                karte.setDeleteIntent(aus);
                karte.addAction(new Notification.Action.Builder(null,
                        kontext.getString(R.string.anrufton_aus), aus).build());
            }
            manager.notify(meldungsNr, karte.build());
        } catch (Exception ignoriert) { }
    }

    /* ===================== Betriebs-Meldungen ===================== */

    /** Kategorie einer Meldung: "alarm" für die Alarmstufe, sonst "msg". */
    private static String kategorieVon(String stufe) {
        return "alarm".equals(stufe) ? "alarm" : "msg";
    }

    /** Betriebs-Meldung mit Ton nach ihrer Stufe anzeigen. */
    private static void zeigenBetrieb(Context kontext, String kategorie,
                                      String prio, String titel, String text) {
        zeigenBetrieb(kontext, kategorie, prio, titel, text, false);
    }

    /** Betriebs-Meldung anzeigen.
     *  @param ohneTon true = keinen Ton spielen
     *  @return die Meldungs-Nummer der Karte */
    private static int zeigenBetrieb(Context kontext, String kategorie,
                                     String prio, String titel, String text,
                                     boolean ohneTon) {
        // "alarm" is passed as the fallback level for prio.
        String stufe = Stufen.von(prio, "alarm");
        // Without sound the result is STUMM, which is neither FEHLER nor SCHLEIFE. This means no
        // fallback to the alarm channel and no stop action.
        int tonErgebnis = ohneTon ? Stufen.STUMM
                : Stufen.abspielen(kontext, stufe, Stufen.dauer(stufe),
                                   false, kategorie);
        // The counter is in memory only and starts again at 4100 with each process.
        int nr = naechsteMeldung++;
        stufeZeigen(kontext, stufe, android.R.drawable.ic_dialog_alert,
                    titel, text, nr, tonErgebnis, kategorieVon(stufe), 0);
        return nr;
    }

    /** Annahme-Fenster für eine Nummer öffnen oder schließen. Eine neue
     *  offene Nummer ersetzt die alte; das Schließen greift nur ohne Nummer
     *  oder für die offene Nummer. Beim Öffnen wird der laufende Ton
     *  gestoppt. */
    static void annahmeOffen(Context kontext, String nummer, boolean offen) {
        // Only digits count. For example, "Nr. 0815" becomes "0815"; null or a value without
        // digits becomes "".
        String n = nummer == null ? "" : nummer.replaceAll("[^0-9]", "");
        if (offen && !n.isEmpty()) {
            // A new number replaces the open one, and the window runs 15 minutes from now.
            annahmeNummer = n;
            annahmeBis = System.currentTimeMillis() + ANNAHME_MS;
            Stufen.stoppen(kontext);
        } else if (!offen && (n.isEmpty() || n.equals(annahmeNummer))) {
            annahmeNummer = "";
            annahmeBis = 0L;
        }
    }

    /** Liegt die Nummer im offenen Annahme-Fenster? */
    static boolean imAnnahmeFenster(String nummer) {
        String n = nummer == null ? "" : nummer.replaceAll("[^0-9]", "");
        // Expiry is checked only here. The stored number stays until it is replaced or closed.
        return !n.isEmpty() && n.equals(annahmeNummer) && System.currentTimeMillis() < annahmeBis;
    }

    /** Durchsage anzeigen; Titel ohne Steuerzeichen, höchstens 80 Zeichen. */
    static void zeigenDurchsage(Context kontext, String text, String prio) {
        // Control characters turn into spaces first, so leading or trailing ones disappear with
        // the trim.
        String t = text == null ? "" : text.replaceAll("[\\p{Cntrl}]", " ").trim();
        // The cut is made in UTF-16 units, after 80.
        if (t.length() > 80) t = t.substring(0, 80);
        if (t.isEmpty()) t = kontext.getString(R.string.push_durchsage);
        zeigenBetrieb(kontext, "durchsage", prio, t,
                kontext.getString(R.string.push_durchsage_antippen));
    }

    /** Störungs- oder Entwarnungs-Meldung.
     *  @param status "entwarnung", sonst Druckerstörung */
    static void zeigenStoerung(Context kontext, String status, String prio) {
        String titel = "entwarnung".equals(status)
                ? kontext.getString(R.string.push_stoerung_entwarnung)
                : kontext.getString(R.string.push_stoerung_drucker);
        zeigenBetrieb(kontext, "stoerung", prio, titel,
                kontext.getString(R.string.push_abholbereit_antippen));
    }

    /** Abholbereit-Meldung.
     *  @param ziel  Ort; leer = ohne Ort
     *  @param stufe "erinnerung", "eskalation" oder sonst der erste Ruf */
    static void zeigenAbholbereit(Context kontext, String ziel, String stufe,
                                  String prio) {
        // Ort ohne Steuerzeichen und spitze Klammern, höchstens 20 Zeichen.
        String ort = ziel == null ? "" : ziel.replaceAll("[\\p{Cntrl}<>]", " ").trim();
        // The length is counted in code points so that a surrogate pair is never split. For
        // example, a 25-character place becomes its first 20 code points, trimmed.
        if (ort.codePointCount(0, ort.length()) > 20) {
            ort = ort.substring(0, ort.offsetByCodePoints(0, 20)).trim();
        }
        String titel;
        if ("erinnerung".equals(stufe)) {
            titel = ort.isEmpty()
                    ? kontext.getString(R.string.push_abholbereit_erinnerung)
                    : kontext.getString(R.string.push_abholbereit_erinnerung_ort, ort);
        } else if ("eskalation".equals(stufe)) {
            titel = ort.isEmpty()
                    ? kontext.getString(R.string.push_abholbereit_eskalation)
                    : kontext.getString(R.string.push_abholbereit_eskalation_ort, ort);
        } else {
            titel = ort.isEmpty()
                    ? kontext.getString(R.string.push_abholbereit)
                    : kontext.getString(R.string.push_abholbereit_ort, ort);
        }
        zeigenBetrieb(kontext, "abholbereit", prio, titel,
                kontext.getString(R.string.push_abholbereit_antippen));
    }

    /**
     * Push-Meldung anzeigen.
     * @param art     "bestellung", "lieferung", "unbeantwortet", "zustellalarm" oder "test"
     * @param nummer  Bestellnummer (leer = ohne Nummer)
     * @param prio    Stufe der Meldung
     */
    static void zeigen(Context kontext, String art, String nummer, String prio) {
        zeigen(kontext, art, nummer, null, prio);
    }

    /**
     * @param stufe  wählt den Ton bei "unbeantwortet"
     */
    static void zeigen(Context kontext, String art, String nummer, String stufe, String prio) {
        String kategorie = art;
        // At most 10 digits are kept. For example, "A-123456789012" becomes "1234567890".
        String n = nummer == null ? "" : nummer.replaceAll("[^0-9]", "");
        if (n.length() > 10) n = n.substring(0, 10);
        // Titelzeile
        String titel;
        if ("zustellalarm".equals(art)) {
            titel = n.isEmpty()
                    ? kontext.getString(R.string.push_zustellalarm)
                    : kontext.getString(R.string.push_zustellalarm_nr, n);
        } else if ("unbeantwortet".equals(art)) {
            titel = n.isEmpty()
                    ? kontext.getString(R.string.push_unbeantwortet)
                    : kontext.getString(R.string.push_unbeantwortet_nr, n);
        } else if ("lieferung".equals(art)) {
            titel = n.isEmpty()
                    ? kontext.getString(R.string.push_lieferung)
                    : kontext.getString(R.string.push_lieferung_nr, n);
        } else if ("test".equals(art)) {
            titel = kontext.getString(R.string.push_test_titel);
        } else {
            titel = n.isEmpty()
                    ? kontext.getString(R.string.push_bestellung)
                    : kontext.getString(R.string.push_bestellung_nr, n);
        }
        // Kategorie für den Ton: der Test klingt wie eine Bestellung,
        // "unbeantwortet" je nach Stufe.
        if ("test".equals(art)) {
            kategorie = "bestellung";
        } else if ("unbeantwortet".equals(art)) {
            kategorie = TonBibliothek.unbeantwortet(stufe);
        }
        boolean bestellart = "bestellung".equals(art) || "unbeantwortet".equals(art);
        // Bestellungen bleiben still, wenn die Nummer im Annahme-Fenster
        // liegt oder die App vorne ist.
        boolean still = bestellart
                && (imAnnahmeFenster(n) || MainActivity.vorne() != null);
        // Der Test läuft immer als Alarm.
        int nr = zeigenBetrieb(kontext, kategorie, "test".equals(art) ? "alarm" : prio, titel,
                kontext.getString(R.string.push_antippen), still);
        if (bestellart) {
            // The tone duration repeats the level mapping used in zeigenBetrieb. A silent message
            // adds its number but leaves bestellTonBis unchanged.
            bestellMeldungMerken(nr, still ? 0 :
                    Stufen.dauer(Stufen.von("test".equals(art) ? "alarm" : prio, "alarm")));
        }
    }

    /** Bestell-Meldung vormerken, samt Ende ihres Tons. */
    private static void bestellMeldungMerken(int nr, long tonMs) {
        bestellMeldungen.add(nr);
        if (tonMs > 0) {
            // Max keeps the latest end time when several orders' sounds overlap.
            bestellTonBis = Math.max(bestellTonBis,
                    System.currentTimeMillis() + tonMs);
        }
    }

    /** App kommt nach vorne: laufenden Bestellton stoppen und die
     *  vorgemerkten Bestell-Meldungen aus der Statusleiste entfernen. */
    static void appVorne(Context kontext) {
        try {
            // Sound is stopped only while a tracked order sound may still be playing, so later
            // sounds are not cut off when the app comes to the front.
            if (bestellTonBis > System.currentTimeMillis()) {
                Stufen.stoppen(kontext);
            }
            bestellTonBis = 0L;
            NotificationManager manager = (NotificationManager)
                    kontext.getSystemService(Context.NOTIFICATION_SERVICE);
            Integer[] alle;
            // Copying and clearing must happen under the set's own lock, which is the lock
            // Collections.synchronizedSet uses. Otherwise an order added between toArray and clear
            // would be dropped without its card being cancelled.
            synchronized (bestellMeldungen) {
                alle = bestellMeldungen.toArray(new Integer[0]);
                bestellMeldungen.clear();
            }
            if (manager != null) {
                for (Integer nr : alle) {
                    manager.cancel(nr.intValue());
                }
            }
        } catch (Exception ignoriert) { }
    }

    /** Vorgangs-Kennung in UUID-Form prüfen; sonst leer. */
    static String vorgangSauber(String vorgang) {
        String v = vorgang == null ? "" : vorgang.trim();
        // Only the length and the character set are checked, not where the hyphens sit. Anything
        // else gives "".
        return v.matches("^[0-9a-fA-F-]{36}$") ? v : "";
    }

    /**
     * Ist der Zugriff auf „Nicht stören" erteilt?
     */
    static boolean nichtStoerenErlaubt(Context kontext) {
        try {
            NotificationManager nm =
                    (NotificationManager) kontext.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm != null && nm.isNotificationPolicyAccessGranted();
        } catch (Exception e) {
            return false;
        }
    }

    /** Eingehende Felder für Mitteilungen sichtbar machen und kompakt halten. */
    static String sauber(String text, int maxZeichen) {
        // Control characters become spaces, and runs of whitespace collapse to one space before
        // trimming. For example, "  a\n\tb " becomes "a b".
        String ergebnis = text == null ? "" : text
                .replaceAll("[\\p{Cntrl}]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        // The cut is counted in code points. The second trim removes a space left at the cut.
        if (ergebnis.codePointCount(0, ergebnis.length()) > maxZeichen) {
            ergebnis = ergebnis.substring(0, ergebnis.offsetByCodePoints(0, maxZeichen)).trim();
        }
        return ergebnis;
    }

    /**
     * Anruferkennung zeigen: ohne Kurzinfo mit Ton nach der Stufe, mit
     * Kurzinfo still und mit deren Titel und Text.
     */
    static void erkennungZeigen(Context kontext, String anruferNummer, JSONObject kurz) {
        try {
            String stufe = Stufen.ausCache(kontext, "anruferkennung", "normal");
            // With a short info the card is silent (STUMM), and no sound is started.
            int tonErgebnis = kurz == null
                    ? Stufen.abspielen(kontext, stufe, Stufen.dauer(stufe), false)
                    : Stufen.STUMM;
            String titel = kontext.getString(R.string.erkennung_titel);
            String text = sauber(anruferNummer, 32);
            if (kurz != null) {
                String zeile = sauber(kurz.optString("titel", ""), 80);
                String mehr = sauber(kurz.optString("text", ""), 120);
                if (!zeile.isEmpty()) titel = zeile;
                if (!mehr.isEmpty()) text = mehr;
            }
            // If the caller number and the info text are both empty, a fixed tap hint is shown.
            if (text.isEmpty()) text = kontext.getString(R.string.anruf_antippen);
            // Feste Nummer: eine neue Karte ersetzt die alte.
            stufeZeigen(kontext, stufe, android.R.drawable.sym_call_incoming,
                    titel, text, ERKENNUNG_NR, tonErgebnis, "call", ERKENNUNG_MS);
        } catch (Exception ignoriert) { }
    }

    /** Karte der Anruferkennung entfernen. */
    static void erkennungWeg(Context kontext) {
        try {
            NotificationManager manager =
                    (NotificationManager) kontext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(ERKENNUNG_NR);
        } catch (Exception ignoriert) { }
    }

    /** Versionsname der App für den Server. */
    private static String fassung(Context kontext) {
        try {
            String v = kontext.getPackageManager()
                    .getPackageInfo(kontext.getPackageName(), 0).versionName;
            // A missing version name is sent as "".
            return v != null ? v : "";
        } catch (Exception e) { return ""; }
    }
}
