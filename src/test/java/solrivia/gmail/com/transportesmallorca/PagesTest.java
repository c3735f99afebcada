/*
 * Exercises the main activity's web pages, back key, language menu and downloads under
 * Robolectric. pages() clicks each button in BUTTONS, reads the URL its WebView last loaded and
 * presses back before the next one, so it needs the main screen showing when it starts. expected()
 * builds the matching URL list for one language from a page prefix and a code. choose() builds a
 * fresh options menu and selects an item by title, looking into submenus too. Together the tests
 * show that a language choice changes labels and URLs at once, lasts into a new activity and
 * outranks the device locale.
 */
package solrivia.gmail.com.transportesmallorca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Information pages, back key, downloads and the menu. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * The order matters: it pairs index by index with the array from expected(). The ninth entry
     * is the city bus lines page and the tenth, text10, the developer's store page.
     */
    static final int[] BUTTONS = {R.id.imageButton1, R.id.imageButton2, R.id.imageButton3,
            R.id.imageButton4, R.id.imageButton5, R.id.imageButton6, R.id.imageButton7,
            R.id.imageButton8, R.id.imageButton9, R.id.text10};

    static String label(TransportesMallorca main) {
        return ((TextView) main.findViewById(R.id.text1)).getText().toString();
    }

    static WebView web(TransportesMallorca main) {
        return (WebView) main.findViewById(R.id.webview);
    }

    /**
     * Sends an ACTION_DOWN back event straight to onKeyDown and returns whether the activity
     * consumed it. No key-up follows.
     */
    static boolean back(TransportesMallorca main) {
        return main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The URL each button opens, back to the main screen after each. */
    static String[] pages(TransportesMallorca main) {
        // Each click loads a page into the WebView, whose shadow records the last URL. Going back
        // after each click restores the buttons for the next index.
        String[] urls = new String[BUTTONS.length];
        for (int i = 0; i < BUTTONS.length; i++) {
            main.findViewById(BUTTONS[i]).performClick();
            urls[i] = shadowOf(web(main)).getLastLoadedUrl();
            back(main);
        }
        return urls;
    }

    static String[] expected(String prefix, String emt) {
        // A language appears in two forms, a path prefix with a trailing slash and a code for the
        // bus page: English gives en/ and en, while Catalan gives an empty prefix and ct.
        String tib = "http://www.tib.org/portal/" + prefix + "web/ctm/";
        return new String[] {tib + "tren", tib + "metro", tib + "autobus/seccio/100", tib + "bicicleta",
                tib + "avisos", tib + "noticies-esdeveniments", tib + "bitllets-i-abonaments",
                tib + "mapa-simbolic", "http://www.emtpalma.es/EMTPalma/Front/listadolineas." + emt + ".svr",
                "https://market.android.com/developer?pub=exampledev"};
    }

    static void choose(TransportesMallorca main, String title) {
        // The RoboMenu is filled through the activity's own create and prepare callbacks, the two
        // the framework calls before it shows a menu.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            // An item with a submenu is searched inside; otherwise the top menu itself is scanned,
            // which finds the plain items. The last match wins.
            Menu sub = menu.getItem(i).hasSubMenu() ? menu.getItem(i).getSubMenu() : menu;
            for (int j = 0; j < sub.size(); j++) {
                // contentEquals compares the CharSequence title character by character, so a title
                // that is not a String still matches.
                if (title.contentEquals(sub.getItem(j).getTitle())) {
                    chosen = sub.getItem(j);
                }
            }
        }
        // When no title matches, chosen stays null and null is passed.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, chosen);
    }

    @Test
    public void eachButtonOpensItsPageInTheBrowser() {
        TransportesMallorca main = Robolectric.setupActivity(TransportesMallorca.class);
        // Robolectric's default locale is English, so the device gives the en/ pages and the en
        // bus page.
        assertArrayEquals(expected("en/", "en"), pages(main));
    }

    @Test
    public void languageMenuChangesLabelsAndPagesAndLastsThenExitCloses() {
        TransportesMallorca main = Robolectric.setupActivity(TransportesMallorca.class);
        // Choosing Deutsch relabels the current screen at once, with text1 becoming Zug, and every
        // page switches to the de forms.
        choose(main, "Deutsch");
        assertEquals("Zug", label(main));
        assertArrayEquals(expected("de/", "de"), pages(main));
        choose(main, "Català");
        assertEquals("Autobús urbà de Palma", ((TextView) main.findViewById(R.id.text9)).getText().toString());
        // Catalan uses an empty page prefix but the code ct for the bus page.
        assertArrayEquals(expected("", "ct"), pages(main));

        // A new activity is still in Catalan, with the save button reading Desa, so the choice is
        // stored and not just held in the old instance.
        main = Robolectric.setupActivity(TransportesMallorca.class);
        assertEquals("Desa", ((TextView) main.findViewById(R.id.guardarButton)).getText().toString());
        // Sortir is the Catalan exit item; choosing it finishes the activity.
        choose(main, "Sortir");
        assertTrue(main.isFinishing());
    }

    @Test
    public void savedLanguageComesBeforeTheDeviceLocale() {
        // sitio is a static Locale, which this test treats as the device locale. It is saved here
        // and restored in finally, because a static field outlives the test and would carry
        // Spanish into the other tests.
        Locale device = ReflectionHelpers.getStaticField(TransportesMallorca.class, "sitio");
        try {
            // With sitio set to Spanish and no saved choice, the labels and the first page follow
            // Spanish.
            ReflectionHelpers.setStaticField(TransportesMallorca.class, "sitio", new Locale("es", "ES"));
            TransportesMallorca main = Robolectric.setupActivity(TransportesMallorca.class);
            assertEquals("Tren", label(main));
            assertEquals(expected("es/", "es")[0], pages(main)[0]);
            // commit() stores the value before returning, so the next activity sees the idiom key,
            // and its value en outranks the Spanish sitio.
            PreferenceManager.getDefaultSharedPreferences(main).edit().putString("idiom", "en").commit();
            main = Robolectric.setupActivity(TransportesMallorca.class);
            assertEquals("Train", label(main));
        } finally {
            ReflectionHelpers.setStaticField(TransportesMallorca.class, "sitio", device);
        }
    }

    @Test
    public void backGoesBackInTheBrowserThenToTheMainScreenThenCloses() {
        TransportesMallorca main = Robolectric.setupActivity(TransportesMallorca.class);
        // The client is called directly, as for a link clicked in the page; the metro link is
        // expected to stay in this WebView.
        main.findViewById(R.id.imageButton1).performClick();
        WebView web = web(main);
        String metro = "http://www.tib.org/portal/en/web/ctm/metro";
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, metro);
        // the host browser's history of the two loaded pages
        shadowOf(web).pushEntryToHistory(expected("en/", "en")[0]);
        shadowOf(web).pushEntryToHistory(metro);
        // The first back steps back one page in the WebView instead of leaving it, so text1 is
        // still absent.
        back(main);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(main.findViewById(R.id.text1));
        // The second back leaves the page for the main screen.
        back(main);
        assertEquals("Train", label(main));

        // From the saved list and from the map, back returns to the main screen rather than
        // closing the app.
        for (int button : new int[] {R.id.consultarButton, R.id.mapaButton}) {
            main.findViewById(button).performClick();
            back(main);
            assertEquals("Train", label(main));
            assertFalse(main.isFinishing());
        }
        // Only back on the main screen itself finishes the activity.
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void docsLinkWithPercentIsSavedUnderItsPlusNameAndPageDownloadsGoToAViewer() throws Exception {
        byte[] document = "horari del tren".getBytes("UTF-8");
        // Port 0 makes the system pick a free port. The server sends the same bytes for every
        // path, so the saved file can be compared byte for byte.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, document.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(document);
            }
        });
        server.start();
        try {
            TransportesMallorca main = Robolectric.setupActivity(TransportesMallorca.class);
            // The file name holds %20, an encoded space.
            String link = "http://localhost:" + server.getAddress().getPort() + "/docs/horari%20tren.pdf";
            // With the document viewer page open, a .pdf link is expected to be downloaded. The
            // later case, from a train page, expects the link to load in the WebView instead.
            main.abrir_web("https://docs.google.com/viewer?a=v");
            WebView web = web(main);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
            // the download runs off the main thread: so far only its start is told
            assertEquals("downloading", ShadowToast.getTextOfLatestToast());
            // Waits up to 3 s for a second toast, the one shown when the download ends.
            ArrivalsTest.idleUntil(() -> ShadowToast.shownToastCount() >= 2);
            // The saved name keeps the digits of the encoded space but turns % into +, so
            // horari%20tren.pdf is stored as horari+20tren.pdf in external storage.
            File saved = new File(Environment.getExternalStorageDirectory(), "horari+20tren.pdf");
            assertArrayEquals(document, Files.readAllBytes(saved.toPath()));
            assertEquals("horari+20tren.pdf Downloaded", ShadowToast.getTextOfLatestToast());
            // The WebView stays on the viewer page, since the link itself was not loaded.
            assertEquals("https://docs.google.com/viewer?a=v", shadowOf(web).getLastLoadedUrl());

            // The download listener is called as the browser would call it for a file response. It
            // hands the URL to another app through an ACTION_VIEW intent instead of saving it.
            shadowOf(web).getDownloadListener().onDownloadStart(link, "", "", "application/pdf", 15);
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());

            // From a page other than the viewer, the same kind of link loads in the WebView and
            // nothing is written. The avisos name keeps the check apart from the file saved above.
            main.abrir_web("http://www.tib.org/portal/en/web/ctm/tren");
            web = web(main);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.replace("horari", "avisos"));
            assertEquals(link.replace("horari", "avisos"), shadowOf(web).getLastLoadedUrl());
            assertFalse(new File(Environment.getExternalStorageDirectory(), "avisos+20tren.pdf").exists());
        } finally {
            server.stop(0);
        }
    }
}
