package com.cat.kitten.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Stand-in for the ad network's interstitials; no ad service is reached. A load makes an
 * interstitial ready at once while the device is online, else it fails and counts one blocked
 * ad. Showing the interstitial logs it.
 */
public class AdManager {
    private static String adType;
    private static String loadedKey;

    /**
     * The ad network's SDK starts here; the stand-in has nothing to start.
     */
    public static void init() {
    }

    public static void setAdType(String type) {
        adType = type;
    }

    public static void loadInterstitial(String key, Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            loadedKey = key;
        } else {
            loadedKey = null;
            SharedPreferences preferences = blockPreferences(context);
            preferences.edit().putInt("adBlockCount", preferences.getInt("adBlockCount", 0) + 1).apply();
        }
    }

    public static boolean isLoaded() {
        return loadedKey != null;
    }

    /**
     * Shows the ready interstitial once; afterwards none is loaded.
     */
    public static void showInterstitial() {
        if (loadedKey != null) {
            Log.i("AdManager", "interstitial shown: " + adType + " " + loadedKey);
            loadedKey = null;
        }
    }

    /**
     * Failed loads, kept across launches.
     */
    public static int getAdBlockCount(Context context) {
        return blockPreferences(context).getInt("adBlockCount", 0);
    }

    public static void destroy() {
        loadedKey = null;
    }

    private static SharedPreferences blockPreferences(Context context) {
        return context.getSharedPreferences("AdManager", Context.MODE_PRIVATE);
    }
}
