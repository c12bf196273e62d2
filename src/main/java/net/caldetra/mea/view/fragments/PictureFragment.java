/*
 * Loads the picture from the given URL with Glide into the full-screen image view. A progress
 * spinner is tinted in the corporate link colour and hidden as soon as the load either succeeds or
 * fails. The caption is shown only when it has content. When the fragment starts it clears the
 * title and the menu and side buttons, leaving only back.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import net.caldetra.mea.R;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

/**
 * A picture over the whole screen, with its caption below.
 */
public class PictureFragment extends MeaFragment {

    private static final String TAG = PictureFragment.class.getSimpleName();

    private String mName;
    private final String mImageUrl;
    private final String mCaption;

    public PictureFragment(String imageUrl, String caption) {
        mImageUrl = imageUrl;
        mCaption = caption;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView " + mImageUrl);
        View layout = inflater.inflate(R.layout.picture_fragment, container, false);
        TextView caption = (TextView) layout.findViewById(R.id.pictureCaption);
        boolean hasCaption = Utils.hasContent(mCaption);
        // Without content the caption is emptied and takes no space.
        caption.setText(hasCaption ? mCaption : "");
        caption.setVisibility(hasCaption ? View.VISIBLE : View.GONE);

        final ProgressBar progress = (ProgressBar) layout.findViewById(R.id.pictureProgress);
        // The tint is applied to the spinner's indeterminate drawable, which is the part that
        // shows while loading.
        progress.getIndeterminateDrawable().setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
        Glide.with(this)
                .load(mImageUrl)
                .dontAnimate()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        Log.e(TAG, "picture not loaded: " + model);
                        progress.setVisibility(View.GONE);
                        // Returning false leaves the failure to Glide's normal handling of the
                        // target. Only the spinner is hidden here.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        progress.setVisibility(View.GONE);
                        // Returning false lets Glide put the picture into the view itself.
                        return false;
                    }
                })
                .into((ImageView) layout.findViewById(R.id.pictureImage));
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // An empty title keeps the previous screen's title from staying visible.
        setTitle("");
        disableMenuButton();
        disableLeftMultiPurposeButton();
        disableRightMultiPurposeButton();
        enableBackButton();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
