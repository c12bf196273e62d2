/*
 * Holds the app's palette as a lazily created singleton: default colours are set first, then
 * replaced by named rows from the Colors table, where rows of the current convention win over rows
 * without a convention. Main colours and dashboard colours are read separately, and the dashboard
 * ones fall back to the main values, so main colours must be read first. Each public update
 * rereads and then, if any notifier is registered, hands a snapshot of the notifiers to
 * Utils.runInUiThread. Derived colours and the change helpers compute new ARGB ints on demand
 * without touching the stored fields.
 */
package net.caldetra.mea.util;

import android.graphics.Color;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.interfaces.UpdateColorsNotifier;
import net.caldetra.mea.model.greenDao.Colors;
import net.caldetra.mea.settings.GlobalPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The colours of the app, read from the Colors table that ConfigurationData fills: the global
 * configuration's colours, overridden by those of the current convention. Until a configuration
 * is stored the defaults below apply. Views that colour themselves register an
 * UpdateColorsNotifier and are told after every update.
 */
public class MeaColor {

    private static final String TAG = MeaColor.class.getSimpleName();

    /**
     * Created on the first getInstance call under the class lock; that first call already queries
     * the current convention and the Colors table.
     */
    private static MeaColor sInstance;

    // names of the rows in the Colors table
    private static final String CORPORATE_BACKGROUND = "corporate_background_color";
    private static final String CORPORATE_LINK = "corporate_link_color";
    private static final String CORPORATE_CONTRAST = "corporate_contrast_color";
    private static final String FONT = "font_color";
    private static final String LIGHTER_FONT = "lighter_font_color";
    private static final String BACKGROUND = "background_color";
    private static final String LIGHTER_BACKGROUND = "lighter_background_color";
    private static final String DARKER_BACKGROUND = "darker_background_color";
    private static final String SEPARATOR = "seperator_color";
    private static final String LETTERTILE_BACKGROUND = "lettertile_background_color";
    private static final String STARTSCREEN_BUTTON = "startscreen_button_color";
    private static final String STARTSCREEN_BUTTON_TEXT = "startscreen_button_text_color";
    private static final String STARTSCREEN_LINK_BUTTON = "startscreen_link_button_color";
    private static final String DASHBOARD_BACKGROUND = "dashboard_bg_color";
    private static final String DASHBOARD_SLIDER_TEXT = "dashboard_slider_text_color";

    /**
     * Current palette values; a read replaces a value only when its row exists, otherwise the
     * value read before, or the default, stays.
     */
    private int mCorporateBackgroundColor;
    private int mCorporateLinkColor;
    private int mCorporateContrastColor;
    private int mFontColor;
    private int mLighterFontColor;
    private int mBackgroundColor;
    private int mLighterBackgroundColor;
    private int mDarkerBackgroundColor;
    private int mSeparatorColor;
    private int mLetterTileBackgroundColor;
    private int mStartscreenButtonColor;
    private int mStartscreenButtonTextColor;
    private int mStartscreenLinkButtonColor;
    /**
     * Unlike the main colours, these are recomputed on every dashboard read: a missing row gives
     * the current lighter background or font colour, not the previous dashboard value.
     */
    private int mDashboardBackgroundColor;
    private int mDashboardSliderTextColor;

    /**
     * Guarded by its own lock rather than the instance, so registering or removing a notifier does
     * not wait for a database read.
     */
    private final List<UpdateColorsNotifier> mUpdateColorsNotifiers = new ArrayList<>();

    public static synchronized MeaColor getInstance() {
        if (sInstance == null) {
            sInstance = new MeaColor();
        }
        return sInstance;
    }

    private MeaColor() {
        // Defaults must come first because every pick falls back to the current field value, and
        // main colours must be read before dashboard colours because the dashboard falls back to
        // mLighterBackgroundColor and mFontColor.
        setDefaultColors();
        readMainColors();
        readDashboardColors();
    }

    private void setDefaultColors() {
        mCorporateBackgroundColor = Color.parseColor("#1F4E79");
        mCorporateLinkColor = Color.parseColor("#1F6FB2");
        mCorporateContrastColor = Color.parseColor("#FFFFFF");
        mFontColor = Color.parseColor("#222222");
        mLighterFontColor = Color.parseColor("#6B6B6B");
        mBackgroundColor = Color.parseColor("#FFFFFF");
        mLighterBackgroundColor = Color.parseColor("#F2F2F2");
        mDarkerBackgroundColor = Color.parseColor("#DDDDDD");
        mSeparatorColor = Color.parseColor("#CCCCCC");
        mLetterTileBackgroundColor = Color.parseColor("#8A8A8A");
        // These copy the corporate defaults once; a stored corporate colour read later does not
        // change them unless their own rows exist.
        mStartscreenButtonColor = mCorporateBackgroundColor;
        mStartscreenButtonTextColor = mCorporateContrastColor;
        mStartscreenLinkButtonColor = mCorporateLinkColor;
        mDashboardBackgroundColor = mLighterBackgroundColor;
        mDashboardSliderTextColor = mFontColor;
    }

// ------------------------------------------> updates

