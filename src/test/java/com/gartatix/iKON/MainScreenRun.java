/*
 * Builds the main activity for a manual look rather than for assertions: it steps the service host
 * until the track grid has children, up to 500 steps, then prints each row's text and renders the
 * window to a PNG. The grid is found by position, as the second child of the first view under the
 * content frame. When the tap property is set, the run clicks that child and steps while a
 * ProgressDialog is still the latest dialog and no toast has appeared, then prints the toast, or
 * prints and renders the dialog.
 */
package com.gartatix.iKON;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app as Android would on a fresh install, prints the tracks shown and saves the screen
 * to target/main-screen.png. With -Dtap=N it then taps track N and prints and saves what follows.
 * Run by name only: mvn -B test -Dtest=MainScreenRun [-Dtap=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenRun {
    final ServiceHost host = new ServiceHost();

    @Test
    public void run() throws Exception {
        Audioplayer_1588075721_0d179f29d6 activity = Robolectric.buildActivity(Audioplayer_1588075721_0d179f29d6.class)
                .setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The grid is found by position, so any change to the main layout's child order breaks
        // this cast.
        RecyclerView grid = (RecyclerView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        for (int i = 0; i < 500 && grid.getChildCount() == 0; i++)
            host.step();
        for (int i = 0; i < grid.getChildCount(); i++)
            System.out.println("Track " + i + ": " + ((TextView) grid.getChildAt(i)).getText());
        save(activity.getWindow().getDecorView(), "target/main-screen.png");
        String tap = System.getProperty("tap");
        if (tap == null)
            return;
        // The value is an index among the rows laid out so far, and a non-numeric value makes
        // parseInt throw.
        grid.getChildAt(Integer.parseInt(tap)).performClick();
        // Waits up to 1000 steps, stopping once the progress dialog has been replaced or a toast
        // has been shown.
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowToast.getLatestToast() == null; i++)
            host.step();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        } else {
            // The track info dialog is read through the platform message view of the AlertDialog.
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            save(dialog.getWindow().getDecorView(), "target/track-info.png");
        }
    }

    private static void save(View view, String path) throws IOException {
        // Uses the view's current size; a view with zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 is ignored; the path is relative to the
            // working directory, so the target folder must exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
