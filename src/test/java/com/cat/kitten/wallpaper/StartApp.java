/*
 * Resolves the launch intent that the package manager gives for com.cat.kitten.wallpaper, builds
 * whichever activity class that intent names, and lets the main looper finish pending work. It
 * then prints the activity's name and title, followed by its whole view tree. print walks the tree
 * depth first, one line per view with two more spaces of indent per level, giving the class, the
 * resource entry name, the text of a TextView and whether the view is visible.
 */
package com.cat.kitten.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would, under Robolectric, and prints its screen.
 * Run by `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // This returns null when the package declares no launcher activity, and the next line then
        // throws NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.cat.kitten.wallpaper");
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs what the launch posted, so the printed tree shows its settled state.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + activity.getLocalClassName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Ids not defined in resources, such as generated ones, make getResourceEntryName throw
        // Resources.NotFoundException.
        String id = view.getId() == View.NO_ID ? "" : " id=" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " text=\"" + ((TextView) view).getText() + "\"" : "";
        // INVISIBLE and GONE both print as hidden, and a visible child of a hidden parent still
        // prints as visible.
        String shown = view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + " " + shown);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
