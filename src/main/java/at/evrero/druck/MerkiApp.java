package at.evrero.druck;

import android.app.Application;

/**
 * Anwendungsstart: Push einrichten, alte Ton-Dateien aufraeumen und die
 * Betreiberteile starten.
 */
public class MerkiApp extends Application {

    @Override
    public void onCreate() {
        // Runs once per process, before any activity, service or receiver of the app is created.
        super.onCreate();

        // Firebase von Hand starten
        PushAnmeldung.firebaseStarten(this);
        // Benachrichtigungskanal anlegen
        PushAnmeldung.kanalAnlegen(this);
        // wenn noetig beim Push-Dienst anmelden
        PushAnmeldung.vielleichtAnmelden(this);

        // liegengebliebene Ton-Dateien wegraeumen
        AnrufTon.aufraeumen(this);

        // Betreiberteile beim Prozessstart
        BetreiberTeile.prozessStart(this);
    }
}
