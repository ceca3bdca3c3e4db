/*
 * Runs the wallpaper browser: a Gallery of thumbnails, a full-size preview decoded off the main
 * thread, and Set and Save buttons that apply or copy the selected wallpaper and then open
 * CwDialog. onCreate resets the session counters, stores ad settings from string resources, rolls
 * a number against percentDevice that can zero the ad budget, and may preload an interstitial.
 * With Google Play Services it then reads overriding settings from Firebase, or writes the
 * resource defaults there if none exist. SharedPreferences is the shared state: CwDialog reads the
 * keys written here and adds its own counts.
 */
package com.cat.kitten.wallpaper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

public class CwWallpaper extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    private Gallery gallery;
    private ImageView wallpaperView;
    /**
     * Holds the preview bitmap shown in wallpaperView; it is recycled when a newer preview
     * replaces it.
     */
    private Bitmap currentBitmap;
    /**
     * Parallel to wallpaperIds: index i holds the thumbnail of wallpaper i, and gallery positions
     * index both.
     */
    private ArrayList<Integer> thumbnailIds;
    private ArrayList<Integer> wallpaperIds;
    private WallpaperLoadTask loadTask;
    /**
     * Counts adapter getView calls, not taps, since the last interstitial attempt.
     */
    int clickCount = 0;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    boolean wasPaused;
    /**
     * True from a shown interstitial until the next onResume; blocks further ads and preview
     * decodes meanwhile.
     */
    boolean interstitialShown;
    String androidId;
    AdConfig adConfig;
    FirebaseDatabase configDatabase;
    /**
     * Rolled once per onCreate, in 1..100, and kept so the Firebase callback tests the same roll.
     */
    long randomRoll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the adapter is attached, as getCount reads thumbnailIds.
        initWallpaperLists();
        setContentView(R.layout.selectitem);
        int currentversion;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentversion = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        gallery = findViewById(R.id.gallery);
        gallery.setAdapter(new WallpaperAdapter(this));
        gallery.setOnItemSelectedListener(this);
        // Selection callbacks wait until a fling settles, so a fling starts one decode rather than
        // one per passing item.
        gallery.setCallbackDuringFling(false);
        findViewById(R.id.setrt).setOnClickListener(this);
        findViewById(R.id.savert).setOnClickListener(this);
        wallpaperView = findViewById(R.id.wallpaper);

        clickCount = 0;
        // initialize sharedpreferences
        preferences = getSharedPreferences(getString(R.string.app_versionCode), Context.MODE_PRIVATE);
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        adConfig = new AdConfig();
        adConfig.adType = getString(R.string.cAdType);
        adConfig.adKey = getString(R.string.cAdKey);
        adConfig.percentDevice = Long.parseLong(getString(R.string.cPercentDevice));
        adConfig.maxInADAllowed = Long.parseLong(getString(R.string.cMaxInADAllowed));
        adConfig.inADInterval = Long.parseLong(getString(R.string.cInADInterval));
        adConfig.maxInADAllowed2 = Long.parseLong(getString(R.string.cMaxInADAllowed2));
        adConfig.applyForceAfter = Long.parseLong(getString(R.string.cApplyForceAfter));
        adConfig.rateOrAd = getString(R.string.cRATEORAD);
        adConfig.otherAppControl = getString(R.string.cOtherAppControl);
        adConfig.publisherName = getString(R.string.cPublisherName);

        // Session counters restart at 0 on each create, while openCount grows and the Total
        // counters are left alone.
        editor = preferences.edit();
        editor.putLong("openCount", preferences.getLong("openCount", 0) + 1);
        editor.putLong("adshowncount", 0);
        editor.putLong("adshowncount2", 0);
        editor.putLong("setCount", 0);
        editor.putLong("saveCount", 0);
        editor.putLong("countForceShown", 0);
        editor.putString("cAdType", adConfig.adType);
        editor.putString("cAdKey", adConfig.adKey);
        editor.putLong("cPercentDevice", adConfig.percentDevice);
        editor.putLong("cMaxInADAllowed", adConfig.maxInADAllowed);
        editor.putLong("cInADInterval", adConfig.inADInterval);
        editor.putLong("cMaxInADAllowed2", adConfig.maxInADAllowed2);
        editor.putLong("cApplyForceAfter", adConfig.applyForceAfter);
        editor.putString("cRATEORAD", adConfig.rateOrAd);
        editor.putString("cOtherAppControl", adConfig.otherAppControl);
        editor.putString("cPublisherName", adConfig.publisherName);

        AdManager.init();
        Random rand = new Random();
        // nextInt(100) gives 0..99, so the roll is 1..100; with percentDevice 30, rolls 31..100
        // (70 of 100 values) zero the list budget, leaving it on for about 30% of launches.
        randomRoll = rand.nextInt(100) + 1;

        // Only the list budget is zeroed here; the Firebase path below zeroes cMaxInADAllowed2 as
        // well.
        if (randomRoll > adConfig.percentDevice)
            editor.putLong("cMaxInADAllowed", 0);
        // apply updates the in-memory values at once, so the reads below see what was just put.
        editor.apply();
        // adshowncount2 was just reset to 0, so the key, the block count and the list budget
        // decide the preload.
        if (AdManager.getAdBlockCount(this) < 3 && !preferences.getString("cAdKey", null).equals("")
                &&
                (preferences.getLong("cMaxInADAllowed", 0) != 0 || preferences.getLong("adshowncount2", 0) != 0)) {

            AdManager.setAdType(preferences.getString("cAdType", null));
            AdManager.loadInterstitial(preferences.getString("cAdKey", null), this);
        }
        try {
            if (isPlayServicesAvailable(this)) {

                // Initialize database
                configDatabase = FirebaseDatabase.getInstance();
                final DatabaseReference myRef = configDatabase.getReference("VC" + getString(R.string.app_versionCode));

                // Read from the database
                myRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Log.e("ContentValues", "configuration is fetched");
                        // getValue maps the snapshot's children onto AdConfig's public fields by
                        // name, and gives null when the key holds no data.
                        AdConfig configObj = dataSnapshot.getValue(AdConfig.class);
                        if (configObj != null) {
                            // Remote values overwrite the stored settings; openCount is bumped
                            // again, so it rises by 2 on launches where remote data arrives.
                            editor = preferences.edit();
                            editor.putLong("openCount", preferences.getLong("openCount", 0) + 1);
                            editor.putLong("adshowncount", 0);
                            editor.putLong("adshowncount2", 0);
                            editor.putString("cAdType", configObj.adType);
                            editor.putString("cAdKey", configObj.adKey);
                            editor.putLong("cPercentDevice", configObj.percentDevice);
                            editor.putLong("cMaxInADAllowed", configObj.maxInADAllowed);
                            editor.putLong("cInADInterval", configObj.inADInterval);
                            editor.putLong("cMaxInADAllowed2", configObj.maxInADAllowed2);
                            editor.putLong("cApplyForceAfter", configObj.applyForceAfter);
                            editor.putString("cRATEORAD", configObj.rateOrAd);
                            editor.putString("cOtherAppControl", configObj.otherAppControl);
                            editor.putString("cPublisherName", configObj.publisherName);

                            // Same roll, now against the remote percentDevice; e.g. roll 50 with
                            // percentDevice 40 zeroes both budgets, so neither showInterstitial
                            // nor CwDialog's No button passes its ad check afterwards.
                            if (randomRoll > configObj.percentDevice) {

                                editor.putLong("cMaxInADAllowed", 0);
                                editor.putLong("cMaxInADAllowed2", 0);
                            }
                            editor.apply();
                            if (AdManager.getAdBlockCount(CwWallpaper.this) < 3 &&
                                    !preferences.getString("cAdKey", null).equals("")
                                    && preferences.getLong("cMaxInADAllowed", 0) != 0) {

                                AdManager.setAdType(preferences.getString("cAdType", null));
                                AdManager.loadInterstitial(preferences.getString("cAdKey", null), CwWallpaper.this);
                            }
                        } else {

                            // When nothing is stored under that key, the resource defaults in
                            // adConfig are passed to setValue.
                            configDatabase.getReference("VC" + getString(R.string.app_versionCode)).setValue(adConfig);
                        }

                    }

                    // On a failed read only a log is written, and the resource settings stored
                    // above stay in force.
                    @Override
                    public void onCancelled(DatabaseError error) {
                        // Failed to read value
                        Log.e("ContentValues", "Failed to read app title value.", error.toException());

                    }
                });
            }
        } catch (Exception ex) {
            System.out.println("Exception occurred");
        }
    }

    /**
     * <p>
     * Sets the wallpaper at the given position of the list and shows the confirmation dialog.
     * </p>
     *
     * @param position The position of the wallpaper to load
     */
    private void applyWallpaper(int position) {
        // The raw stream is closed by try-with-resources; on IOException no result is set and
        // neither the set counter nor CwDialog is triggered.
        try {
            try (InputStream wallpaperStream = getResources().openRawResource(wallpaperIds.get(position))) {
                this.setWallpaper(wallpaperStream);
            }

            setResult(RESULT_OK); // Tells the home owner that it worked
            showSetDialog();
        } catch (IOException ex) {
            Log.e("Paperless System", "Failed to set wallpaper: " + ex);
        }
    }

    /**
     * Shows the interstitial ad when the ad limits allow it.
     */
    private void showInterstitial() {

        // Needs the list budget unspent or a No-button ad already shown this session, no rating, a
        // loaded ad, a block count under 3 and no ad since the last resume; e.g. cMaxInADAllowed 2
        // with adshowncount 2 stops it unless adshowncount2 is nonzero.
        if ((preferences.getLong("adshowncount", 0) <
                preferences.getLong("cMaxInADAllowed", 0)
                || preferences.getLong("adshowncount2", 0) != 0) &&
                preferences.getLong("ratingCount", 0) < 1
                && AdManager.isLoaded() && AdManager.getAdBlockCount(this) < 3 && !interstitialShown) {
            AdManager.showInterstitial();
            editor = preferences.edit();
            editor.putLong("adshowncount", preferences.getLong("adshowncount", 0) + 1);
            editor.putLong("Totaladshowncount", preferences.getLong("Totaladshowncount", 0) + 1);
            editor.apply();

            // Also stops onItemSelected from decoding previews until onResume clears it.
            interstitialShown = true;
        }

    }

    /**
     * Keeps a name only if both its drawable and a "<name>_small" thumbnail exist (getIdentifier
     * returns 0 for a missing one), so the two lists grow together and stay index-aligned.
     */
    private void collectWallpapers(Resources res, String packageName, int resId) {
        String[] extras = res.getStringArray(resId);

        for (String extra : extras) {
            int resourceId = res.getIdentifier(extra, "drawable", packageName);
            if (resourceId != 0) {
                int thumbId = res.getIdentifier(extra + "_small", "drawable", packageName);
                if (thumbId != 0) {
                    thumbnailIds.add(thumbId);
                    wallpaperIds.add(resourceId);
                }
            }
        }
    }

    private void initWallpaperLists() {
        thumbnailIds = new ArrayList<Integer>(24);

        wallpaperIds = new ArrayList<Integer>(24);

        Resources res = getResources();
        String thisPackage = getApplication().getPackageName();
        // Gallery positions follow this order: the wallpapers array first, then extra_wallpapers.
        collectWallpapers(res, thisPackage, R.array.wallpapers);
        collectWallpapers(res, thisPackage, R.array.extra_wallpapers);

    }

    /**
     * Decodes the full wallpaper for a gallery position on a background thread and shows it on the
     * main thread; each task has its own decodeOptions, so cancelling one leaves others alone.
     */
    class WallpaperLoadTask extends AsyncTask<Integer, Integer, Bitmap> {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

        WallpaperLoadTask() {
            decodeOptions.inDither = false;
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }

        /**
         * A no-argument overload beside AsyncTask.cancel(boolean): it asks the running decode to
         * stop early, then marks the task cancelled with interruption.
         */
        void cancel() {
            // Ask the decoder to stop
            decodeOptions.requestCancelDecode();
            super.cancel(true);
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            if (isCancelled()) {
                return null;
            }
            try {
                return BitmapFactory.decodeResource(getResources(),
                        wallpaperIds.get(params[0]),
                        decodeOptions);
            } catch (OutOfMemoryError e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            showBitmap(b);
        }

        protected void showBitmap(Bitmap b) {
            if (b == null) {
                return;
            }
            // mCancel is set by requestCancelDecode; a stale result is freed instead of shown.
            if (isCancelled() || decodeOptions.mCancel) {
                b.recycle();
                return;
            }

            // Frees the previous preview's pixels; the next lines point the view and currentBitmap
            // at the new one.
            if (currentBitmap != null) {
                currentBitmap.recycle();
            }

            final ImageView view = wallpaperView;
            view.setImageBitmap(b);
            currentBitmap = b;

            final Drawable drawable = view.getDrawable();
            drawable.setFilterBitmap(true);
            drawable.setDither(true);

            view.postInvalidate();

            loadTask = null;
        }
    }

    private class WallpaperAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        WallpaperAdapter(CwWallpaper context) {
            inflater = context.getLayoutInflater();
        }

        /**
         * Positions are indexes into thumbnailIds; getItem and getItemId just return the position.
         */
        public int getCount() {
            return thumbnailIds.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Every thumbnail render counts, including scrolling and re-layout; with cInADInterval
            // 5 the fifth call tries an ad and resets whether or not one showed, and with 0 the
            // count, already 1 here, never matches.
            clickCount++;
            if (clickCount == preferences.getLong("cInADInterval", 0)) {
                showInterstitial();
                clickCount = 0;
            }

            ImageView image;
            if (convertView == null) {
                image = (ImageView) inflater.inflate(R.layout.fitwallpaper, parent, false);
            } else {
                image = (ImageView) convertView;
            }
            int thumbRes = thumbnailIds.get(position);
            image.setImageResource(thumbRes);
            Drawable thumbDrawable = image.getDrawable();
            // getDrawable is null when the thumbnail could not be decoded; the error is logged and
            // the empty view still returned.
            if (thumbDrawable != null) {
                thumbDrawable.setDither(true);
            } else {
                Log.e("Paperless System",
                        String.format("Error decoding thumbnail resId=%d for wallpaper #%d",
                                thumbRes, position));
            }
            return image;
        }
    }

    public void onItemSelected(AdapterView parent, View v, int position, long id) {

        // Cancels the previous decode if still running, so only the latest selection's bitmap
        // reaches the preview.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel();
        }

        // While an ad is up no decode starts, so the preview keeps its old picture until a
        // selection after onResume.
        if (!interstitialShown) {
            loadTask = (WallpaperLoadTask) new WallpaperLoadTask().execute(position);
        }
    }

    public void onNothingSelected(AdapterView parent) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing interstitialShown lets the list show another ad and decode previews after
        // returning from an ad or CwDialog.
        wasPaused = false;
        interstitialShown = false;
    }

    public void showSetDialog() {
        // Message and counters are written before CwDialog starts because its onCreate reads them;
        // apply updates memory at once, so the new activity sees them.
        editor = preferences.edit();

        editor.putString("congraMessage", "Your wallpaper is set successfully.");
        editor.putLong("setCount", preferences.getLong("setCount", 0) + 1);
        editor.putLong("TotalsetCount", preferences.getLong("TotalsetCount", 0) + 1);
        editor.apply();

        Intent i = new Intent(this, CwDialog.class);
        startActivity(i);

    }

    public void showSaveDialog() {
        editor = preferences.edit();

        editor.putString("congraMessage", "Your wallpaper is downloaded at Download/" + getString(R.string.app_name) + ".");
        editor.putLong("saveCount", preferences.getLong("saveCount", 0) + 1);
        editor.putLong("TotalsaveCount", preferences.getLong("TotalsaveCount", 0) + 1);
        editor.apply();

        Intent i = new Intent(this, CwDialog.class);
        startActivity(i);

    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.setrt:
                applyWallpaper(gallery.getSelectedItemPosition());
                break;
            case R.id.savert:
                // Only a finished copy is counted and confirmed.
                if (saveWallpaper(gallery.getSelectedItemPosition()))
                    showSaveDialog();
                break;

        }
    }

    @Override
    protected void onDestroy() {
        AdManager.destroy();
        super.onDestroy();

        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // AsyncTask.cancel(true) is called directly, so unlike onItemSelected this does not
            // ask the decoder to stop.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Copy a resource from res/drawable to the SD card. Returns false when the copy fails.
     */
    private boolean saveWallpaper(int position) {
        Bitmap b = BitmapFactory.decodeStream(getResources().openRawResource(wallpaperIds.get(position)));
        // The file is named "cw" plus the 1-based position, e.g. position 0 gives cw1.jpg. The
        // bytes come from the wallpaper at that position in wallpaperIds, as Set's do.
        String imageName = "cw" + String.valueOf(position + 1);

        // Create new folder to store images
        String extStorageDirectory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getString(R.string.app_name);

        // The return value is not checked; copyStream creates the parent folders again before
        // writing.
        CwWallpaper.ensureDirectory(extStorageDirectory);

        // Write image into sdcard
        String finalPath = extStorageDirectory + "/" + imageName + ".jpg";
        // A given position always maps to the same name, and copyStream opens it without append,
        // so saving again replaces the earlier file with the resource's raw bytes.
        File file = new File(finalPath);
        int imageIdentifier = wallpaperIds.get(position);
        InputStream ins = getResources().openRawResource(imageIdentifier);
        try {
            copyStream(ins, file);
            // True only after the full copy and media-store insert finish without an IOException;
            // false means no count and no dialog.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void copyStream(InputStream in, File dst) throws IOException {
        dst.getParentFile().mkdirs();
        dst.createNewFile();
        OutputStream out = new FileOutputStream(dst, false);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        // Both streams are closed before the media entry is added, so the file is complete when it
        // is listed.
        in.close();
        out.close();

        // Tell the media scanner about the new file so that it is
        // immediately available to the user.
        scanMediaFile(dst);
    }

    /**
     * Adds a MediaStore row pointing at the file's path, with the current time as date taken,
     * rather than running the media scanner.
     */
    private void scanMediaFile(File photo) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, photo.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static boolean ensureDirectory(String path) {
        // True when the folder already exists or was created; false only when mkdirs fails.
        boolean ret = true;
        File dir = new File(path);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.e("TravellerLog :: ", "Problem creating Image folder");
                ret = false;
            }
        }
        return ret;
    }

    /**
     * To check whether google play service is available or not
     */
    public boolean isPlayServicesAvailable(Context context) {
        boolean isAvailable = false;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS, including one asking for an update, counts as unavailable
        // and skips the Firebase fetch.
        if (resultCode == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            isAvailable = true;
        }
        return isAvailable;
    }
}
