/*
 * Opens the map screen under Robolectric and checks the osmdroid MapView. It checks the start
 * centre and zoom, the stop markers in overlay 0, that tapping a marker leads to the arrivals
 * dialog, and that a GPS fix adds a position overlay at index 1. emt() makes sure the arrivals
 * server runs, because a marker tap makes the same lookup as a search. open() and tap() run the
 * main looper themselves, so callers can read the map state right after them.
 */
package solrivia.gmail.com.transportesmallorca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The map of stops, its markers and the GPS position. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @BeforeClass
    public static void emt() throws Exception {
        // Delegates to ArrivalsTest.emt(), which starts the server only if the port is free, so
        // the server starts once whichever class runs first.
        ArrivalsTest.emt();
    }

    static MapView open(TransportesMallorca main) {
        main.findViewById(R.id.mapaButton).performClick();
        // Running the main looper lets the map screen's posted work finish before the view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (MapView) main.findViewById(R.id.mapview);
    }

    @SuppressWarnings("unchecked")
    static ItemizedIconOverlay<OverlayItem> overlay(MapView map, int i) {
        // Overlays are found by position: index 0 holds the stops, and index 1 holds the GPS
        // position once a fix has arrived.
        return (ItemizedIconOverlay<OverlayItem>) map.getOverlays().get(i);
    }

    static void tap(MapView map, Point p) {
        // DOWN and UP share one down time and one point and are 50 ms apart, short enough to count
        // as a tap rather than a drag or a long press.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Advancing the main looper's clock by one second lets tap handling that was posted with a
        // delay run before the test looks for the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void mapShowsEveryStopAndATapShowsItsArrivals() throws Exception {
        TransportesMallorca main = Robolectric.setupActivity(TransportesMallorca.class);
        MapView map = open(main);
        // With no GPS fix yet, the first map is expected near 39.5694, 2.6502 at zoom 14, to
        // within 1e-4 degrees.
        assertEquals(39.569427, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(2.650194, map.getMapCenter().getLongitude(), 1e-4);
        assertEquals(14, map.getZoomLevel());
        ItemizedIconOverlay<OverlayItem> stops = overlay(map, 0);
        // Six stops are expected. The first is code 4, with the stop name as its title and the
        // code as its snippet.
        assertEquals(6, stops.size());
        OverlayItem plaza = stops.getItem(0);
        assertEquals("Plaça d'Espanya", plaza.getTitle());
        assertEquals("4", plaza.getSnippet());
        assertEquals(39.57606, plaza.getPoint().getLatitude(), 1e-5);

        // Drawing once onto an off-screen bitmap of the view's size gives the map a rendered state
        // before its projection turns the stop's point into the pixel to tap.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point p = map.getProjection().toPixels(plaza.getPoint(), null);
        p.offset(0, -5); // the marker stands above its point
        tap(map, p);
        // The tap's lookup runs off the main thread like a search, so the dialog is awaited the
        // same way. The title proves that the tapped marker's code reached the lookup.
        Dialog dialog = ArrivalsTest.arrivals();
        assertEquals("4-Plaça d'Espanya", ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());
    }

    @Test
    public void gpsFixMovesMyPositionUntilPauseAndCentresTheNextMap() {
        // buildActivity keeps the controller, so the same activity can later be paused and
        // resumed.
        ActivityController<TransportesMallorca> app = Robolectric.buildActivity(TransportesMallorca.class).setup();
        TransportesMallorca main = app.get();
        MapView map = open(main);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.6);
        fix.setLongitude(2.7);
        // simulateLocation hands the fix to the listeners registered for GPS; the looper then runs
        // so the map's update shows.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The fix adds a second overlay, whose first item sits at the fix's latitude, 39.6.
        assertEquals(2, map.getOverlays().size());
        assertEquals(39.6, overlay(map, 1).getItem(0).getPoint().getLatitude(), 1e-6);

        app.pause();
        // After the pause the activity holds no location listeners, so later fixes would not move
        // the marker.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        app.resume();
        // Back returns to the main screen, so the next open builds a new map. That map is expected
        // centred on the last fix's longitude, 2.7, rather than the default.
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        map = open(main);
        assertEquals(2.7, map.getMapCenter().getLongitude(), 1e-4);
    }
}
