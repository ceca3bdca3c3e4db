/*
 * Checks the app list end to end. A stored rating and cOtherAppControl "list" make the CwDialog
 * from Set offer other apps, its Yes starts CwApplicationListView, and the test builds that
 * activity from the started intent. It then compares each row with publisher_app_names in order
 * and checks that tapping row 1 starts a view of the store page for index 1 of
 * publisher_app_packages.
 */
package com.cat.kitten.wallpaper;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.cat.kitten.wallpaper.AppSteps.launch;
import static com.cat.kitten.wallpaper.AppSteps.preferences;
import static com.cat.kitten.wallpaper.AppSteps.pressForDialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CwApplicationListViewTest {
    @Test
    public void theListShowsThePublishersAppsAndOpensTheTappedOnesPage() {
        CwWallpaper app = launch();
        // ratingCount 1 stops the dialog from asking for a rating, and "list" makes Yes open the
        // list rather than the publisher's page, whatever the session count.
        preferences(app).edit().putLong("ratingCount", 1).putString("cOtherAppControl", "list").apply();
        CwDialog dialog = pressForDialog(app, R.id.setrt);
        dialog.findViewById(R.id.btn_dia_yes).performClick();
        CwApplicationListView list = Robolectric.buildActivity(CwApplicationListView.class,
                shadowOf(dialog).getNextStartedActivity()).setup().get();

        ListView apps = list.findViewById(R.id.app_list);
        String[] names = app.getResources().getStringArray(R.array.publisher_app_names);
        assertEquals(names.length, apps.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], apps.getAdapter().getItem(i));
        }
        // This needs at least two entries in each array.
        shadowOf(apps).performItemClick(1);
        assertEquals("https://play.google.com/store/apps/details?id="
                        + app.getResources().getStringArray(R.array.publisher_app_packages)[1],
                shadowOf(list).getNextStartedActivity().getDataString());
    }
}
