/*
 * Starts the app through the launch intent the package manager resolves from the manifest. It
 * checks that the permission screen appears with its expected texts, prints every visible text and
 * writes a PNG of the screen. collectTexts walks the view tree to feed the assertions, and
 * saveScreenshot draws the decor view into a bitmap.
 */
package com.ralrotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as Android does, through the manifest's launcher activity, prints the
 * texts on screen and saves a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherShowsPermissionChecklist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails early if the manifest's launcher is not PermissionSetupActivity.
        assertEquals(PermissionSetupActivity.class.getName(), launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start and resume, so the layout exists before any text is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        for (String text : texts) System.out.println("[screen] " + text);
        assertTrue(texts.contains("Set Up Permissions"));
        assertTrue(texts.contains("! Location needed"));
        assertTrue(texts.contains("Grant permissions"));
        assertTrue(texts.contains("Continue"));
        saveScreenshot(screen, new File("target/start-screen.png"));
    }

    static void collectTexts(View view, List<String> texts) {
        // Only visible TextViews are kept, which includes Buttons since they extend TextView.
        // Children of a hidden group are still visited.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    private static void saveScreenshot(View screen, File file) throws Exception {
        // Math.max(1, …) keeps the bitmap at least 1x1, because createBitmap rejects a zero width
        // or height from a view that has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Creates the target folder if it is missing before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screen] saved " + file.getAbsolutePath());
    }
}
