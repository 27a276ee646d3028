/*
 * Drives the update flow of MainActivity under Robolectric, with the test acting as the system
 * around it. Each test starts the activity on a temporary storage folder and clicks the
 * check-updates button. It then polls the shadow DownloadManager for enqueued requests, sends
 * download-complete broadcasts with a chosen status and presses dialog buttons. After each step it
 * idles the main looper, so posted work and receivers run before the asserts. The tests check the
 * order of downloaded APKs, the button and progress bar, the installer intent and the error
 * dialog.
 */
package ru.drarira.stblib.Controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.R;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    // one folder for every test: FileProvider keeps the root it first found
    private static final Path STORAGE = Paths.get(System.getProperty("java.io.tmpdir"), "drarira-storage");

    private MainActivity activity;
    private View button;
    private View progressBar;
    private ShadowDownloadManager downloads;

    @Before
    public void startApp() {
        // on a device the public Download folder lies in external storage, which FileProvider serves
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        // The public directory is set too, so the Download folder lands inside STORAGE.
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
        // setup() runs the activity to the resumed state, so onCreate has already wired the button
        // and called Update.delete_apk.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        button = activity.findViewById(R.id.button_check_updates);
        progressBar = activity.findViewById(R.id.update_progressBar);
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @After
    public void stopTimer() {
        // Stops Update.timer after every test so work it schedules in one test cannot run during
        // the next.
        Update.timer.cancel();
    }

    @Test
    public void withoutPermissionsAsksForThemAndDownloadsNothing() throws Exception {
        // Robolectric keeps this right from one test to the next
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        button.performClick();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The asserts below show the order of the two dialogs: the first asks for storage write
        // permission, the second for installing unknown apps.
        assertEquals(2, dialogs.size());

        press((AlertDialog) dialogs.get(0), DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        press((AlertDialog) dialogs.get(1), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:drarira.telatel", settings.getDataString());

        // Gives the timer time to fire, then runs anything it posted, to prove no download was
        // enqueued after the permission prompts.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void everyRoundInstallsEachApkWithTheAppItselfLast() throws Exception {
        grantPermissions();
        String[] order = {"tv.apk", "tv.apk", "radio.apk", "drarira.telatel.apk", "tv.apk", "radio.apk"};
        for (int id = 0; id < order.length; id++) {
            // the second press comes between two downloads of a round, the third after the round
            if (id == 0 || id == 1 || id == 4) button.performClick();
            assertEquals(order[id], awaitDownload(id));
            assertEquals(View.VISIBLE, progressBar.getVisibility());
            // While a download runs, the progress bar is shown and the button is not clickable; a
            // completed install reverses both.
            assertFalse(button.isClickable());

            complete(id, DownloadManager.STATUS_SUCCESSFUL);
            assertInstallerOpens(order[id]);
            assertEquals(View.INVISIBLE, progressBar.getVisibility());
            assertTrue(button.isClickable());
        }
    }

    @Test
    public void failedOrForeignCompletionShowsTheErrorDialog() throws Exception {
        grantPermissions();
        button.performClick();
        assertEquals("tv.apk", awaitDownload(0));

        // Id 7 was never enqueued, so complete only broadcasts it, and the expected result is the
        // "Ошибка!" dialog.
        complete(7, DownloadManager.STATUS_SUCCESSFUL);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ошибка!", shadowOf(error).getTitle().toString());
        press(error, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(button.isClickable());

        // "Да" downloads the failed APK again
        complete(0, DownloadManager.STATUS_FAILED);
        // A failed download must not start the installer; getNextStartedActivity also consumes the
        // entry, so later checks see only new starts.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("tv.apk", awaitDownload(1));

        // "Нет" goes on with the next APK
        complete(1, DownloadManager.STATUS_FAILED);
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("radio.apk", awaitDownload(2));
        complete(2, DownloadManager.STATUS_SUCCESSFUL);
        assertInstallerOpens("radio.apk");
        // After a successful completion, the last error dialog must be closed.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private void grantPermissions() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the timer of Update to enqueue download id; returns the name of its file. */
    private String awaitDownload(long id) throws InterruptedException {
        // Polls at most 150 times with 50 ms sleeps, about 7.5 seconds, idling the main looper
        // each time so timer work posted to it can enqueue.
        for (int i = 0; i < 150 && downloads.getRequest(id) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("download " + id + " was not enqueued", downloads.getRequest(id));
        // The file name is the last segment of the request's destination URI, e.g. tv.apk.
        return shadowOf(downloads.getRequest(id)).getDestination().getLastPathSegment();
    }

    private void complete(long id, int status) {
        // The status is set only for a known request; for a foreign id such as 7 there is nothing
        // to update and only the broadcast goes out.
        if (downloads.getRequest(id) != null) shadowOf(downloads.getRequest(id)).setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling delivers the broadcast to the receiver and runs whatever it posts before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertInstallerOpens(String apk) {
        // Takes the next activity started from the application context and expects a
        // package-archive view intent on a content URI under the drarira.telatel.provider
        // authority.
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://drarira.telatel.provider/external/Download/drarira_data/" + apk, install.getDataString());
    }
}
