/*
 * Launches the app as the launcher does, from the package's launch intent, prints the main
 * screen's view tree and checks its start state. It then shows that a stored idiom preference sets
 * the language of the next launch. print() walks the tree depth first and writes one line per
 * image button, text view or view with an id, indented two spaces per level.
 */
package solrivia.gmail.com.transportesmallorca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start; also the README's start command, which prints what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so the activity class is resolved by name;
        // asSubclass throws if that class is not an Activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    static void print(View v, String indent) {
        // Views without an id report View.NO_ID, which is -1, so only positive ids are turned into
        // resource entry names.
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        if (v instanceof ImageButton) {
            // Image buttons have no text, so their content description stands for them.
            System.out.println(indent + "[" + v.getContentDescription() + "] " + id);
        } else if (v instanceof TextView) {
            System.out.println(indent + "\"" + ((TextView) v).getText() + "\" " + id);
        } else if (!id.isEmpty()) {
            System.out.println(indent + v.getClass().getSimpleName() + " " + id);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void launcherOpensMainScreenInDeviceThenSavedLanguage() throws Exception {
        Activity main = launch();
        System.out.println("Main screen of " + main.getTitle() + ":");
        print(main.findViewById(android.R.id.content), "");
        assertEquals("Train", ((TextView) main.findViewById(R.id.text1)).getText().toString());
        assertNotNull(main.findViewById(R.id.publicidad));
        for (int id : new int[] {R.id.imageButton9, R.id.imageButton10, R.id.guardarButton,
                R.id.consultarButton, R.id.mapaButton, R.id.text10}) {
            assertNotNull(main.findViewById(id));
        }
        // The stop field starts empty.
        assertEquals(0, ((EditText) main.findViewById(R.id.editText1)).getText().length());

        // Storing de under idiom makes the next launch German, with Zug and Speichern.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("idiom", "de").commit();
        main = launch();
        assertEquals("Zug", ((TextView) main.findViewById(R.id.text1)).getText().toString());
        assertEquals("Speichern", ((TextView) main.findViewById(R.id.guardarButton)).getText().toString());
    }
}
