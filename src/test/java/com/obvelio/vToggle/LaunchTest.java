/*
 * Starts activityMain from the same launcher intent the device uses and checks the screen it
 * builds. The intent is resolved against the package's manifest, and the entry for activityMain is
 * picked out and named explicitly. Robolectric then drives the activity up to visible, so its
 * views have sizes. The test checks the toolbar title and the settings row count, then renders the
 * whole window into a PNG, which holds real pixels only in native graphics mode.
 */
package com.obvelio.vToggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app as its launcher does and saves the main screen to target/main-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherActivityShowsTheMainScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The manifest has two launcher entries: the main screen and the screenless toggle.
        ActivityInfo main = null;
        // Picks activityMain by class name; if no launcher entry matches, main stays null and the
        // test stops at setClassName.
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launch, 0)) {
            if (entry.activityInfo.name.equals(activityMain.class.getName())) main = entry.activityInfo;
        }
        launch.setClassName(main.packageName, main.name);
        Activity activity = Robolectric.buildActivity(activityMain.class, launch).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(app.getString(R.string.title_activity_main), toolbar.getTitle().toString());
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) ((activityMain) activity)
                .getSupportFragmentManager().findFragmentById(R.id.fragmentMain);
        // At least five rows: toggle, vibrate, toast, setup and premium.
        assertTrue(settings.getListView().getChildCount() >= 5);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
