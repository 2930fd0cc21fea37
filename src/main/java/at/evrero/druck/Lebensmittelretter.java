/*
 * Keeps the server's answer about an extra web-view tab and handles photo uploads from that view.
 * abfragen asks the server at most once per 60 seconds. antwortMerken stores visibility, path and
 * title in private preferences, and sichtbar, titel and adresse read them back; adresse joins the
 * stored path onto the origin of the base address. FotoDatei is a content provider that serves
 * camera photos from the cache folder foto. FotoWahl runs the web view's file chooser in order:
 * starten, an optional camera-permission request, oeffnen, then ergebnis, which hands the chosen
 * URIs to the web view's callback through fertig.
 */
package at.evrero.druck;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;

/**
 * Die Lebensmittelretter-Ansicht: Seitenreiter, Foto-Übergabe und
 * die Abfrage beim Server.
 */
final class Lebensmittelretter {

    /** Name der gemerkten Einstellungen */
    private static final String SPEICHER = "lebensmittelretter";
    /**
     * Minimum gap between two server queries, 60 seconds.
     */
    private static final long ABSTAND_MS = 60000;

    /**
     * Start time of the last query in milliseconds; 0 lets the next abfragen call go straight to
     * the server.
     */
    private static long zuletztGefragt;

    /**
     * Receives whether the tab should be shown.
     */
    interface Stand {
        void da(boolean sichtbar);
    }

    /** erlaubter Pfad der Ansicht: beginnt mit genau einem / */
    private static final java.util.regex.Pattern PFAD =
            java.util.regex.Pattern.compile("^/(?!/)[A-Za-z0-9._~\\-/?=&%]{0,200}$");

    /**
     * All state of the tab lives in the private preferences file named by SPEICHER.
     */
    private static SharedPreferences sp(Context k) {
        return k.getSharedPreferences(SPEICHER, Context.MODE_PRIVATE);
    }

    /** darf der Reiter gezeichnet werden - ohne gemerkte Antwort nie */
    static boolean sichtbar(Context k) {
        // A base address and a stored positive answer are both needed; the stored flag defaults to
        // false.
        return AnrufDienst.ansichtBasis(k) != null && sp(k).getBoolean("sichtbar", false);
    }

    static String titel(Context k) {
        String t = sp(k).getString("titel", "");
        // A missing or blank stored title falls back to the string resource retter_titel.
        return t == null || t.trim().isEmpty() ? k.getString(R.string.retter_titel) : t;
    }

    /** die volle Adresse der Ansicht - Ursprung der Basis plus gemerkter Pfad, sonst null */
    static String adresse(Context k) {
        String basis = AnrufDienst.ansichtBasis(k);
        String pfad = sp(k).getString("adresse", "");
        // The stored path is checked again on every read: it must match PFAD and contain no "..".
        // For example, "/liste?tag=2" is accepted, while "//fremd" and "/a/../b" give null.
        if (basis == null || pfad == null || !PFAD.matcher(pfad).matches()
                || pfad.contains("..")) {
            return null;
        }
        // Only scheme, host and port of the base are kept, so any path in the base is replaced by
        // the stored path.
        String herkunft = ursprung(basis);
        return herkunft == null ? null : herkunft + pfad;
    }

    /** Schema, Host und Port einer http(s)-Adresse, ohne Weg */
    static String ursprung(String link) {
        try {
            Uri u = Uri.parse(link);
            String art = u.getScheme();
            // Only http and https addresses with a host are accepted. Uri.getPort returns -1 when
            // no port is written, and the port part is then left out.
            if (u.getHost() == null || (!"https".equals(art) && !"http".equals(art))) {
                return null;
            }
            return art + "://" + u.getHost()
                    + (u.getPort() > 0 ? ":" + u.getPort() : "");
        } catch (Exception e) {
            return null;
        }
    }

