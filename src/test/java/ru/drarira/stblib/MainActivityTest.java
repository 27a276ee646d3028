/*
 * Checks the first screen of MainActivity. Before the activity starts, the test creates a
 * drarira_data folder with a stale tv.apk under the public Download directory. It then expects the
 * button with its label, a hidden progress bar and text view, and the folder removed.
 */
package ru.drarira.stblib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.Button;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheButtonAndClearsOldApks() throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "drarira_data");
        // Asserting the setup itself makes sure the file really existed, so the final check proves
        // a deletion rather than a folder that was never made.
        assertTrue(folder.mkdirs() && new File(folder, "tv.apk").createNewFile());

        // setup() runs onCreate, which calls Update.delete_apk before the view checks below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Button button = activity.findViewById(R.id.button_check_updates);
        assertEquals("Проверить обновления", button.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.update_progressBar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.update_textView).getVisibility());
        // The whole drarira_data folder must be gone, not just tv.apk inside it.
        assertFalse(folder.exists());
    }
}
