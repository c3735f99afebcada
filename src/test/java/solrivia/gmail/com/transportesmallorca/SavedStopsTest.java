/*
 * Tests the saved-stops store, the activity's MySQLiteHelper in field sql, both through the screen
 * and directly. save() types a code, clicks save and returns the toast. shown() makes Robolectric
 * create the list's child views, so getChildAt works. twoSaved() chains these into a list that
 * holds stops 4 and 30. Each test's new activity starts with no saved rows, as the first count
 * shows.
 */
package solrivia.gmail.com.transportesmallorca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Saving, listing and deleting stops, and the store's rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SavedStopsTest {

    @BeforeClass
    public static void emt() throws Exception {
        // Tapping a saved stop opens the arrivals dialog, which needs the arrivals server.
        ArrivalsTest.emt();
    }

    static String save(TransportesMallorca main, String code) {
        ((EditText) main.findViewById(R.id.editText1)).setText(code);
        main.findViewById(R.id.guardarButton).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    static ListView shown(TransportesMallorca main) {
        ListView list = (ListView) main.findViewById(R.id.listResults);
        // populateItems creates a child view for each adapter item, which the ListView would
        // otherwise lack without a real layout pass.
        shadowOf(list).populateItems();
        return list;
    }

    /** Saves stops 4 and 30 and opens the saved list. */
    static ListView twoSaved(TransportesMallorca main) {
        save(main, "4");
        save(main, "30");
        main.findViewById(R.id.consultarButton).performClick();
        return shown(main);
    }

    @Test
    public void saveTellsEmptyNewAndExisting() {
        TransportesMallorca main = Robolectric.setupActivity(TransportesMallorca.class);
        // An empty code gets a prompt and a repeated code gets a notice, so only two rows result.
        assertEquals("Enter a stop code", save(main, ""));
        assertEquals("Stop saved", save(main, "4"));
        assertEquals("This stop is already saved", save(main, "4"));
        assertEquals("Stop saved", save(main, "30"));
        assertEquals(2, main.sql.getAllRegistros().size());
    }

    @Test
    public void listShowsSavedStopsAndATapShowsArrivals() throws Exception {
        TransportesMallorca main = Robolectric.setupActivity(TransportesMallorca.class);
        ListView list = twoSaved(main);
        assertEquals(2, list.getCount());
        // Stop 30's row shows its code padded with one space on each side, and the code again as
        // its name.
        assertEquals(" 30 ", ArrivalsTest.text(list.getChildAt(1), R.id.codigo));
        assertEquals("30", ArrivalsTest.text(list.getChildAt(1), R.id.nombre));
        // performItemClick on row 0 calls the list's item-click listener, as a tap would.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(ArrivalsTest.arrivals().isShowing());
        // After the lookup, stop 4's stored name is expected to be the stop name from the answer,
        // not its code.
        assertEquals("Plaça d'Espanya", main.sql.getRegistro(4).getNombre());
    }

    @Test
    public void longPressAsksThenDeletes() {
        TransportesMallorca main = Robolectric.setupActivity(TransportesMallorca.class);
        ListView list = twoSaved(main);
        // Calling the long-click listener for row 0 opens a confirmation dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this stop?", shadowOf(ask).getMessage().toString());
        // The negative button closes the dialog and keeps both rows.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertEquals(2, main.sql.getAllRegistros().size());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // The positive button deletes stop 4. shown() is called again so the children match the
        // new contents, leaving only 30.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list = shown(main);
        assertEquals(1, list.getCount());
        assertEquals(" 30 ", ArrivalsTest.text(list.getChildAt(0), R.id.codigo));
    }

    @Test
    public void updateRenamesOnlyAndDeleteRemovesEveryRowOfTheCode() {
        // The helper is used directly, without the screen's duplicate check, so code 5 can be
        // stored twice.
        MySQLiteHelper sql = Robolectric.setupActivity(TransportesMallorca.class).sql;
        for (int code : new int[] {5, 5, 6}) {
            Registro r = new Registro();
            r.setCodigo(code);
            r.setNombre(String.valueOf(code));
            sql.addRegister(r);
        }
        // After the rename by code, the second row, which has code 5, reads Nou with its code
        // unchanged, and there are still three rows.
        sql.updateRegistro(5, "Nou");
        List<Registro> all = sql.getAllRegistros();
        assertEquals(3, all.size());
        assertEquals("Nou", all.get(1).getNombre());
        assertEquals(5, all.get(1).getCodigo());
        assertEquals("6", sql.getRegistro(6).getNombre());
        // Deleting code 5 removes both of its rows: registroExiste gives false, getRegistro gives
        // null and only code 6 is left.
        sql.deleteRegistro(5);
        assertFalse(sql.registroExiste(5));
        assertNull(sql.getRegistro(5));
        assertEquals(1, sql.getAllRegistros().size());
    }
}
