/*
 * Drives the main activity's stop search under Robolectric against a local arrivals HTTP server,
 * which emt() starts once, and then reads the arrivals dialog. The search click returns before the
 * answer arrives. search() therefore first checks that no dialog exists yet, and arrivals() runs
 * the main looper through idleUntil() until a dialog appears or 3 s pass. MapTest and
 * SavedStopsTest reuse emt(), arrivals(), idleUntil() and text(), so a change here changes their
 * behaviour too.
 */
package solrivia.gmail.com.transportesmallorca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Next arrivals at a stop, against the EMT stand-in of stubs/emt. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalsTest {

    /** Starts the EMT stand-in on the proxy port unless it is running already. */
    @BeforeClass
    public static void emt() throws Exception {
        // The port is the one the JVM's HTTP proxy property names, so the app's requests reach the
        // local server; it is 8089 when unset, the server's own default.
        int port = Integer.getInteger("http.proxyPort", 8089);
        // Up to 100 attempts, 100 ms apart, give the server about 10 s to accept a connection. If
        // it never does, the loop ends and the method returns without error.
        for (int i = 0; i < 100; i++) {
            // A successful connect means something already listens on the port, so nothing is
            // started; this is how the three test classes share one server.
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (java.io.IOException e) {
                // Only the first failed attempt launches the server, run as a single-file Java
                // source with the current JVM. Later failures just wait for it to bind.
                if (i == 0) {
                    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                            "stubs/emt/EmtServer.java", String.valueOf(port)).inheritIO().start();
                    // The shutdown hook kills the child process when the test JVM exits, so the
                    // server does not outlive the test run.
                    Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Types the code into the stop field and clicks the search button. It returns the arrivals
     * dialog, or null if none shows within 3 s, as for an unknown code.
     */
    static Dialog search(TransportesMallorca main, String code) throws InterruptedException {
        ((EditText) main.findViewById(R.id.editText1)).setText(code);
        main.findViewById(R.id.imageButton10).performClick();
        // the lookup runs off the main thread, so the click returns before its answer shows
        assertNull(ShadowDialog.getLatestDialog());
        return arrivals();
    }

    /** Runs the main thread's queue, where background threads post their answers, until done, for 3 s at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each pass sleeps 10 ms so the background thread can progress, then runs every task
        // queued on the paused main looper. On timeout it returns quietly and leaves the caller's
        // assertion to fail.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The arrivals dialog, once the lookup's answer shows. */
    static Dialog arrivals() throws InterruptedException {
        // getLatestDialog gives the most recent dialog of the current test, so any dialog shown
        // earlier in the same test would end the wait at once.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the text of a TextView, found by id inside a list row or any other view.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchShowsEachLineOfTheStop() throws Exception {
        // setupActivity runs create, start and resume, so the main screen is laid out before the
        // search.
        TransportesMallorca main = Robolectric.setupActivity(TransportesMallorca.class);
        Dialog dialog = search(main, "4");
        assertTrue(dialog.isShowing());
        // The title joins the stop code and the stop name with a hyphen: code 4 gives 4-Plaça
        // d'Espanya.
        assertEquals("4-Plaça d'Espanya", ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());
        ListView list = (ListView) dialog.findViewById(R.id.listview);
        ListAdapter rows = list.getAdapter();
        // Four rows are expected for stop 4, one per line the server reports for it.
        assertEquals(4, rows.getCount());
        View[] views = new View[4];
        for (int i = 0; i < 4; i++) {
            // getView with no recycled view builds each row fresh, so rows are checked without a
            // ListView layout pass. The time pattern allows under 20 minutes: a bus due in 754 s
            // reads Time: 00:12:34.
            views[i] = rows.getView(i, null, list);
            // HH:MM:SS, each part two digits; the stand-in's lines come every 15 minutes at most
            assertTrue(text(views[i], R.id.time), text(views[i], R.id.time).matches("Time: 00:[01]\\d:[0-5]\\d"));
        }
        // each row keeps its own line's colour swatch, line and destination
        for (View row : views) {
            // The line number picks the expected swatch colour and destination. Any line other
            // than 20, 3 and 7 is expected to be the fourth one, to Aeroport.
            String line = text(row, R.id.linea);
            String[] expected = line.equals("20") ? new String[] {"#43A047", "Son Espases"}
                    : line.equals("3") ? new String[] {"#E53935", "Son Rapinya"}
                    : line.equals("7") ? new String[] {"#1E88E5", "Son Gotleu"} : new String[] {"#FDD835", "Aeroport"};
            GradientDrawable swatch = (GradientDrawable) row.findViewById(R.id.thumbnail).getBackground();
            assertEquals(line, Color.parseColor(expected[0]), swatch.getColor().getDefaultColor());
            assertEquals(expected[1], text(row, R.id.destino));
        }
    }

    @Test
    public void unknownCodeShowsNothing() throws Exception {
        TransportesMallorca main = Robolectric.setupActivity(TransportesMallorca.class);
        // The server answers 404 for a code absent from its stop list, so no dialog appears within
        // the wait and the activity stays open.
        assertNull(search(main, "99"));
        assertFalse(main.isFinishing());
    }
}
