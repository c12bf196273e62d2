/*
 * Opens the wall of ideas 1401 directly with the same arguments its details screen passes. It then
 * finds the post whose image layout is visible, taps its image, and checks the caption and the
 * image loading on the full-screen picture screen. The wait at the end needs both a hidden
 * progress view and an image with a drawable.
 */
package net.caldetra.mea;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.view.fragments.PictureFragment;
import net.caldetra.mea.view.fragments.WOIFragment;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A picture of the wall of ideas shown full screen with its text. */
public class PictureTest extends ConventionTestBase {

    @Test
    public void wallPictureOpensFullScreenWithItsText() {
        loginAndEnter();
        // the wall of session 101006, opened as its details screen does
        Bundle bundle = new Bundle();
        bundle.putLong("woi_id", 1401L);
        bundle.putInt("woi_nav", 1);
        WOIFragment wall = new WOIFragment();
        wall.setArguments(bundle);
        ViewController.getInstance().changeFragment(wall, true, true, false);
        ExhibitorsTest.waitForScreen(WOIFragment.class);
        final ListView posts = (ListView) currentFragment(WOIFragment.class).getView().findViewById(R.id.woiList);
        waitFor("the wall's posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wall starts with two posts from the served data.
                return posts.getAdapter().getCount() == 2;
            }
        });

        View withPicture = null;
        ListAdapter adapter = posts.getAdapter();
        // The loop does not stop at a match, so if several posts had pictures, the last one would
        // be taken.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, posts);
            if (row.findViewById(R.id.postImageLayout).getVisibility() == View.VISIBLE) {
                withPicture = row;
            }
        }
        assertNotNull("a post with a picture", withPicture);
        withPicture.findViewById(R.id.postImage).performClick();
        ExhibitorsTest.waitForScreen(PictureFragment.class);
        final View picture = currentFragment(PictureFragment.class).getView();
        assertEquals("Crowdfunding for community solar.", ((TextView) picture.findViewById(R.id.pictureCaption)).getText().toString());
        waitFor("the picture loaded from the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A GONE progress view alone would not show success, so a drawable must also be
                // set on the image.
                return picture.findViewById(R.id.pictureProgress).getVisibility() == View.GONE
                        && ((ImageView) picture.findViewById(R.id.pictureImage)).getDrawable() != null;
            }
        });
    }
}
