/*
 * Launches one screen through Robolectric's setup, which takes it through create, start, resume
 * and visible, and then reads the result back. The audio host is installed and the service host
 * made before the activity exists, while services.run waits until setup has returned. Texts come
 * from a depth-first walk of the decor view, and the PNG is drawn at that view's laid-out size.
 */
package com.elrebex.online13;


import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: launches the manifest's LAUNCHER activity,
 * or the screen named by -Dactivity=ClassName, lets the main looper run, prints the screen's
 * visible texts and writes the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AudioHost.install();
        ServiceHost services = ServiceHost.forAudio();
        Activity activity = Robolectric.buildActivity(screenClass()).setup().get();
        services.run();
        View root = activity.getWindow().getDecorView();
        System.out.println("screen " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        printTexts(root);
        // createBitmap throws IllegalArgumentException if the decor view has zero width or height,
        // as it would if it had never been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // Quality is ignored for lossless PNG; the target directory must already exist or
            // FileOutputStream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window " + root.getWidth() + "x" + root.getHeight() + " written to target/start.png");
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> screenClass() throws ClassNotFoundException {
        // An unset property means the launcher lookup; -Dactivity=Main becomes
        // com.elrebex.online13.Main, and a name with a dot is taken as a full class name.
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Throws IndexOutOfBoundsException when the manifest declares no launcher activity;
            // with several, the first one returned is used.
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            name = found.get(0).activityInfo.name;
        } else if (!name.contains(".")) {
            name = "com.elrebex.online13." + name;
        }
        return (Class<? extends Activity>) Class.forName(name);
    }

    private static void printTexts(View view) {
        // A hidden or gone view stops the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