    /**
     * Reads every colour again and tells the notifiers.
     */
    public void updateAll() {
        readMainColors();
        readDashboardColors();
        notifyUpdateColors();
    }

    /**
     * Reads the appearance and start screen colours again and tells the notifiers.
     */
    public void updateMainColors() {
        // Dashboard colours are not re-derived here, so a dashboard colour that fell back to a
        // main colour keeps the old one until updateDashboardColors or updateAll runs.
        readMainColors();
        notifyUpdateColors();
    }

    /**
     * Reads the dashboard colours of the current convention again and tells the notifiers.
     */
    public void updateDashboardColors() {
        readDashboardColors();
        notifyUpdateColors();
    }

    public void addUpdateColorsNotifier(UpdateColorsNotifier notifier) {
        synchronized (mUpdateColorsNotifiers) {
            // Null and repeated registrations are ignored, so a view registered twice is still
            // told only once per update.
            if (notifier != null && !mUpdateColorsNotifiers.contains(notifier)) {
                mUpdateColorsNotifiers.add(notifier);
            }
        }
    }

    public void removeUpdateColorsNotifier(UpdateColorsNotifier notifier) {
        synchronized (mUpdateColorsNotifiers) {
            mUpdateColorsNotifiers.remove(notifier);
        }
    }

    /**
     * The notifiers colour views, so they are called on the UI thread.
     */
    private void notifyUpdateColors() {
        final List<UpdateColorsNotifier> notifiers;
        synchronized (mUpdateColorsNotifiers) {
            // The copy lets callbacks add or remove notifiers while the loop runs, and the loop
            // runs after the lock has been released.
            notifiers = new ArrayList<>(mUpdateColorsNotifiers);
        }
        if (notifiers.isEmpty()) {
            // With no notifier registered nothing is posted to the UI thread.
            return;
        }
        Utils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                for (UpdateColorsNotifier notifier : notifiers) {
                    notifier.updateColorsOnViews();
                }
            }
        });
    }

    private synchronized void readMainColors() {
        Map<String, Integer> colors = readColors();
        // The fallback is the field itself, so a colour whose row disappears keeps its last read
        // value instead of returning to the default.
        mCorporateBackgroundColor = pick(colors, CORPORATE_BACKGROUND, mCorporateBackgroundColor);
        mCorporateLinkColor = pick(colors, CORPORATE_LINK, mCorporateLinkColor);
        mCorporateContrastColor = pick(colors, CORPORATE_CONTRAST, mCorporateContrastColor);
        mFontColor = pick(colors, FONT, mFontColor);
        mLighterFontColor = pick(colors, LIGHTER_FONT, mLighterFontColor);
        mBackgroundColor = pick(colors, BACKGROUND, mBackgroundColor);
        mLighterBackgroundColor = pick(colors, LIGHTER_BACKGROUND, mLighterBackgroundColor);
        mDarkerBackgroundColor = pick(colors, DARKER_BACKGROUND, mDarkerBackgroundColor);
        mSeparatorColor = pick(colors, SEPARATOR, mSeparatorColor);
        mLetterTileBackgroundColor = pick(colors, LETTERTILE_BACKGROUND, mLetterTileBackgroundColor);
        mStartscreenButtonColor = pick(colors, STARTSCREEN_BUTTON, mStartscreenButtonColor);
        mStartscreenButtonTextColor = pick(colors, STARTSCREEN_BUTTON_TEXT, mStartscreenButtonTextColor);
        mStartscreenLinkButtonColor = pick(colors, STARTSCREEN_LINK_BUTTON, mStartscreenLinkButtonColor);
    }

    private synchronized void readDashboardColors() {
        Map<String, Integer> colors = readColors();
        // Without a dashboard configuration the dashboard uses the main colours.
        mDashboardBackgroundColor = pick(colors, DASHBOARD_BACKGROUND, mLighterBackgroundColor);
        mDashboardSliderTextColor = pick(colors, DASHBOARD_SLIDER_TEXT, mFontColor);
    }

    /**
     * The stored colours by name: the global ones (no convention), replaced by those of the
     * current convention.
     */
    private Map<String, Integer> readColors() {
        Map<String, Integer> global = new HashMap<>();
        Map<String, Integer> convention = new HashMap<>();
        // If this is null, equals never matches, so every convention row is ignored and only
        // global rows apply.
        Long currentConvention = GlobalPreferences.getInstance().getCurrentConventionLong();
        List<Colors> rows = DatabaseController.getDaoSession().getColorsDao().loadAll();
        for (Colors row : rows) {
            // Skipping these keeps a convention row without a colour from hiding the global value
            // of the same name.
            if (row.getName() == null || row.getColor() == null) {
                continue;
            }
            if (row.getConvention_id() == null) {
                global.put(row.getName(), row.getColor());
            } else if (row.getConvention_id().equals(currentConvention)) {
                convention.put(row.getName(), row.getColor());
            }
        }
        // Convention entries overwrite global ones of the same name; e.g. a global font_color and
        // background_color plus a convention font_color give the convention's font colour and the
        // global background. Within one group a later row of the same name overwrites an earlier
        // one.
        global.putAll(convention);
        Log.d(TAG, "colors read: " + global.size() + " for convention " + currentConvention);
        return global;
    }

    private static int pick(Map<String, Integer> colors, String name, int fallback) {
        Integer color = colors.get(name);
        // Unboxes the stored Integer; an absent name gives the fallback.
        return color != null ? color : fallback;
    }

