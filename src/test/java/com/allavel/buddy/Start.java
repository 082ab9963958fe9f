/*
 * Launches the app through its launch intent, as the home screen would, and prints to standard
 * output the activity title, every visible button and text view, and the latest dialog if one is
 * showing. It asserts nothing, so it passes unless the launch throws.
 */
package com.allavel.buddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start: the host's part in launching BVB (create, start, resume), then what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.allavel.buddy");
        // The launcher activity's class comes from the manifest and is not hard-coded.
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the decor view to the window, so the whole view tree can be walked.
        Activity bvb = Robolectric.buildActivity(activity, launch).create().start().resume().visible().get();
        System.out.println("== " + bvb.getTitle());
        print(bvb.getWindow().getDecorView());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button extends TextView, so it is tested first, or buttons would print as plain text.
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (off)"));
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Views without an id have NO_ID, which is -1, so only positive ids get their entry
            // name as a prefix.
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            System.out.println(id + text.getText() + (text.getHint() == null ? "" : "  (" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
