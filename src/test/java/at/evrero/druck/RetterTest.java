/*
 * Runs MainActivity in Robolectric against the test server to check the food-rescue tab and the
 * page's file chooser. The tab's visibility, address and title come from the /nidt answer. The
 * tests click the tab and its back text and read the web view's last loaded URL. The chooser tests
 * hand the activity's WebChromeClient a fake image request and capture the result through a
 * ValueCallback. One case has the camera permission denied, the other takes a camera photo through
 * the app's own provider.
 */
package at.evrero.druck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The food-rescue tab and the photo upload of the page's file input. */
public class RetterTest extends Grund {

    /**
     * The activity under test, set by starten.
     */
    private MainActivity schirm;
    /**
     * What the page's callback received; it stays null until the chooser delivers.
     */
    private Uri[] gewaehlt;

    /**
     * Returns the controller so that tests can pause and resume the activity.
     */
    private ActivityController<MainActivity> starten() {
        verbunden("m");
        ActivityController<MainActivity> lauf = Robolectric.buildActivity(MainActivity.class).setup();
        schirm = lauf.get();
        return lauf;
    }

    /**
     * Imitates a page input that asks for one image, with no capture hint and no intent of its
     * own. Returning true from onShowFileChooser means the app has taken the request and will
     * answer through the callback.
     */
    private void wahlDerSeite() {
        ValueCallback<Uri[]> rueckruf = werte -> gewaehlt = werte;
        WebChromeClient.FileChooserParams bilder = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        assertTrue(shadowOf(schirm.fernAnsicht()).getWebChromeClient()
                .onShowFileChooser(schirm.fernAnsicht(), rueckruf, bilder));
    }

    @Test
    public void derReiterOeffnetDieRetterSeiteUndFuehrtZurueck() {
        // The tab's adresse is a path relative to the server, so it is expected to load from the
        // server's origin with the /m/<id> part left out.
        server.antwort("/nidt", 200, "{\"sichtbar\":true,\"adresse\":\"/retter/start?x=1\",\"titel\":\"Retten!\"}");
        starten();
        View wurzel = schirm.getWindow().getDecorView();
        warten(() -> text(wurzel, "Retten!") != null);
        text(wurzel, "Retten!").performClick();
        // The server's origin is the view address with /m/ and everything after it cut off.
        String herkunft = server.adresse("m").replaceFirst("/m/.*", "");
        assertEquals(herkunft + "/retter/start?x=1", shadowOf(schirm.fernAnsicht()).getLastLoadedUrl());
        text(wurzel, app.getString(R.string.retter_zurueck)).performClick();
        // The back text reloads the view's own address, and the tab stays visible.
        assertEquals(server.adresse("m"), shadowOf(schirm.fernAnsicht()).getLastLoadedUrl());
        assertNotNull(text(wurzel, "Retten!"));
    }

    @Test
    public void einPfadMitPunktenOderEin404VerbergenDenReiter() {
        // A path containing ".." is refused: no tab appears even after the answer has arrived and
        // the looper has run on.
        server.antwort("/nidt", 200, "{\"sichtbar\":true,\"adresse\":\"/retter/../geheim\",\"titel\":\"Retten!\"}");
        ActivityController<MainActivity> lauf = starten();
        warten(() -> !server.an("/nidt").isEmpty());
        laufen(100);
        assertNull(text(schirm.getWindow().getDecorView(), "Retten!"));

        server.antwort("/nidt", 200, "{\"sichtbar\":true,\"adresse\":\"/retter\",\"titel\":\"Retten!\"}");
        // Clears the stored time of the last /nidt request before the resume, so the resume is
        // expected to send a fresh one.
        ReflectionHelpers.setStaticField(Lebensmittelretter.class, "zuletztGefragt", 0L);
        lauf.pause().resume();
        warten(() -> text(schirm.getWindow().getDecorView(), "Retten!") != null);

        // A 404 hides a tab that was shown before.
        server.antwort("/nidt", 404, "{}");
        ReflectionHelpers.setStaticField(Lebensmittelretter.class, "zuletztGefragt", 0L);
        lauf.pause().resume();
        warten(() -> text(schirm.getWindow().getDecorView(), "Retten!") == null);
    }

    @Test
    public void eineDateiwahlGibtDerSeiteDieGewaehlteAdresse() {
        starten();
        wahlDerSeite();
        // Without the camera permission, the chooser first asks for it.
        assertEquals(Manifest.permission.CAMERA, shadowOf(schirm).getLastRequestedPermission().requestedPermissions[0]);
        // A denial still opens a chooser, but with no initial intents, so no camera capture is
        // offered, only picking an existing image.
        schirm.onRequestPermissionsResult(Lebensmittelretter.FOTO_KAMERA_FRAGE,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult wahl = shadowOf(schirm).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, wahl.intent.getAction());
        assertNull(wahl.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Uri bild = Uri.parse("content://media/external/images/media/7");
        // The page receives the picked image's URI from the result data as a one-element array.
        shadowOf(schirm).receiveResult(wahl.intent, Activity.RESULT_OK, new Intent().setData(bild));
        assertArrayEquals(new Uri[]{bild}, gewaehlt);
    }

    @Test
    public void einKamerafotoKommtUeberDenEigenenProviderZurueck() throws Exception {
        // With the permission granted and a camera activity that resolves, the chooser carries a
        // capture intent whose output URI belongs to the app's own FotoDatei provider.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo kamera = new ResolveInfo();
        kamera.activityInfo = new ActivityInfo();
        kamera.activityInfo.packageName = "kamera.example";
        kamera.activityInfo.name = "Kamera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), kamera);
        starten();
        wahlDerSeite();
        ShadowActivity.IntentForResult wahl = shadowOf(schirm).getNextStartedActivityForResult();
        Intent aufnahme = (Intent) wahl.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, aufnahme.getAction());
        Uri ziel = aufnahme.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(Lebensmittelretter.FotoDatei.AUTORITAET, ziel.getAuthority());

        // Writes what a camera app would, then returns RESULT_OK with no data. The page must then
        // get the provider URI, and reading it back yields the written bytes.
        try (OutputStream aus = app.getContentResolver().openOutputStream(ziel)) {
            aus.write("JPEG-Daten".getBytes(StandardCharsets.UTF_8));
        }
        shadowOf(schirm).receiveResult(wahl.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{ziel}, gewaehlt);
        try (InputStream ein = app.getContentResolver().openInputStream(gewaehlt[0])) {
            assertEquals("JPEG-Daten", new String(ein.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
