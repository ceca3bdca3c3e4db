/*
 * Shows the dialog opened after a wallpaper is set or saved, offering either a five-star rating
 * prompt or a link to the publisher's apps, and sometimes an interstitial. onCreate rebuilds
 * AdConfig and the counters from the preferences CwWallpaper writes, then picks the image, the
 * button layout and whether to preload an ad; the Yes, No and Close listeners act on those values.
 * onResume finishes the activity from its second resume on, so returning from the store, a link or
 * an ad closes it.
 */
package com.cat.kitten.wallpaper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CwDialog extends Activity {
    Button yesButton;
    Button noButton;
    AdConfig adConfig;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    long adShownCount;
    long adShownCount2;
    long totalAdShownCount;
    long totalAdShownCount2;
    long setCount;
    long saveCount;
    long totalSetCount;
    long totalSaveCount;
    long openCount;
    long ratingCount;
    long countForceShown;
    long resumeCount;
    /**
     * Set only when onCreate chose the five-star image; YesListener uses it to choose between the
     * rating link and the publisher links.
     */
    boolean rateImageShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumeCount = 0;
        adConfig = new AdConfig();
        // Same file, named by the app_versionCode string, that CwWallpaper writes its settings and
        // counters to.
        preferences = getSharedPreferences(getString(R.string.app_versionCode), Context.MODE_PRIVATE);
        // String settings are null when absent, and adKey, rateOrAd and otherAppControl are
        // dereferenced below, so CwWallpaper.onCreate is expected to have stored them first.
        adConfig.adType = preferences.getString("cAdType", null);
        adConfig.adKey = preferences.getString("cAdKey", null);
        adConfig.percentDevice = preferences.getLong("cPercentDevice", 0);
        adConfig.maxInADAllowed = preferences.getLong("cMaxInADAllowed", 0);
        adConfig.inADInterval = preferences.getLong("cInADInterval", 0);
        adConfig.maxInADAllowed2 = preferences.getLong("cMaxInADAllowed2", 0);
        adConfig.applyForceAfter = preferences.getLong("cApplyForceAfter", 0);
        adConfig.rateOrAd = preferences.getString("cRATEORAD", null);
        adConfig.otherAppControl = preferences.getString("cOtherAppControl", null);
        adConfig.publisherName = preferences.getString("cPublisherName", null);
        // adshowncount, adshowncount2, setCount, saveCount and countForceShown are reset by
        // CwWallpaper.onCreate, so they count the current session; the Total keys, openCount and
        // ratingCount only ever grow.
        adShownCount = preferences.getLong("adshowncount", 0);
        adShownCount2 = preferences.getLong("adshowncount2", 0);
        totalAdShownCount = preferences.getLong("Totaladshowncount", 0);
        totalAdShownCount2 = preferences.getLong("Totaladshowncount2", 0);
        setCount = preferences.getLong("setCount", 0);
        saveCount = preferences.getLong("saveCount", 0);
        totalSetCount = preferences.getLong("TotalsetCount", 0);
        totalSaveCount = preferences.getLong("TotalsaveCount", 0);
        openCount = preferences.getLong("openCount", 0);
        ratingCount = preferences.getLong("ratingCount", 0);
        countForceShown = preferences.getLong("countForceShown", 0);
        setContentView(R.layout.dia_congra);
        yesButton = findViewById(R.id.btn_dia_yes);
        noButton = findViewById(R.id.btn_dia_no);
        yesButton.setOnClickListener(new YesListener(this));
        noButton.setOnClickListener(new NoListener(this));
        ImageView rateImage = findViewById(R.id.rate_5star_img);
        Button buttonClose = findViewById(R.id.buttonCloseSmall);
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(new CloseListener(this));
        // The rating image needs no interstitial this session, no recorded rating and fewer than 3
        // forced prompts; e.g. countForceShown 2 still picks it, while 3 falls to the publisher
        // image.
        if (adShownCount + adShownCount2 == 0 && ratingCount < 1 && countForceShown < 3) {
            rateImage.setImageResource(R.drawable.common_img_5star);
            rateImageShown = true;
            // Forced mode hides No. As && binds tighter than ||, it needs either (no list budget
            // or an empty key, setCount above applyForceAfter and rateOrAd "RATE") or lifetime
            // sets plus saves above 10 with session ones above 1; e.g. totals 8 + 3 = 11 and
            // session 1 + 1 = 2 force it whatever the config.
            if ((adConfig.maxInADAllowed == 0 || adConfig.adKey.equals("")) && setCount > adConfig.applyForceAfter && adConfig.rateOrAd.equals("RATE")
                    || (totalSetCount + totalSaveCount) > 10 && (setCount + saveCount) > 1) {
                noButton.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) yesButton.getLayoutParams();
                // This centres Yes once No is hidden, and the close button takes over No's role.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                yesButton.setLayoutParams(layoutParams);
                buttonClose.setVisibility(View.VISIBLE);
                editor = preferences.edit();
                // Both the stored value and the field were loaded above, so they share a base; the
                // count feeds the limit of 3 and the preload check below.
                editor.putLong("countForceShown", preferences.getLong("countForceShown", 0) + 1);
                editor.apply();
                countForceShown++;
            }

        } else {
            rateImage.setImageResource(R.drawable.common_img_publisher_apps);
        }
        TextView bodyMessage = findViewById(R.id.rate_5star_dialog_body);
        bodyMessage.setText(preferences.getString("congraMessage", null));

        // The inner if is this if's only body. A preload needs a nonempty key and a nonzero
        // No-button budget, plus either the "AD" force condition, a nonzero list budget or a
        // forced prompt already shown this session.
        if (!adConfig.adKey.equals("") && adConfig.maxInADAllowed2 != 0)
            if ((adConfig.maxInADAllowed == 0 && setCount > adConfig.applyForceAfter && adConfig.rateOrAd.equals("AD")) ||
                    adConfig.maxInADAllowed > 0 || countForceShown > 0) {

                AdManager.setAdType(adConfig.adType);
                AdManager.loadInterstitial(adConfig.adKey, this);
            }
    }

    @Override
    protected void onDestroy() {
        AdManager.destroy();
        super.onDestroy();
    }


    /**
     * Callback to listen to the 5star button
     */
    class YesListener implements View.OnClickListener {
        /**
         * Kept so the listener can finish the activity; as an inner class it reads the outer
         * fields directly.
         */
        final CwDialog dialog;

        YesListener(CwDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            
            // The image picked in onCreate decides, so Yes opens what it offered even after the
            // forced prompt raised countForceShown.
            if (rateImageShown) {
                Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id="
                                + getPackageName()));
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(rateIntent);
                    // A rating is counted once the store opens, not when the user rates; a
                    // ratingCount of 1 or more then drops the rate image and blocks interstitials
                    // here and in CwWallpaper.
                    editor = preferences.edit();
                    editor.putLong("ratingCount", preferences.getLong("ratingCount", 0) + 1);
                    editor.apply();
                    ratingCount++;
                } catch (ActivityNotFoundException ex2) {

                    dialog.finish();

                }
            } else {
                // Compared lowercased: "publisher" always opens the developer page, "both" does so
                // when this session's sets plus saves are even, any other value opens
                // CwApplicationListView; e.g. 1 + 1 = 2 gives the developer page, 1 + 2 the app
                // list.
                if (((setCount + saveCount) % 2 == 0 && adConfig.otherAppControl.toLowerCase().equals("both"))
                        || adConfig.otherAppControl.toLowerCase().equals("publisher")) {
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + preferences.getString("cPublisherName", null)));
                    rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    try {
                        startActivity(rateIntent);
                    } catch (ActivityNotFoundException ex2) {
                        dialog.finish();
                    }
                } else
                    startActivity(new Intent(dialog, CwApplicationListView.class));
            }
            dialog.finish();
        }
    }

    /**
     * Shows an interstitial instead of closing when every check passes; the dialog then stays open
     * until onResume finishes it after the ad.
     */
    class NoListener implements View.OnClickListener {
        final CwDialog dialog;

        NoListener(CwDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // The No-button budget is per session, since CwWallpaper resets adshowncount2; e.g.
            // cMaxInADAllowed2 2 allows two ads, and at adshowncount2 2 the dialog just closes.
            if (preferences.getLong("cMaxInADAllowed2", 0) >
                    preferences.getLong("adshowncount2", 0) &&
                    ((adConfig.maxInADAllowed == 0
                            && setCount > adConfig.applyForceAfter && adConfig.rateOrAd.equals("AD")) ||
                            preferences.getLong("cMaxInADAllowed", 0) > 0 || countForceShown > 0))

                if (AdManager.getAdBlockCount(dialog) < 3 && preferences.getLong("ratingCount", 0) < 1)
                    if (AdManager.isLoaded() && AdManager.getAdBlockCount(dialog) < 3) {
                        Log.e("myteest", "add called");
                        // No finish here: the second onResume, after the ad closes, ends the
                        // dialog.
                        AdManager.showInterstitial();
                        editor = preferences.edit();
                        // A nonzero adshowncount2 also lets CwWallpaper.showInterstitial show list
                        // ads past cMaxInADAllowed.
                        editor.putLong("adshowncount2", preferences.getLong("adshowncount2", 0) + 1);
                        editor.putLong("Totaladshowncount2", preferences.getLong("Totaladshowncount2", 0) + 1);
                        editor.apply();
                        adShownCount2++;
                        totalAdShownCount2++;
                    } else
                        dialog.finish();
                else
                    dialog.finish();
            else
                dialog.finish();
        }
    }

    /**
     * Visible only in forced mode, where it replaces No; it closes with no ad and no count.
     */
    class CloseListener implements View.OnClickListener {
        final CwDialog dialog;

        CloseListener(CwDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.finish();
        }
    }

    /**
     * The first resume follows onCreate and leaves resumeCount at 1; any later one, after the
     * store, a link or an ad, finishes the dialog.
     */
    @Override
    protected void onResume() {
            super.onResume();
            resumeCount++;
            if (resumeCount > 1)
                finish();
    }
}
