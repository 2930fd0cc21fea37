/*
 * Tests how the data map of a delivered push becomes a notification card and a tone. Each test
 * passes key/value pairs to the inherited zustellen helper. It then finds the shown cards by
 * title, reads their channel, and inspects the media players the app created. Covered are the
 * titles per kind, tone and channel per priority, silence while the acceptance window for the same
 * number is open, kinds that show nothing, and an alarm that raises the alarm stream until its
 * card action stops it.
 */
package at.evrero.druck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Push alerts as the push service delivers them: their cards and their tones by level. */
public class PushMeldungTest extends Grund {

    /**
     * Only the most recently created player is checked, so a test that plays several tones asserts
     * only the last one. That player must be started, not just prepared, and its source must be
     * exactly the given URI.
     */
    private void spielt(Uri ton) {
        assertTrue("kein Ton", !spieler.isEmpty());
        ShadowMediaPlayer zuletzt = shadowOf(spieler.get(spieler.size() - 1));
        assertEquals(DataSource.toDataSource(app, ton), zuletzt.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, zuletzt.getState());
    }

    /**
     * Builds the android.resource URI of one of this package's raw resources, the form in which
     * the app's own tones are expected to be played.
     */
    private Uri eigen(int ton) {
        return Uri.parse("android.resource://at.evrero.druck/" + ton);
    }

    @Test
    public void jedeArtZeigtIhreKarte() {
        // The first nummer arrives as "Nr. 12" and the second as a bare "7", yet both titles read
        // "Nr. n", so the prefix must not be doubled.
        zustellen("art", "bestellung", "nummer", "Nr. 12", "prio", "normal");
        zustellen("art", "lieferung", "nummer", "7");
        zustellen("art", "zustellalarm", "nummer", "3");
        zustellen("art", "unbeantwortet", "nummer", "5", "stufe", "2");
        // The newline in the title is expected to turn into a space, giving "Küche zu".
        zustellen("art", "durchsage", "titel", "Küche\nzu");
        // Level erinnerung adds an "Erinnerung:" prefix with the ziel after a dash, and level
        // entwarnung turns the fault card into an all-clear title.
        zustellen("art", "abholbereit", "ziel", "Tisch 4", "stufe", "erinnerung");
        zustellen("art", "stoerung", "stufe", "entwarnung");
        zustellen("art", "test");
        for (String titel : new String[]{"Neue Bestellung Nr. 12", "Neue Lieferung Nr. 7",
                "Zustellalarm Nr. 3", "Bestellung Nr. 5 unbeantwortet", "Küche zu",
                "Erinnerung: abholbereit – Tisch 4", "Entwarnung: Drucker geht wieder", "Testnachricht"}) {
            assertNotNull(titel, meldung(titel));
        }
        // A test push also leaves a result behind, which the registration reports as the
        // push_test_da text.
        assertEquals(app.getString(R.string.push_test_da), PushAnmeldung.testErgebnis(app));
    }

    @Test
    public void derTonFolgtDerStufe() {
        // With prio alarm the device's default alarm sound plays, on the alarm level's channel.
        zustellen("art", "bestellung", "nummer", "1", "prio", "alarm");
        spielt(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        assertEquals(PushAnmeldung.KANAL_STUFE_ALARM, meldung("Neue Bestellung Nr. 1").getChannelId());

        // For unbeantwortet the stufe picks the tone, so 3 gives the emergency raw tone, while
        // prio still picks the channel, here normal.
        zustellen("art", "unbeantwortet", "nummer", "2", "stufe", "3", "prio", "normal");
        spielt(eigen(R.raw.ton_notfall));
        assertEquals(PushAnmeldung.KANAL_STUFE_NORMAL, meldung("Bestellung Nr. 2 unbeantwortet").getChannelId());

        // The player count is saved so the test can show that a still push creates no player at
        // all.
        int vorher = spieler.size();
        zustellen("art", "lieferung", "nummer", "3", "prio", "still");
        assertEquals(vorher, spieler.size());
        assertEquals(PushAnmeldung.KANAL_STUFE_STILL, meldung("Neue Lieferung Nr. 3").getChannelId());
    }

    @Test
    public void bestellungImAnnahmeFensterBleibtStill() {
        // While the window is open for number 42, an alarm order for that same number still gets
        // its card but makes no sound.
        PushAnmeldung.annahmeOffen(app, "42", true);
        zustellen("art", "bestellung", "nummer", "42", "prio", "alarm");
        assertNotNull(meldung("Neue Bestellung Nr. 42"));
        assertTrue(spieler.isEmpty());

        PushAnmeldung.annahmeOffen(app, "42", false);
        // Once the window for 42 is closed, the next alarm order creates exactly one player.
        zustellen("art", "bestellung", "nummer", "43", "prio", "alarm");
        assertEquals(1, spieler.size());
    }

    @Test
    public void unbekannteUndBetreiberArtenZeigenNichts() {
        // An unknown kind, a push with no art at all and the operator kinds are all dropped, with
        // no card and no player.
        zustellen("art", "unbekannt");
        zustellen("nummer", "1");
        zustellen("art", "anruf_neu", "nummer", "1");
        zustellen("art", "stoerungsalarm");
        assertEquals(0, shadowOf(meldungen()).size());
        assertTrue(spieler.isEmpty());
    }

    @Test
    public void einAlarmLaeuftBisAnrufTonAusUndDieLautstaerkeKehrtZurueck() throws Exception {
        verbunden("b");
        android.media.AudioManager audio = app.getSystemService(android.media.AudioManager.class);
        // The alarm stream starts low at 2, so the test can see it raised to the maximum while the
        // alarm rings and put back afterwards.
        audio.setStreamVolume(android.media.AudioManager.STREAM_ALARM, 2, 0);
        zustellen("art", "bestellung", "nummer", "9", "prio", "alarm");
        assertTrue(AnrufTon.laeuft());
        assertEquals(audio.getStreamMaxVolume(android.media.AudioManager.STREAM_ALARM),
                audio.getStreamVolume(android.media.AudioManager.STREAM_ALARM));

        Notification karte = meldung("Neue Bestellung Nr. 9");
        // The card's first action is the one that silences the ringing. Sending its PendingIntent
        // stops AnrufTon asynchronously, hence the wait.
        assertEquals(app.getString(R.string.anrufton_aus), karte.actions[0].title.toString());
        karte.actions[0].actionIntent.send();
        warten(() -> !AnrufTon.laeuft());
        // The stream is back at the level of 2 set before the alarm.
        assertEquals(2, audio.getStreamVolume(android.media.AudioManager.STREAM_ALARM));
        // in a /b/ view the server learns when the device last got a push
        warten(() -> !server.an("/anruf/geraetestand").isEmpty());
        // The reported push_empfangen value must be above zero.
        assertTrue(server.an("/anruf/geraetestand").get(0).koerper.getLong("push_empfangen") > 0);
    }
}
