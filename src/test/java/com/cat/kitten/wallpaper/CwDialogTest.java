/*
 * Tests the CwDialog that Set or Save opens: which image it offers (the five-star rating or the
 * publisher's apps), where Yes leads, when a forced variant hides No, and how No, Close and a
 * second resume end it. Each test launches a fresh CwWallpaper, seeds counters in the app's
 * preferences and presses a button through AppSteps. It then reads the outcome from the
 * preferences, the dialog's views and the intent the dialog started. Two helpers read the image
 * resource shown and the target of Yes.
 */
package com.cat.kitten.wallpaper;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.cat.kitten.wallpaper.AppSteps.launch;
import static com.cat.kitten.wallpaper.AppSteps.preferences;
import static com.cat.kitten.wallpaper.AppSteps.pressForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CwDialogTest {
    @Test
    public void yesOnTheRatePromptOpensTheStoreOnce() {
        CwWallpaper app = launch();
        CwDialog dialog = pressForDialog(app, R.id.setrt);
        // A fresh install, with no rating and no interstitial yet, asks for a five-star rating.
        assertEquals(R.drawable.common_img_5star, imageOf(dialog));

        dialog.findViewById(R.id.btn_dia_yes).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.cat.kitten.wallpaper",
                shadowOf(dialog).getNextStartedActivity().getDataString());
        // Yes records the rating in ratingCount, and from then on the dialog offers the
        // publisher's apps, as the next press shows.
        assertEquals(1, preferences(app).getLong("ratingCount", 0));
        assertTrue(dialog.isFinishing());
        assertEquals(R.drawable.common_img_publisher_apps, imageOf(pressForDialog(app, R.id.setrt)));
    }

    @Test
    public void anInterstitialThisSessionHidesTheRatePrompt() {
        CwWallpaper app = launch();
        // One interstitial already counted this session in adshowncount is enough to hide the rate
        // prompt, even with no rating stored.
        preferences(app).edit().putLong("adshowncount", 1).apply();
        assertEquals(R.drawable.common_img_publisher_apps, imageOf(pressForDialog(app, R.id.setrt)));
    }

    @Test
    public void theForcedPromptComesAfterElevenLifetimeAndTwoSessionUses() {
        CwWallpaper app = launch();
        // Seeds 9 lifetime uses and 2 forced prompts already shown. The Set below still gets the
        // plain prompt, and the Save after it, the session's second press, gets the forced one.
        preferences(app).edit().putLong("TotalsetCount", 9).putLong("countForceShown", 2).apply();
        CwDialog plain = pressForDialog(app, R.id.setrt);
        assertEquals(View.VISIBLE, plain.findViewById(R.id.btn_dia_no).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.buttonCloseSmall).getVisibility());

        CwDialog forced = pressForDialog(app, R.id.savert);
        // The forced prompt drops No and offers only the small close button besides Yes.
        assertEquals(View.GONE, forced.findViewById(R.id.btn_dia_no).getVisibility());
        assertEquals(View.VISIBLE, forced.findViewById(R.id.buttonCloseSmall).getVisibility());
        // getRules holds one value per layout verb, and 0 means a rule is cleared, so Yes moves
        // from the right edge to the centre.
        int[] rules = ((RelativeLayout.LayoutParams) forced.findViewById(R.id.btn_dia_yes).getLayoutParams()).getRules();
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_IN_PARENT]);
        // Showing the forced prompt counts it: the 2 seeded plus this 1.
        assertEquals(3, preferences(app).getLong("countForceShown", 0));
        // The third forced prompt still offers rating, and Yes opens what it offered.
        assertEquals(R.drawable.common_img_5star, imageOf(forced));
        assertEquals("http://play.google.com/store/apps/details?id=com.cat.kitten.wallpaper", pressYes(forced));
    }

    @Test
    public void closeAndASecondResumeFinishTheDialog() {
        CwWallpaper app = launch();
        CwDialog dialog = pressForDialog(app, R.id.setrt);
        dialog.findViewById(R.id.buttonCloseSmall).performClick();
        assertTrue(dialog.isFinishing());

        app.findViewById(R.id.setrt).performClick();
        ActivityController<CwDialog> controller =
                Robolectric.buildActivity(CwDialog.class, shadowOf(app).getNextStartedActivity()).setup();
        // setup resumes the dialog once, which must not close it; the second resume, as on
        // returning from another screen, does close it.
        assertFalse(controller.get().isFinishing());
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void noShowsAnInterstitialWhileTheSecondAllowanceLasts() {
        CwWallpaper app = launch();
        CwDialog dialog = pressForDialog(app, R.id.setrt);
        dialog.findViewById(R.id.btn_dia_no).performClick();
        // The first No shows an interstitial and counts it both for the session and for all time,
        // and the dialog stays open behind it.
        assertEquals(1, preferences(app).getLong("adshowncount2", 0));
        assertEquals(1, preferences(app).getLong("Totaladshowncount2", 0));
        assertFalse(dialog.isFinishing());

        // Makes another interstitial ready, so only the second allowance, cMaxInADAllowed2, which
        // is seeded as 1, can hold it back; with nothing shown, No closes the dialog.
        AdManager.loadInterstitial("next", dialog);
        dialog.findViewById(R.id.btn_dia_no).performClick();
        assertEquals(1, preferences(app).getLong("adshowncount2", 0));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void yesOpensThePublishersPageOrTheAppList() {
        CwWallpaper app = launch();
        // With the app already rated, Yes leads to the publisher's other apps; the press below
        // only moves the session count on.
        preferences(app).edit().putLong("ratingCount", 1).apply();
        pressForDialog(app, R.id.setrt);
        // "both": an even session count opens the page, an odd one the list
        assertEquals("https://play.google.com/store/apps/developer?id=placeholder-publisher",
                pressYes(pressForDialog(app, R.id.savert)));
        // Counting this session's presses, the discarded one is the first, Save is the second and
        // opens the page, and this Set is the third and opens the list.
        assertEquals(CwApplicationListView.class.getName(), pressYes(pressForDialog(app, R.id.setrt)));

        preferences(app).edit().putString("cOtherAppControl", "publisher").apply();
        // Press 4 is discarded so that press 5 is odd and would open the list under "both";
        // reaching the page shows that "publisher" ignores the count.
        pressForDialog(app, R.id.setrt);
        assertTrue(pressYes(pressForDialog(app, R.id.setrt)).startsWith("https://play.google.com/store/apps/developer"));
        preferences(app).edit().putString("cOtherAppControl", "list").apply();
        // Press 6 is even, which under "both" would give the page, so the list here comes from
        // "list".
        assertEquals(CwApplicationListView.class.getName(), pressYes(pressForDialog(app, R.id.setrt)));
    }

    /**
     * Presses Yes and tells what it opened: a page's address or an activity's class.
     */
    private static String pressYes(CwDialog dialog) {
        dialog.findViewById(R.id.btn_dia_yes).performClick();
        Intent opened = shadowOf(dialog).getNextStartedActivity();
        // An intent that starts an activity names its class, while the store links carry no
        // component, only a data URI.
        return opened.getComponent() != null ? opened.getComponent().getClassName() : opened.getDataString();
    }

    private static int imageOf(CwDialog dialog) {
        // Robolectric's shadow remembers the resource id a drawable was loaded from, so images are
        // compared by id rather than by pixels.
        return shadowOf(((ImageView) dialog.findViewById(R.id.rate_5star_img)).getDrawable()).getCreatedFromResId();
    }
}
