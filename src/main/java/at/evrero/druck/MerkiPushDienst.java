package at.evrero.druck;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Empfaengt Firebase-Push-Nachrichten und verteilt sie nach dem Feld "art".
 *
 * Eine Nachricht mit "art"==fernhilfe ist KEIN Druckauftrag, sondern eine
 * Fernhilfe-Anfrage; "wartung" ist ein Wartungsbefehl.
 */
public class MerkiPushDienst extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        super.onCreate();
        PushAnmeldung.firebaseStarten(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage nachricht) {
        Map<String, String> daten = nachricht.getData();
        String art = daten.get("art");
        String prio = daten.get("prio");
        // die Ansicht erfährt, wann das Gerät zuletzt einen Push bekam
        AnrufDienst.empfangMelden(getApplicationContext());

        // die Betreiberteile duerfen die Nachricht zuerst uebernehmen
        if (BetreiberTeile.pushEmpfangen(this, daten)) {
            return;
        }

        if ("fernhilfe".equals(art)) {
            // kein Druck, kein Ton, keine Meldung - nur die Anfrage weiterreichen
            Fernhilfe.anfrageEmpfangen(getApplicationContext(), daten.get("kennung"));
            return;
        }
        if ("wartung".equals(art)) {
            // Wartungsbefehl weiterreichen
            Fernhilfe.befehlEmpfangen(getApplicationContext(), daten.get("kennung"));
            return;
        }

        // Messages with an unknown or missing "art" value are dropped without any notice.
        if (!("bestellung".equals(art) || "zustellalarm".equals(art)
                || "lieferung".equals(art) || "unbeantwortet".equals(art)
                || "test".equals(art) || "durchsage".equals(art)
                || "abholbereit".equals(art) || "stoerung".equals(art))) {
            return;
        }

        if ("stoerung".equals(art)) {
            PushAnmeldung.zeigenStoerung(this, daten.get("stufe"), prio);
            return;
        }
        if ("abholbereit".equals(art)) {
            PushAnmeldung.zeigenAbholbereit(this, daten.get("ziel"), daten.get("stufe"), prio);
            return;
        }
        if ("durchsage".equals(art)) {
            PushAnmeldung.zeigenDurchsage(this, daten.get("titel"), prio);
            return;
        }

        // A test message stores its result and then falls through to zeigen.
        if ("test".equals(art)) {
            // Testnachricht angekommen - Ergebnis merken, dann wie jede Meldung zeigen
            PushAnmeldung.testErgebnisSetzen(this, getString(R.string.push_test_da));
        }
        // Only bestellung, zustellalarm, lieferung, unbeantwortet and test reach this line.
        PushAnmeldung.zeigen(this, art, daten.get("nummer"), daten.get("stufe"), prio);
    }

    @Override
    public void onNewToken(String token) {
        // neuen Token merken
        if (token != null && !token.isEmpty()) {
            // Null or empty tokens are not stored.
            PushAnmeldung.tokenMerken(getApplicationContext(), token, true);
        }
    }
}
