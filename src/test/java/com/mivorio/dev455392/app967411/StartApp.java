/*
 * Runs under Robolectric with native graphics and asks the package manager for every activity in
 * the app's own package that answers a MAIN/LAUNCHER intent. It starts each of those activities
 * and lays its window out at 720 by 1280 pixels. It then prints the window's visible, non-empty
 * texts and writes a PNG of it to target/screens/. collectTexts walks the view tree depth first,
 * so texts print in hierarchy order.
 */
package com.mivorio.dev455392.app967411;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app here, with Robolectric as the host: opens each launcher screen the manifest
 * declares, prints the texts it shows and saves a picture of it under target/screens/.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        // Limiting the intent to the app's package keeps other packages' launcher activities out;
        // if the list is empty, the loop never runs and nothing is written.
        List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        File folder = new File("target/screens");
        folder.mkdirs();
        for (ResolveInfo screen : screens) {
            // The manifest supplies the class name, so the class must be on the test class path
            // and must extend Activity, or asSubclass throws ClassCastException.
            Class<? extends Activity> type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type).setup().get();
            host.settle();
            View root = activity.getWindow().getDecorView();
            // The decor view is measured and laid out by hand at an exact size, so the bitmap
            // drawn below and the collected texts both match a 720 by 1280 screen.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("== " + type.getSimpleName() + texts);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(folder, type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + png.getPath());
        }
    }

    /**
     * A view that is not VISIBLE returns before the child loop, so a GONE or INVISIBLE group hides
     * every text beneath it.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("\n   ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