    static void antwortMerken(Context k, int code, org.json.JSONObject b) {
        // A 200 answer with a body replaces the whole stored state; path and title are stored only
        // while the tab is visible and are emptied otherwise.
        if (code == 200 && b != null) {
            boolean da = b.optBoolean("sichtbar", false);
            String adr = b.optString("adresse", "");
            if (da && !PFAD.matcher(adr).matches()) {
                da = false; // bei kaputtem Pfad lieber keinen Reiter
            }
            // apply writes to disk in the background, but later reads in this process already see
            // the new values.
            sp(k).edit().putBoolean("sichtbar", da)
                    .putString("adresse", da ? adr : "")
                    .putString("titel", da ? b.optString("titel", "") : "").apply();
        } else if (code == 403 || code == 404 || code == 410) {
            // Berechtigung weg oder Ansicht geschlossen - Reiter ausblenden
            sp(k).edit().putBoolean("sichtbar", false).putString("adresse", "").apply();
        }
        // andere Antworten lassen den gemerkten Stand, wie er ist
    }

    static void abfragen(final Context kontext, final Stand stand) {
        final long jetzt = System.currentTimeMillis();
        // Within 60 seconds of the last query start, a call only reports the stored state and
        // sends nothing.
        if (jetzt - zuletztGefragt < ABSTAND_MS) {
            // innerhalb des Abstands nur den gemerkten Stand melden
            if (stand != null) {
                stand.da(sichtbar(kontext));
            }
            return;
        }
        // The time is taken before the request is sent, so a failed or unanswered request also
        // blocks further queries for 60 seconds.
        zuletztGefragt = jetzt;
        // Without a base address, no request is sent and the tab is reported as hidden.
        if (AnrufDienst.ansichtBasis(kontext) == null) {
            if (stand != null) {
                stand.da(false);
            }
            return;
        }
        // Sends an empty JSON object to /nidt. The answer is stored first and the reported value
        // is read back from storage, so it already follows antwortMerken's rules.
        AnrufDienst.senden(kontext, "/nidt", new org.json.JSONObject(),
                false, new AnrufDienst.Antwort() {
                    @Override
                    public void da(int code, org.json.JSONObject b) {
                        antwortMerken(kontext, code, b);
                        if (stand != null) {
                            stand.da(sichtbar(kontext));
                        }
                    }
                });
    }

    /** vergisst den gemerkten Stand; die naechste Abfrage geht sofort */
    static void vergessen(Context k) {
        // Resetting the timestamp to 0 lets the next abfragen call reach the server at once;
        // clearing the preferences hides the tab until then.
        zuletztGefragt = 0;
        sp(k).edit().clear().apply();
    }

    // ---------------- eigene Foto-Datei ----------------

    /**
     * Stellt Kamerafotos aus /cache/foto/ ueber eine eigene content://-Adresse
     * bereit. Erlaubt sind nur Namen der Form foto-<Ziffern>.jpg.
     */
    public static class FotoDatei extends ContentProvider {

        /**
         * Authority that adresse builds into URIs and that istEigene compares against.
         */
        static final String AUTORITAET = "at.evrero.druck.foto";
        private static final java.util.regex.Pattern NAME =
                java.util.regex.Pattern.compile("^foto-[0-9]{1,20}\\.jpg$");

        /**
         * Creates the cache subfolder foto on demand and returns it.
         */
        static File ordner(Context k) {
            File d = new File(k.getCacheDir(), "foto");
            if (!d.isDirectory()) {
                d.mkdirs();
            }
            return d;
        }

        /** Fotos, die aelter als eine Stunde sind, weg */
        static void aufraeumen(File ordner) {
            // listFiles returns null when the folder cannot be read, which ends the cleanup.
            File[] alle = ordner.listFiles();
            if (alle == null) {
                return;
            }
            // Any file last modified more than 3600000 ms (one hour) ago is deleted, including
            // camera targets from earlier chooser runs.
            long grenze = System.currentTimeMillis() - 3600000L;
            for (File datei : alle) {
                if (datei.lastModified() < grenze) {
                    datei.delete();
                }
            }
        }

