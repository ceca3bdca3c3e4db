/*
 * Test steps shared by the tests and driven through Robolectric. launch creates, starts and
 * resumes a CwWallpaper, and pressForDialog clicks a button on it and builds the CwDialog from the
 * intent that click started. finishBackgroundWork lets queued AsyncTasks and the results they
 * posted run. preferences opens the file named by the app_versionCode string, where the tests seed
 * and read the app's counters.
 */
package com.cat.kitten.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as a user would: launch the app, press a button, open the screen it started.
 */
class AppSteps {
    static CwWallpaper launch() {
        return Robolectric.buildActivity(CwWallpaper.class).setup().get();
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.app_versionCode), Context.MODE_PRIVATE);
    }

    /**
     * Presses Set or Save and opens the CwDialog that it started.
     */
    static CwDialog pressForDialog(CwWallpaper app, int buttonId) {
        app.findViewById(buttonId).performClick();
        // getNextStartedActivity removes the intent it returns, so each press can be read only
        // once; a button that started nothing leaves it null.
        return Robolectric.buildActivity(CwDialog.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * Waits for the AsyncTasks already started, then runs what they posted to the main thread.
     */
    static void finishBackgroundWork() throws Exception {
        FutureTask<Void> marker = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so when this empty marker finishes,
        // every task queued before it has finished too; get throws TimeoutException after 10
        // seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
        // The tasks' results were posted to the main looper, which Robolectric runs only when it
        // is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
