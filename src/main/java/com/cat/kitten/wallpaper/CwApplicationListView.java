/*
 * Fills a ListView with the names from publisher_app_names and, on a tap, opens the Play Store
 * details page for the package id at the same position in publisher_app_packages. onCreate must
 * store appPackages before any tap arrives, because AppListener reads it by the tapped position.
 * The listener holds the activity itself so that it can close the screen when nothing can show the
 * page.
 */
package com.cat.kitten.wallpaper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The publisher's other apps, opened from CwDialog's Yes. Tapping one opens its store page.
 */
public class CwApplicationListView extends Activity {
    ListView appList;
    String[] appPackages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_list);
        // The two arrays are index-aligned: the names shown and the package ids opened.
        appPackages = getResources().getStringArray(R.array.publisher_app_packages);
        appList = findViewById(R.id.app_list);
        // simple_list_item_1 shows each string as one row, so a row's position equals its index in
        // both arrays. publisher_app_packages must be at least as long as the names array, or
        // tapping a row past its end throws ArrayIndexOutOfBoundsException.
        appList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.publisher_app_names)));
        appList.setOnItemClickListener(new AppListener(this));
    }

    /**
     * Callback to listen to a tap on an app
     */
    class AppListener implements AdapterView.OnItemClickListener {
        final CwApplicationListView list;

        AppListener(CwApplicationListView list) {
            this.list = list;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackages[position]));
            // NO_HISTORY drops the store page from the back stack once the user leaves it, and
            // NEW_DOCUMENT with MULTIPLE_TASK opens it as a task of its own in recents, even when
            // one is already open.
            storeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(storeIntent);
            } catch (ActivityNotFoundException ex) {
                // When no app can view the link, the list closes instead of staying as a screen
                // whose taps do nothing.
                list.finish();
            }
        }
    }
}