        /** content://-Adresse zu einem Fotonamen */
        static Uri adresse(String name) {
            // The path is foto/ followed by the name, so datei reads the name back as the last
            // path segment.
            return Uri.parse("content://" + AUTORITAET + "/foto/" + name);
        }

        /** gehört eine gegebene Adresse zu diesem Provider? */
        static boolean istEigene(Uri uri) {
            return uri != null && AUTORITAET.equals(uri.getAuthority());
        }

        /**
         * Only the last path segment is used, and it must match NAME, e.g. foto-123.jpg. Any other
         * name, including ones with other characters, yields null, and every caller then refuses
         * the request.
         */
        private File datei(Uri uri) {
            String name = uri.getLastPathSegment();
            if (name == null || !NAME.matcher(name).matches()) {
                return null; // nur Namen nach dem eigenen Muster
            }
            return new File(ordner(getContext()), name);
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; all work happens per request.
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String modus) throws java.io.FileNotFoundException {
            // An invalid name is reported as a missing file.
            File datei = datei(uri);
            if (datei == null) {
                throw new java.io.FileNotFoundException("keine Datei");
            }
            final int art;
            // Reading requires an existing file. w, wt and rwt create and truncate it, rw creates
            // without truncating, and every other mode is refused with a SecurityException.
            if ("r".equals(modus)) {
                if (!datei.isFile()) {
                    throw new java.io.FileNotFoundException("keine Datei");
                }
                art = ParcelFileDescriptor.MODE_READ_ONLY;
            } else if ("w".equals(modus) || "wt".equals(modus) || "rwt".equals(modus)) {
                art = ("rwt".equals(modus) ? ParcelFileDescriptor.MODE_READ_WRITE
                        : ParcelFileDescriptor.MODE_WRITE_ONLY)
                        | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE;
            } else if ("rw".equals(modus)) {
                art = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
            } else {
                throw new SecurityException("Modus");
            }
            return ParcelFileDescriptor.open(datei, art);
        }

        @Override
        public Cursor query(Uri uri, String[] s, String w, String[] a, String so) {
            // Returns one row with display name and size; the size is 0 while the file does not
            // exist yet, and an invalid name gives null instead of a cursor.
            File datei = datei(uri);
            if (datei == null) {
                return null;
            }
            MatrixCursor zeile = new MatrixCursor(new String[]{
                    android.provider.OpenableColumns.DISPLAY_NAME,
                    android.provider.OpenableColumns.SIZE});
            zeile.addRow(new Object[]{datei.getName(), datei.isFile() ? datei.length() : 0L});
            return zeile;
        }

        @Override
        public String getType(Uri uri) {
            // Every valid name is reported as image/jpeg, whether or not the file exists.
            return datei(uri) == null ? null : "image/jpeg";
        }

        /**
         * Inserts, deletes and updates are not supported and change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String w, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String w, String[] a) {
            return 0;
        }
    }

    /** Nummer der Foto-Auswahl beim Zurückkommen */
    static final int FOTO_WAHL = 41;
    /** Nummer der Frage nach der Kamera */
    static final int FOTO_KAMERA_FRAGE = 42;

    /**
     * Die Dateiauswahl der Webansicht: Galerie bzw. Dateien und, wenn
     * Bilder erlaubt sind und das Kamerarecht da ist, die Kamera im
     * selben Auswahldialog.
     */
    static final class FotoWahl {

        /**
         * Activity used for permission checks, the permission request and starting the chooser;
         * its results have to be passed on to ergebnis and rechteBeantwortet.
         */
        private final android.app.Activity aktivitaet;
        /**
         * The web view's pending callback; non-null means a chooser request is open, and fertig
         * clears it after answering it once.
         */
        private android.webkit.ValueCallback<Uri[]> rueckruf;
        /**
         * Chooser options of the open request, which oeffnen uses for the MIME type, multiple
         * selection and the camera decision.
         */
        private android.webkit.WebChromeClient.FileChooserParams wunsch;
        /** Zieldatei des Kamerafotos, sonst null */
        private File kameraDatei;