// ------------------------------------------> colours

    public int getCorporateBackgroundColor() {
        return mCorporateBackgroundColor;
    }

    public int getCorporateLinkColor() {
        return mCorporateLinkColor;
    }

    public int getCorporateContrastColor() {
        return mCorporateContrastColor;
    }

    /**
     * The corporate background colour darkened, e.g. for the status bar.
     */
    public int getCorporateColorDark() {
        float[] hsv = new float[3];
        Color.colorToHSV(mCorporateBackgroundColor, hsv);
        // Only the brightness is scaled, hue and saturation stay; e.g. the default #1F4E79 has
        // value 121/255, which becomes about 97/255, so its brightest channel drops from 121 to
        // about 97. The original alpha is kept.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(mCorporateBackgroundColor), hsv);
    }

    public int getFontColor() {
        return mFontColor;
    }

    public int getLighterFontColor() {
        return mLighterFontColor;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getLighterBackgroundColor() {
        return mLighterBackgroundColor;
    }

    public int getDarkerBackgroundColor() {
        return mDarkerBackgroundColor;
    }

    public int getSeparatorColor() {
        return mSeparatorColor;
    }

    public int getLetterTileBackgroundColor() {
        return mLetterTileBackgroundColor;
    }

    /**
     * The grey of placeholders and unconfirmed input: the lighter font colour halfway to the
     * background.
     */
    public int getInputPlaceholderColor() {
        // Integer mean per channel with an opaque result; with the defaults #6B6B6B and #FFFFFF
        // each channel is (107 + 255) / 2 = 181, giving #B5B5B5. The alphas of both inputs are
        // ignored.
        return Color.rgb(
                (Color.red(mLighterFontColor) + Color.red(mBackgroundColor)) / 2,
                (Color.green(mLighterFontColor) + Color.green(mBackgroundColor)) / 2,
                (Color.blue(mLighterFontColor) + Color.blue(mBackgroundColor)) / 2);
    }

    public int getStartscreenButtonColor() {
        return mStartscreenButtonColor;
    }

    public int getStartscreenButtonTextColor() {
        return mStartscreenButtonTextColor;
    }

    public int getStartscreenLinkButtonColor() {
        return mStartscreenLinkButtonColor;
    }

    public int getDashboardBackgroundColor() {
        return mDashboardBackgroundColor;
    }

    public int getDashboardSliderTextColor() {
        return mDashboardSliderTextColor;
    }

// ------------------------------------------> colour changes

    /**
     * The colour with the given opacity (0 = transparent, 1 = opaque).
     */
    public int changeAlpha(int color, float alpha) {
        // The opacity is clamped to 0..1 and replaces the colour's own alpha; e.g. 0.5 gives
        // round(127.5) = 128.
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The colour with its contrast scaled by factor: each channel moved towards middle grey
     * (factor 1 keeps the colour, 0 gives grey).
     */
    public int changeColorContrast(int color, float factor) {
        return Color.argb(Color.alpha(color),
                contrastChannel(Color.red(color), factor),
                contrastChannel(Color.green(color), factor),
                contrastChannel(Color.blue(color), factor));
    }

    private static int contrastChannel(int channel, float factor) {
        // The distance from 128 is scaled, then clamped to 0..255; e.g. channel 200 with factor
        // 0.5 gives 164, with factor 2 gives 272, clamped to 255, and with factor -1 gives 56.
        int value = Math.round((channel - 128) * factor + 128);
        return Math.max(0, Math.min(255, value));
    }

    /**
     * The colour washed out by factor (1 keeps it): its saturation scaled by factor and its
     * brightness moved towards white by the rest, so greys fade as well.
     */
    public int changeColorSaturation(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // E.g. pure red with factor 0.5 gets saturation 0.5 and stays at full brightness, a light
        // red; black with factor 0.5 gets brightness 0.5, a middle grey; factor 0 gives white for
        // any colour. Alpha is kept.
        hsv[1] *= factor;
        hsv[2] = hsv[2] + (1f - hsv[2]) * (1f - factor);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
