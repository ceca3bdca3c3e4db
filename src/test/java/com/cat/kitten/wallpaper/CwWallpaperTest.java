/*
 * Tests the main CwWallpaper screen: the three-image gallery and its preview, Set applying the
 * selected wallpaper, and Save copying it into Download/Cat Wallpapers and inserting it through
 * the content resolver. It also covers the preference defaults seeded at launch, the ad config
 * read from or written to VC1 when Play services is installed, and how many interstitials browsing
 * shows. Helpers make gallery views as scrolling would, install a Play services package, read VC1
 * back, and compare images pixel by pixel.
 */
package com.cat.kitten.wallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import static com.cat.kitten.wallpaper.AppSteps.finishBackgroundWork;
import static com.cat.kitten.wallpaper.AppSteps.launch;
import static com.cat.kitten.wallpaper.AppSteps.preferences;
import static com.cat.kitten.wallpaper.AppSteps.pressForDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CwWallpaperTest {
    @After
    public void clearStoredConfig() {
        // The in-memory database is one map for the whole process, so a config stored at VC1 by
        // one test would otherwise reach the tests after it.
        FirebaseDatabase.getInstance().getReference("VC1").setValue(null);
    }

    @Test
    public void launchListsBothArraysAndSeedsThePreferences() {
        CwWallpaper app = launch();
        Gallery gallery = app.findViewById(R.id.gallery);
        // There are three entries, and position 2's thumbnail is the drawable cw3_small, not the
        // cw3 that Save copies.
        assertEquals(3, gallery.getAdapter().getCount());
        assertSameImage(R.drawable.cw3_small, thumbnail(gallery.getAdapter(), 2));

        SharedPreferences preferences = preferences(app);
        // The first launch counts one open.
        assertEquals(1, preferences.getLong("openCount", 0));
        // Reading with -1 as the default tells a counter seeded to 0 apart from one that was never
        // written.
        for (String counter : new String[]{"adshowncount", "adshowncount2", "setCount", "saveCount", "countForceShown"}) {
            assertEquals(counter, 0, preferences.getLong(counter, -1));
        }
        // Without Play services no stored config is read, so these are the built-in defaults: at
        // most 2 interstitials (cMaxInADAllowed), one every 5 views (cInADInterval), 1 more from
        // the dialog's No (cMaxInADAllowed2), and Yes choosing by session count.
        assertEquals("admob", preferences.getString("cAdType", null));
        assertEquals(app.getString(R.string.cAdKey), preferences.getString("cAdKey", null));
        assertEquals(2, preferences.getLong("cMaxInADAllowed", 0));
        assertEquals(5, preferences.getLong("cInADInterval", 0));
        assertEquals(1, preferences.getLong("cMaxInADAllowed2", 0));
        assertEquals("both", preferences.getString("cOtherAppControl", null));
    }

    @Test
    public void selectingAThumbnailPreviewsItsWallpaper() throws Exception {
        CwWallpaper app = launch();
        ((Gallery) app.findViewById(R.id.gallery)).setSelection(1);
        // Selecting starts background work for the full image, and the preview changes only after
        // that work and the result it posted have run.
        finishBackgroundWork();
        assertSameImage(R.drawable.cw2, (ImageView) app.findViewById(R.id.wallpaper));
    }

    @Test
    public void setAppliesTheSelectedWallpaperAndConfirms() {
        CwWallpaper app = launch();
        ((Gallery) app.findViewById(R.id.gallery)).setSelection(1);
        CwDialog dialog = pressForDialog(app, R.id.setrt);

        // Robolectric's WallpaperManager keeps the bitmap given for the system wallpaper, and
        // sameAs compares size, config and pixels, so this proves that cw2, the image at the
        // selected position 1, was set.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertTrue(wallpaper.sameAs(decode(R.drawable.cw2)));
        assertEquals(Activity.RESULT_OK, shadowOf(app).getResultCode());
        assertEquals(1, preferences(app).getLong("setCount", 0));
        // The first Set takes both setCount and TotalsetCount from 0 to 1.
        assertEquals(1, preferences(app).getLong("TotalsetCount", 0));
        assertEquals("Your wallpaper is set successfully.", body(dialog));
    }

    @Test
    public void saveCopiesTheSelectedWallpaperToDownloads() throws Exception {
        CwWallpaper app = launch();
        ((Gallery) app.findViewById(R.id.gallery)).setSelection(2);
        CwDialog dialog = pressForDialog(app, R.id.savert);

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Cat Wallpapers/cw3.jpg");
        // Byte equality with the raw resource shows the file is copied as stored, not decoded and
        // re-encoded.
        assertArrayEquals(app.getResources().openRawResource(R.drawable.cw3).readAllBytes(), Files.readAllBytes(saved.toPath()));
        // The first insert the content resolver recorded carries the saved file's absolute path in
        // its _data column.
        ContentValues inserted = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(saved.getAbsolutePath(), inserted.getAsString("_data"));
        assertEquals(1, preferences(app).getLong("saveCount", 0));
        assertEquals("Your wallpaper is downloaded at Download/Cat Wallpapers.", body(dialog));
    }

    @Test
    public void aFailedSaveNeitherCountsNorConfirms() throws Exception {
        CwWallpaper app = launch();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // A file where the app's folder belongs: the folder can't be made, so the copy fails.
        new File(downloads, "Cat Wallpapers").createNewFile();
        app.findViewById(R.id.savert).performClick();
        // Because the copy failed, no confirming dialog is started.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, preferences(app).getLong("saveCount", 0));
    }

    @Test
    public void aStoredConfigOverridesTheDefaultsOnlyWithPlayServices() {
        // Every stored value differs from its default, so each assertion below shows which source
        // won.
        AdConfig stored = new AdConfig();
        stored.adType = "remote";
        stored.adKey = "remote-key";
        stored.percentDevice = 100;
        stored.maxInADAllowed = 3;
        stored.inADInterval = 2;
        stored.otherAppControl = "publisher";
        stored.publisherName = "remote-publisher";
        FirebaseDatabase.getInstance().getReference("VC1").setValue(stored);
        CwWallpaper app = launch();
        // Without com.google.android.gms installed, launch keeps the defaults even though VC1
        // holds a config.
        assertEquals(app.getString(R.string.cAdKey), preferences(app).getString("cAdKey", null));

        installPlayServices();
        app = launch();
        SharedPreferences preferences = preferences(app);
        assertEquals("remote-key", preferences.getString("cAdKey", null));
        assertEquals(3, preferences.getLong("cMaxInADAllowed", 0));
        assertEquals("publisher", preferences.getString("cOtherAppControl", null));
        assertEquals("remote-publisher", preferences.getString("cPublisherName", null));
        // the interstitial now loaded is the stored network's, shown at the stored interval
        browse(app, 2);
        // AdManager's log line ends with the ad type and key, so this shows that both the stored
        // type and the stored key were used. Two views reach the stored interval of 2, where the
        // default of 5 would show nothing.
        assertTrue(ShadowLog.getLogsForTag("AdManager").get(0).msg.endsWith("remote remote-key"));
    }

    @Test
    public void theDefaultsAreStoredWhenNothingIs() {
        installPlayServices();
        CwWallpaper app = launch();
        // With Play services present and VC1 empty, launch writes its defaults to VC1, and
        // storedConfig reads them back.
        assertEquals(app.getString(R.string.cAdKey), storedConfig().adKey);
        assertEquals(2, storedConfig().maxInADAllowed);
    }

    @Test
    public void browsingShowsOneInterstitialAResume() {
        ActivityController<CwWallpaper> controller = Robolectric.buildActivity(CwWallpaper.class).setup();
        CwWallpaper app = controller.get();
        // Five views reach the default interval of 5, so one interstitial is shown and counted
        // both for the session and in total.
        browse(app, 5);
        assertEquals(1, preferences(app).getLong("adshowncount", 0));
        assertEquals(1, preferences(app).getLong("Totaladshowncount", 0));

        // A ready interstitial alone is not enough: five more views show nothing until the
        // activity is paused and resumed, and then the session count reaches 2.
        AdManager.loadInterstitial("next", app);
        browse(app, 5);
        assertEquals(1, preferences(app).getLong("adshowncount", 0));
        controller.pause().resume();
        browse(app, 5);
        assertEquals(2, preferences(app).getLong("adshowncount", 0));
    }

    @Test
    public void noInterstitialOnceRated() {
        CwWallpaper app = launch();
        preferences(app).edit().putLong("ratingCount", 1).apply();
        browse(app, 5);
        // Once the app is rated no interstitial is shown, and the one loaded at launch stays
        // ready, because only showInterstitial clears it.
        assertEquals(0, preferences(app).getLong("adshowncount", 0));
        assertTrue(AdManager.isLoaded());
    }

    @Test
    public void noInterstitialWhenOfflineAtLaunch() {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network, the launch's load fails, which AdManager counts as one blocked
        // ad, and nothing is left to show.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CwWallpaper app = launch();
        assertEquals(1, AdManager.getAdBlockCount(app));
        browse(app, 5);
        assertEquals(0, preferences(app).getLong("adshowncount", 0));
    }

    /**
     * Has the gallery make as many thumbnail views as a user's scrolling would.
     */
    private static void browse(CwWallpaper app, int views) {
        Gallery gallery = app.findViewById(R.id.gallery);
        for (int i = 0; i < views; i++) {
            // A null convertView makes the adapter build a new view on each call, as scrolling new
            // items into sight does, and i % 3 keeps the position within the three entries.
            gallery.getAdapter().getView(i % 3, null, gallery);
        }
    }

    private static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        // GoogleApiAvailability answers SUCCESS once any package with this name is installed.
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    private static AdConfig storedConfig() {
        // A one-element array lets the anonymous listener hand its result out, since a captured
        // local must be final.
        final AdConfig[] read = new AdConfig[1];
        FirebaseDatabase.getInstance().getReference("VC1").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                read[0] = dataSnapshot.getValue(AdConfig.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The read is posted to the main looper, so read[0] stays null until idle runs it.
        shadowOf(Looper.getMainLooper()).idle();
        return read[0];
    }

    private static ImageView thumbnail(Adapter adapter, int position) {
        return (ImageView) adapter.getView(position, null, null);
    }

    private static Bitmap decode(int drawableId) {
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawableId);
    }

    private static void assertSameImage(int drawableId, ImageView view) {
        // This assumes the view holds a BitmapDrawable; any other drawable throws
        // ClassCastException.
        assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(decode(drawableId)));
    }

    private static String body(CwDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.rate_5star_dialog_body)).getText().toString();
    }
}
