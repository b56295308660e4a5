/*
 * Renders the launched main screen as text and as a PNG. After the diagnostics settle, print walks
 * the decor view tree and prints a line for each visible check box, non-empty text, seek bar and
 * resource image. The whole decor view is then drawn into a bitmap.
 */
package com.dalvenor.huangwei.vibrate250.ui;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvenor.huangwei.vibrate250.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README): opens MainActivity as the launcher does, with the real CallHelperApp, waits
 * for the diagnostics, prints what the screen shows and saves it as target/main-screen.png.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenStart {

    @Test
    public void start() throws Exception {
        TestHost.startWorkManager();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting first means the picture shows the rows' results rather than their spinners.
        TestHost.waitForDiagnostics(activity);

        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes drawing
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; FileOutputStream fails if no
        // target directory exists there.
        try (OutputStream png = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument does not change the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("saved target/main-screen.png");
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CheckBox is a TextView, so it must be tested first or it would print without its state.
        if (view instanceof CheckBox) {
            System.out.println((((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) view).getText());
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) view;
            System.out.println("seek bar at " + seekBar.getProgress() + "/" + seekBar.getMax()
                    + (seekBar.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int resId = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // -1 means the drawable was not made from a resource, so there is no entry name to
            // print.
            if (resId != -1) {
                System.out.println("image " + view.getResources().getResourceEntryName(resId));
            }
        } else if (view instanceof ViewGroup) {
            // Only views that match none of the cases above are descended into; an empty TextView
            // or an ImageView without a drawable prints nothing.
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
