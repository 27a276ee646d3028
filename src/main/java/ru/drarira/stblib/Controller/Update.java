/*
 * Downloads a list of APK URLs one after another through the system DownloadManager and hands each
 * finished file to the package installer. updateApplications starts a repeating timer. Every five
 * seconds, on the UI thread, the timer starts the next download, but only when the shared static
 * flag downloading_complete is true. The per-download broadcast receiver in updateApp sets that
 * flag again on success, or when the user declines a retry. An entry that contains this app's own
 * package name is postponed to the end of the list, and checkPermissions gates both download entry
 * points.
 */
package ru.drarira.stblib.Controller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import ru.drarira.stblib.R;

import static ru.drarira.stblib.MainActivity.logAnother;

public class Update {

    private static final String APP_PREFERENCES_APK_DOWNLOADED = "APK_DOWNLOADED";

    private static SharedPreferences mSettings;

    /**
     * Shared by all calls; updateApplications cancels and replaces it, so at most one update
     * sequence ticks at a time, since a cancelled Timer cannot be scheduled again.
     */
    static Timer timer = new Timer();

    //переменная для обновления приложений после загрузки файла
    static boolean downloading_complete = true;
    //переменная для обновления iptv portal после загрузки файла
    static boolean drarira_end = false;

    /**
     * Needs Android 6.0 and a non-empty list, because the first tick reads index 0. If
     * checkPermissions reports a missing right, it returns without scheduling, and the caller must
     * invoke it again once access is granted. The list is changed in place: this app's entry gets
     * appended a second time.
     */
    public static void updateApplications(Activity main, ArrayList apk_url_from_config) {
        //Timer
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(main.getApplicationContext(),"Android 6.0 or higher required",Toast.LENGTH_LONG).show();
            return;
        }
        mSettings = main.getApplicationContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        // Position of the next URL to start; an AtomicInteger gives the anonymous timer task a
        // mutable counter it can capture as an effectively final local.
        final AtomicInteger index = new AtomicInteger();
        if (checkPermissions(main)) {
            timer.cancel();
            timer = new Timer();
            // Reset so that this app's entry is postponed again in a new run, even if an earlier
            // run already reached it.
            drarira_end = false;
            // First tick after 100 ms, then every 5000 ms; a tick only checks the flag, so a
            // download lasting a minute just spans about twelve idle ticks.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //Создаем обработчик сообщений, который будет изменять содержимое главного потока
                    main.runOnUiThread(() -> {
                        // The check runs on the UI thread, where the download receiver also sets
                        // downloading_complete, so the flag and the list are only touched from
                        // that thread.
                        Logs.consoleLog(logAnother,"Update: updateApplication", "timer tick, downloading_complete = " + downloading_complete);

                        if (downloading_complete) {
                            // Postpones this app's own APK: the entry is copied to the end and
                            // skipped for now, and drarira_end stops a second postponement when
                            // the copy comes up. Example with [A, self, B]: ticks start A (index
                            // 1), then see self, append it to get [A, self, B, self] and start B
                            // (index 3), and finally start the copy (index 4).
                            if (apk_url_from_config.get(index.get()).toString().contains(main.getApplication().getPackageName()) && !drarira_end) {
                                apk_url_from_config.add(apk_url_from_config.get(index.get()).toString());
                                index.getAndIncrement();
                                drarira_end = true;
                                Logs.consoleLog(logAnother,"Update: updateApplication", "timer find DRARIRA, i++, update next app");
                            }
                            Logs.consoleLog(logAnother,"Update: updateApplication", "timer update " + apk_url_from_config.get(index.get()).toString());
                            updateApp(main, apk_url_from_config.get(index.get()).toString());
                            index.getAndIncrement();
                            // Stays false until the receiver registered in updateApp reports
                            // success or the user declines a retry, so no other download starts
                            // meanwhile; a retry keeps it false across the new attempt.
                            downloading_complete = false;
                        }

                        // Stops scheduling once every entry, including any appended copy, has been
                        // started; the last download still finishes and installs through its
                        // receiver. In the example above the timer stops when index reaches 4.
                        if (index.get()  == apk_url_from_config.size()) {
                            timer.cancel();
                            Logs.consoleLog(logAnother,"Update: updateApplication", "timer cancel, " + index.get() + " == " + apk_url_from_config.size());
                        }
                    });
                }
            }, 100, 5000);
        }
    }

    /**
     * Starts one download and wires up its progress display and completion handling; called by the
     * timer and again from the retry dialog with the same URL.
     */
    private static void updateApp(Activity main, String url) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(main.getApplicationContext(),"Android 6.0 or higher required",Toast.LENGTH_LONG);
            return;
        }

        if (checkPermissions(main)) {
            // The file name is the text after the last slash, so a URL ending in files/app.apk
            // gives app.apk; it is saved in a subfolder of the public Downloads directory, the
            // same folder delete_apk removes.
            String apk_name = url.substring(url.lastIndexOf("/") + 1);
            final File apk = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS) +"/drarira_data", apk_name);

            Logs.consoleLog(logAnother,"Update: updateApp","install " + apk_name + " to " + Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS) +"/drarira_data");
            // The system notification stays visible during the download; the destination is a file
            // URI on shared storage, which is what the WRITE_EXTERNAL_STORAGE check in
            // checkPermissions covers.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url)).
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationUri(Uri.fromFile(apk));

            //download
            final DownloadManager downloadManager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
            final long downloadID = downloadManager.enqueue(request);
            // These views must exist in the calling activity's layout; the check-updates button
            // stays unclickable until the download succeeds or the user declines a retry.
            ProgressBar mProgressBar = main.findViewById(R.id.update_progressBar);
            Button button_check_updates = main.findViewById(R.id.button_check_updates);
            mProgressBar.setVisibility(View.VISIBLE);
            TextView uTextView = main.findViewById(R.id.update_textView);
            uTextView.setVisibility(View.VISIBLE);
            button_check_updates.setClickable(false);
            //поток для обновления текстового поля
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls this download's DownloadManager row on a worker thread, with no pause
                    // between queries, until its status is successful or failed or the row
                    // disappears.
                    int downloading = 1;
                    while (downloading != 0) {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadID);

                        Cursor cursor = downloadManager.query(q);
                        //загрузку отменили и удалили из списка
                        if (!cursor.moveToFirst()) {
                            cursor.close();
                            break;
                        }
                        int bytes_downloaded = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        int status = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // The progress from this final query is still published before the loop
                        // exits, so a completed download shows 100%.
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = 0;
                        }
                        // Multiplying by the long literal 100l avoids int overflow, since
                        // 30,000,000 bytes times 100 exceeds the int range. Example: 5,242,880 of
                        // 10,485,760 bytes gives 50.
                        final int dl_progress = (int) ((bytes_downloaded * 100l) / bytes_total);
                        Logs.consoleLog(logAnother,"Update: updateApp", "Загрузка " + apk_name + "... " + dl_progress + "%");

                        // Views may only be changed on the UI thread, so each progress value is
                        // posted there from the polling thread.
                        main.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.setProgress(dl_progress);
                                uTextView.setText("Загрузка " + apk_name + "... " + dl_progress + "%");
                            }
                        });
                        cursor.close();
                    }
                }
            }).start();

            //слушатель загрузки файла
            main.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver is registered for every ACTION_DOWNLOAD_COMPLETE broadcast, so
                    // it fires for other downloads too; the progress views are hidden on each of
                    // them.
                    mProgressBar.setVisibility(View.INVISIBLE);
                    uTextView.setVisibility(View.INVISIBLE);
                    //check if the broadcast message is for our Enqueued download
                    long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // Success needs both a matching download id and a SUCCESSFUL status; a missing
                    // row counts as a failure because moveToFirst returns false.
                    Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadID));
                    boolean successful = cursor.moveToFirst() && cursor.getInt(cursor
                            .getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                    cursor.close();

                    // On success the installer opens, the flag lets the timer start the next URL
                    // on its next tick, and the receiver removes itself so it ignores later
                    // broadcasts.
                    if (downloadID == referenceId && successful) {
                        installApplication(main, apk);
                        downloading_complete = true;
                        Logs.consoleLog(logAnother,"Update: updateApp","apk downloaded");
                        button_check_updates.setClickable(true);
                        main.unregisterReceiver(this);
                    }
                    else {
                        // Kept in a local because inside the dialog listeners this refers to the
                        // listener, not the receiver.
                        final BroadcastReceiver receiver = this;
                        AlertDialog.Builder builder = new AlertDialog.Builder(main)
                                .setTitle("Ошибка!")
                                .setMessage("Во время загрузки произошла ошибка. \nПопробовать загрузить еще раз?")
                                .setCancelable(false)
                                .setPositiveButton("Да",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The old receiver is removed before updateApp
                                                // registers a new one for the fresh download id.
                                                main.unregisterReceiver(receiver);
                                                updateApp(main, url);
                                                dialog.cancel();
                                            }
                                        })
                                .setNegativeButton("Нет",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                                //загрузка не удалась: переходим к следующему приложению
                                                if (downloadID == referenceId) {
                                                    main.unregisterReceiver(receiver);
                                                    downloading_complete = true;
                                                }
                                                button_check_updates.setClickable(true);
                                                dialog.cancel();
                                            }
                                        });
                        //Создаем обработчик сообщений, который будет изменять содержимое главного потока
                        main.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                builder.create().show();
                            }
                        });
                    }
                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Deletes the Downloads subfolder that updateApp saves APKs into, together with everything
     * inside it.
     */
    public static void delete_apk() {
        Logs.consoleLog(logAnother,"Update: delete_apk","start");
        //Проверим, если ли у нас папка с apk, если есть, то удалем все файлы
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "drarira_data");
        deleteRecursive(file);
    }

    /**
     * Children go first because File.delete removes only empty directories. A missing path is not
     * a directory, and delete just returns false without an exception; other failures are logged
     * rather than thrown.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);

            fileOrDirectory.delete();
        }
        catch (Exception e) {
            Logs.consoleLog(logAnother,"Update: deleteRecursive", "Error: " + e.getMessage());
        };
    }

    /**
     * Opens the system package installer for the downloaded file; the user confirms the
     * installation there.
     */
    private static void installApplication(Activity activity, File toInstall) {
        final Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(
                uriFromFile(activity.getApplicationContext(), toInstall), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context; the read grant lets the installer open the content URI built by FileProvider.
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // When called from the receiver this is already the UI thread, so runOnUiThread runs the
        // Runnable at once and an ActivityNotFoundException from startActivity reaches this catch.
        try{
            Logs.consoleLog(logAnother,"Update: ApkInstaller", "Installing the apk");
            //Создаем обработчик сообщений, который будет изменять содержимое главного потока
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getApplicationContext().startActivity(promptInstall);
                }
            });
        }catch (ActivityNotFoundException e){
            e.printStackTrace();
            Logs.consoleLog(logAnother,"Update: ApkInstaller", "Error in opening the file!");
        }
    }

    /**
     * Asks for any missing right through non-cancelable dialogs, but returns the state at once,
     * before the user answers, so a first call with missing rights returns false. On API 26 and
     * above it needs both storage write access and the right to request package installs; below
     * that only storage.
     */
    public static boolean checkPermissions(Activity main) {

        Logs.consoleLog(logAnother,"Update: checkPermissionsLog", "start check");

        //проверка доступа к хранилищу
        if (ContextCompat.checkSelfPermission(main.getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            AlertDialog.Builder builder = new AlertDialog.Builder(main)
                    .setTitle("Требуется разрешение")
                    .setMessage("Пожалуйста, предоставьте доступ к хранилищу,\nчтобы скачать новую версию приложения")
                    .setCancelable(false)
                    .setPositiveButton("Хорошо",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Request code 1; the outcome is delivered to the activity's
                                    // permission-result callback, not returned here.
                                    ActivityCompat.requestPermissions(main,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,},1);
                                    dialog.cancel();
                                }
                            });
            //Создаем обработчик сообщений, который будет изменять содержимое главного потока
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        }

        //проверка доступа к установке обновлений, если равно 26 API или выше
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The install right cannot be requested at runtime, so the dialog opens the system
            // settings page for this package instead.
            if (!main.getApplicationContext().getPackageManager().canRequestPackageInstalls()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(main)
                        .setTitle("Требуется разрешение")
                        .setMessage("Пожалуйста, разрешите установку обновления,\nиз нашего приложения")
                        .setCancelable(false)
                        .setPositiveButton("Хорошо",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        main.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
                                                ,Uri.parse("package:"+ main.getApplicationContext().getPackageName()
                                        )));
                                        dialog.cancel();
                                    }
                                });
                //Создаем обработчик сообщений, который будет изменять содержимое главного потока
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.create().show();
                    }
                });
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return (ContextCompat.checkSelfPermission(main.getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                    (main.getApplicationContext().getPackageManager().canRequestPackageInstalls());
        } else {
            return ContextCompat.checkSelfPermission(main.getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

    }

    /**
     * From API 24, file URIs may not be passed to other apps, so a content URI is built through
     * FileProvider with the authority packageName plus ".provider", which must match a provider
     * declared for the app. Older versions get a plain file URI.
     */
    private static Uri uriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context,
                    context.getPackageName() + ".provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }
}
