/*
 * Starts the app through Device, lays out its window at its current size, prints the title, the
 * track line, the player controls and each bound playlist row, then draws the whole window into a
 * PNG bitmap. The device is stopped in the finally block, so it is shut down even when a view
 * lookup, the drawing or the file write throws.
 */
package com.melderio.primex1jt;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a device would and shows what its screen holds: run it with
 * mvn -B test -Dtest=StartApp. The window is written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Device device = new Device().serve();
        try {
            Audio129916 activity = device.start();
            RecyclerView list = activity.findViewById(R.id.recycler);
            View root = activity.getWindow().getDecorView();
            // Measuring with EXACTLY at the decor view's own width and height keeps its size fixed
            // while its children, the RecyclerView among them, are measured before rows are
            // counted and the window is drawn.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            System.out.println("Title: " + activity.getTitle());
            System.out.println("Track: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
            System.out.println("Play shown: " + activity.findViewById(R.id.play).isShown()
                    + ", pause shown: " + activity.findViewById(R.id.pause).isShown()
                    + ", seek bar enabled: " + activity.findViewById(R.id.seekbar).isEnabled()
                    + ", time: " + ((TextView) activity.findViewById(R.id.time_current)).getText());
            // Only the rows the RecyclerView has bound as child views are printed, so a playlist
            // longer than the screen shows fewer rows here than it holds.
            for (int i = 0; i < list.getChildCount(); ++i) {
                System.out.println("Row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
            }
            // The bitmap matches the root view's size; a zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                // The quality of 100 has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            device.stop();
        }
    }
}
