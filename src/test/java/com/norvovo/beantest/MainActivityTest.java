/*
 * Checks MainActivity's launch gate under Robolectric. Without cloud-bundle.json in the files
 * directory it starts CloudSetupActivity and finishes itself. With a bundle whose origin is
 * CloudSetupActivity.ORIGIN it stays open on the main screen with its marks tab present.
 */
package com.norvovo.beantest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Relies on Robolectric giving each test an empty files directory, so no bundle exists here.
     */
    @Test public void withoutActivationStartsSetup() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CloudSetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test public void storedBundleOpensMainScreen() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        Files.write(new File(dir, "cloud-bundle.json").toPath(),
                ("{\"origin\":\"" + CloudSetupActivity.ORIGIN + "\"}").getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(!activity.isFinishing());
        View view = activity.getWindow().getDecorView();
        ArrayList<View> tabs = new ArrayList<>();
        // Searches content descriptions only; exactly one view may carry this one.
        view.findViewsWithText(tabs, "重要标记", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, tabs.size());
        controller.pause().stop().destroy();
    }
}