        FotoWahl(android.app.Activity aktivitaet) {
            this.aktivitaet = aktivitaet;
        }

        boolean starten(android.webkit.ValueCallback<Uri[]> cb,
                        android.webkit.WebChromeClient.FileChooserParams optionen) {
            if (rueckruf != null) {
                rueckruf.onReceiveValue(null); // eine noch offene Abfrage leer beenden
            }
            rueckruf = cb;
            wunsch = optionen;
            // Geht es um Bilder und fehlt das Kamerarecht, erst danach fragen
            boolean mitKamera = bildErlaubt(optionen) && !kameraDa();
            // When images are wanted and the permission is missing, the chooser is deferred until
            // rechteBeantwortet. starten returns true in both branches, telling the web view the
            // request is being handled.
            if (mitKamera) {
                aktivitaet.requestPermissions(
                        new String[]{android.Manifest.permission.CAMERA},
                        FOTO_KAMERA_FRAGE);
                return true; // die Wahl kommt in rechteBeantwortet
            }
            oeffnen();
            return true;
        }

        /** nach der Kamera-Frage die Auswahl oeffnen, falls noch eine Abfrage offen ist */
        void rechteBeantwortet() {
            // Opens the chooser whether or not the permission was granted; oeffnen checks the
            // permission again and leaves out the camera when it is missing.
            if (rueckruf != null) {
                oeffnen();
            }
        }

        /** ist das Kamerarecht erteilt? */
        private boolean kameraDa() {
            return aktivitaet.checkSelfPermission(android.Manifest.permission.CAMERA)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }

        static boolean bildErlaubt(android.webkit.WebChromeClient.FileChooserParams optionen) {
            // ohne Angabe sind Bilder erlaubt
            String[] typen = optionen == null ? null : optionen.getAcceptTypes();
            // No accept types, or only blank ones, count as allowing images. For example, [".pdf"]
            // gives false and ["", "image/png"] gives true.
            if (typen == null || typen.length == 0) {
                return true;
            }
            boolean keinBrauchbarer = true;
            for (String einer : typen) {
                if (einer == null || einer.trim().isEmpty()) {
                    continue;
                }
                keinBrauchbarer = false;
                String t = einer.trim().toLowerCase(java.util.Locale.ROOT);
                if (t.startsWith("image/") || t.equals("*/*")
                        || t.endsWith(".jpg") || t.endsWith(".jpeg")
                        || t.endsWith(".png") || t.endsWith(".webp")) {
                    return true;
                }
            }
            // nur leere Eintraege zaehlen wie gar keine Angabe
            return keinBrauchbarer;
        }

        private static String typ(android.webkit.WebChromeClient.FileChooserParams optionen) {
            String[] typen = optionen == null ? null : optionen.getAcceptTypes();
            if (typen != null) {
                for (String einer : typen) {
                    if (einer != null && einer.contains("/")) {
                        return einer.trim();
                    }
                }
            }
            return "*/*";
        }

