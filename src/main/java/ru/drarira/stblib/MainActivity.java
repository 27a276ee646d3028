/*
 * A single screen with a check-updates button: each time it is created it clears old APKs through
 * Update.delete_apk, and a click hands the activity and the apk_url resource list to
 * Update.updateApplications.
 */
package ru.drarira.stblib;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import ru.drarira.stblib.Controller.Update;

public class MainActivity extends Activity {

    //переключатель логов Logs.consoleLog
    public static boolean logAnother = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Update.delete_apk();
        // The resource array is copied into an ArrayList, which, unlike the Arrays.asList view
        // alone, can grow or shrink.
        findViewById(R.id.button_check_updates).setOnClickListener(v -> Update.updateApplications(this,
                new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.apk_url)))));
    }
}
