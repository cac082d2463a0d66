/*
 * Builds the demo activity as a launcher start would, checks one button label, then renders the
 * laid-out window into a bitmap and saves it as a PNG.
 */
package com.landalio.bankdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import com.landalio.mobilesdk.BehavioTimings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the demo app as its launcher would and writes its first screen to target/bankdroid.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BankDroidStartTest {

    @After
    public void tearDown() {
        // BehavioTimings is reached through static calls and outlives the activity, so it is reset
        // after each test.
        BehavioTimings.destroy();
    }

    @Test
    public void startShowsTheFirstScreen() throws Exception {
        // visible() attaches the window, which gives the decor view the measured size that the
        // drawing below needs.
        BehavioBankDroidActivity activity = Robolectric.buildActivity(BehavioBankDroidActivity.class).setup().visible().get();
        assertEquals("Settings", ((Button) activity.findViewById(R.id.buttonCross)).getText().toString());

        View screen = activity.getWindow().getDecorView();
        // A zero width or height here would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/bankdroid.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A non-empty file shows that compress wrote image data.
        assertTrue(png.length() > 0);
    }
}
