/*
 * Drives the real launch path under Robolectric. It resolves the launcher activity from the
 * package manager, clicks the first child of its layout, answers the started picker intent with a
 * file Uri, and returns the status text. importPdf is shared with MainActivityTest; start runs it
 * on the file named by the pdf system property and prints the summary.
 */
package com.zenberen.gatescout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app as the launcher does, with Robolectric as the device: mvn -q test -Dtest=StartApp -Dpdf=FILE */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println(importPdf(new File(System.getProperty("pdf"))));
    }

    static String importPdf(File pdf) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is resolved from the launch intent, so this exercises whatever activity the
        // manifest declares as the entry point.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Relies on the layout order: child 0 is the button and child 1 is the status view.
        LinearLayout screen = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(0).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Delivers the result straight to onActivityResult with the picker's request code, so the
        // status text is set by the time this returns.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(pdf)));
        return ((TextView) screen.getChildAt(1)).getText().toString();
    }
}
