/*
 * Renders an initials avatar: each getLetterTile call makes a new bitmap at the current size,
 * fills it with MeaColor's letter tile colour and draws the upper-cased initials with one shared
 * Paint.
 */
package net.caldetra.mea.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Locale;

/**
 * Draws the placeholder picture of a person: the initials of first and last name in white on the
 * letter tile colour of the convention. 40 dp square unless changeDimension sets another size.
 */
public class LetterTileProvider {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mBounds = new Rect();
    private int mWidth;
    private int mHeight;

    public LetterTileProvider(Context context) {
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // 40 dp in pixels; e.g. density 2.0 gives an 80 px square.
        mWidth = mHeight = Math.round(40 * context.getResources().getDisplayMetrics().density);
    }

    public void changeDimension(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public Bitmap getLetterTile(String firstName, String lastName) {
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(MeaColor.getInstance().getLetterTileBackgroundColor());
        String initials = (initial(firstName) + initial(lastName)).toUpperCase(Locale.getDefault());
        // The text size is 40% of the shorter side, e.g. 32 px on an 80 px tile.
        mPaint.setTextSize(Math.min(mWidth, mHeight) * 0.4f);
        mPaint.getTextBounds(initials, 0, initials.length(), mBounds);
        // drawText places the baseline, so half the measured text height is added to centre the
        // initials vertically.
        canvas.drawText(initials, mWidth / 2f, mHeight / 2f + mBounds.height() / 2f, mPaint);
        return bitmap;
    }

    private static String initial(String name) {
        // A null or blank name adds nothing; with both blank the tile shows only its background.
        return name == null || name.trim().isEmpty() ? "" : name.trim().substring(0, 1);
    }
}
