/*
 * Opens each screen listed in Audio552922Test.SCREENS and checks that the playlist file exists,
 * that the track list holds one row per entry of the title array with matching text, and that
 * artwork appears; then it renders the window to a PNG and reopens the screen with one AudioItem.
 */
package com.elrerex.juicewrld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts each screen: the first opening expands the screen's arrays and saves the playlist, the
 * next one loads the saved file. Writes what each screen shows to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    @Test
    public void opensExpandingThenLoadingAndShowsArtworkAndTracks() throws Exception {
        for (Class<? extends Audio552922> screen : Audio552922Test.SCREENS) {
            Audio552922 activity = Audio552922Test.open(screen);
            assertTrue(activity.getFileStreamPath(activity.getPlaylistFilename()).exists());
            // Index 1 of the track arrays is the title array that the rows are checked against.
            String[] titles = activity.getResources().getStringArray(activity.getTrackArrays()[1]);
            assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.tracks)).getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], title(activity, i));
            }
            ImageView artwork = activity.findViewById(R.id.artwork);
            // Artwork is set asynchronously, so the check polls until a drawable appears.
            Audio552922Test.await(() -> artwork.getDrawable() != null);

            View screenView = activity.getWindow().getDecorView();
            // Sized to the laid-out window; a zero size would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screenView.getWidth(), screenView.getHeight(), Bitmap.Config.ARGB_8888);
            screenView.draw(new android.graphics.Canvas(bitmap));
            // Relative to the working directory, named after the screen's simple class name.
            try (OutputStream out = new FileOutputStream("target/" + screen.getSimpleName() + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            // The saved file is what the next opening shows.
            activity = Audio552922Test.open(screen, new AudioItem("x", "Loaded", "", "audio"));
            // Row 0 must show the given item's title, "Loaded".
            assertEquals("Loaded", title(activity, 0));
        }
    }

    private static String title(Audio552922 activity, int position) {
        return ((TextView) Audio552922Test.row(activity, position).findViewById(R.id.title)).getText().toString();
    }
}
