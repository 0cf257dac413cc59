package com.galrodor.resortnavigator;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;

/**
 * The start command (README): loads the stand-in server's content named by the system property
 * resort.data (a JSON file or a folder of them; default the sample in stubs/sample-data), starts
 * the launcher (R.string.activity_location_selector) as the device's launcher would and prints
 * what its screen shows. With resort.pick=&lt;communityId&gt; it then taps that community's row
 * and prints the screen that opens. Not named *Test, so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final PrintStream mOut = System.out;

    @Test
    public void start() {
        // With resort.data unset, the sample data is loaded.
        TestSupport.loadData(System.getProperty("resort.data", TestSupport.SAMPLE_DATA));

        String launcher = TestSupport.context().getString(R.string.activity_location_selector);
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(TestSupport.context(), launcher)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // open loads the class the intent names, here the launcher read from the string resource.
        Activity selector = ScreenSupport.open(intent);
        show(selector);

        String pick = System.getProperty("resort.pick");
        if (pick == null || pick.isEmpty()) {
            return;
        }
        // The community's name is read from its record; it is null when the id has none.
        String name = TestSupport.read("campground-locations/" + pick + "/name").getValue(String.class);
        View title = name == null ? null : ScreenSupport.find(selector.getWindow().getDecorView(), name);
        // An id whose name is not shown (unknown, unnamed or not listed) ends the run with a
        // message.
        if (title == null) {
            mOut.println("No listed community \"" + pick + "\" on this screen.");
            return;
        }
        // the selector row's R.id.location (LocationSelectorAdapter) opens the community
        ScreenSupport.row(title, name).findViewById(R.id.location).performClick();
        // Lets the tap's start reach the queue before nextStarted reads it.
        TestSupport.idle();
        show(ScreenSupport.open(ScreenSupport.nextStarted(selector)));
    }

    private void show(Activity activity) {
        mOut.println();
        mOut.println("=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + " ===");
        // The screen is read as open laid it out, without another layout pass.
        for (String text : ScreenSupport.texts(activity.getWindow().getDecorView())) {
            mOut.println(text);
        }
        mOut.println();
    }
}