        private void oeffnen() {
            android.content.Intent auswahl = new android.content.Intent(
                    android.content.Intent.ACTION_GET_CONTENT);
            auswahl.addCategory(android.content.Intent.CATEGORY_OPENABLE);
            auswahl.setType(typ(wunsch));
            // Multiple selection is requested only when the web view asked for MODE_OPEN_MULTIPLE.
            if (wunsch != null && wunsch.getMode()
                    == android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                auswahl.putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            android.content.Intent kamera = null;
            Uri kameraZiel = null;
            // Reset, so a chooser without a camera entry never accepts a photo file from an
            // earlier request.
            kameraDatei = null;
            if (bildErlaubt(wunsch) && kameraDa()) {
                // Old photos are removed first. The new name uses the current time in
                // milliseconds, which fits NAME, so FotoDatei can serve the file.
                File ordner = FotoDatei.ordner(aktivitaet);
                FotoDatei.aufraeumen(ordner); // alte Fotos weg
                // jede Auswahl bekommt eine eigene Zieldatei
                kameraDatei = new File(ordner, "foto-" + System.currentTimeMillis() + ".jpg");
                kameraZiel = FotoDatei.adresse(kameraDatei.getName());

                kamera = new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                kamera.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, kameraZiel);
                // die Kamera-App darf die Zieldatei lesen und schreiben
                kamera.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The ClipData carries the output URI so the grant flags apply to it; the
                // EXTRA_OUTPUT extra alone is not covered by them.
                kamera.setClipData(android.content.ClipData.newRawUri("", kameraZiel));

                // ohne passende Kamera-App keinen Kamera-Eintrag anbieten
                if (kamera.resolveActivity(aktivitaet.getPackageManager()) == null) {
                    kamera = null;
                    kameraDatei = null;
                }
            }

            // The document picker comes first, and the camera intent is added as an extra initial
            // entry in the same dialog.
            android.content.Intent wahl = android.content.Intent.createChooser(
                    auswahl, aktivitaet.getString(R.string.retter_foto_waehlen));
            if (kamera != null) {
                wahl.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS,
                        new android.content.Intent[]{kamera});
            }
            try {
                // If the chooser cannot be started, the web view is answered with null, so its
                // request does not stay open.
                aktivitaet.startActivityForResult(wahl, FOTO_WAHL);
            } catch (Exception kaputt) {
                fertig(null);
            }
        }

        /** @return true, wenn das Ergebnis zur Foto-Auswahl gehoert */
        boolean ergebnis(int nummer, int ergebnis, android.content.Intent daten) {
            // Results for other request codes are left to the caller; for this code, the request
            // always ends through fertig.
            if (nummer != FOTO_WAHL) {
                return false;
            }
            Uri[] werte = null;
            // A cancelled or failed result leaves werte null, which is passed on as no selection.
            if (ergebnis == android.app.Activity.RESULT_OK) {
                android.content.ClipData mehrere = daten == null ? null : daten.getClipData();
                Uri eine = daten == null ? null : daten.getData();
                // Mehrfachauswahl vor Einzelauswahl vor Kamerafoto
                if (mehrere != null && mehrere.getItemCount() > 0
                        // die eigene Kamera-Adresse zaehlt hier nicht
                        && (kameraDatei == null
                                || !FotoDatei.istEigene(mehrere.getItemAt(0).getUri()))) {
                    // ClipData is used when it has items and, while a camera file is pending, does
                    // not start with the own camera URI; this tells a ClipData holding the camera
                    // target apart from a real multiple selection.
                    werte = new Uri[mehrere.getItemCount()];
                    for (int i = 0; i < werte.length; i++) {
                        werte[i] = mehrere.getItemAt(i).getUri();
                    }
                } else if (eine != null && !FotoDatei.istEigene(eine)) {
                    // A single result counts only if it is not a URI of the own provider.
                    werte = new Uri[]{eine};
                } else if (kameraDatei != null && kameraDatei.isFile()
                        && kameraDatei.length() > 0) {
                    // Fallback for the camera: the file must exist and be non-empty. For example,
                    // a camera app that returns no data but wrote a 200 KB file leads to that
                    // file's content URI.
                    werte = new Uri[]{FotoDatei.adresse(kameraDatei.getName())};
                }
            }
            fertig(werte);
            return true;
        }

        private void fertig(Uri[] werte) {
            // The fields are cleared before the callback runs, so a starten call made from inside
            // the callback finds no open request to answer with null.
            android.webkit.ValueCallback<Uri[]> cb = rueckruf;
            rueckruf = null;
            wunsch = null;
            if (cb != null) {
                cb.onReceiveValue(werte);
            }
        }
    }
}
