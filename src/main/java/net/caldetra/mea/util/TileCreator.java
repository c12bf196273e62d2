/*
 * Builds the dashboard tile views from DashboardItems and makes their taps open screens through
 * ViewController. Each create method inflates a tile, mostly through createTile, which sets
 * colors, title, picture and an optional link action, and then adds the behavior of that tile
 * type. Tiles whose content changes over time go through repeat. It registers a runnable that
 * posts itself again on the main-thread handler and stores it in mRunnables. pauseAllRunnables,
 * resumeAllRunnables and killAllRunnables then work on that shared map, so every live tile follows
 * the dashboard's lifecycle.
 */
package net.caldetra.mea.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.greenDao.ConventionProfile;
import net.caldetra.mea.model.greenDao.ConventionProfileDao;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.DashboardItems;
import net.caldetra.mea.model.greenDao.Exhibitor;
import net.caldetra.mea.model.greenDao.ExhibitorDao;
import net.caldetra.mea.model.greenDao.News;
import net.caldetra.mea.model.greenDao.NewsDao;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonDao;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.fragments.ExhibitorDetailsFragment;
import net.caldetra.mea.view.fragments.PersonsDetailsFragment;
import net.caldetra.mea.view.fragments.PictureFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;
import net.caldetra.mea.view.fragments.SurveyFragment;
import net.caldetra.mea.view.fragments.TicketFragment;
import net.caldetra.mea.view.fragments.WebViewFragment;

/**
 * Builds the dashboard tiles (DashboardItems: type, title, image, link and the tile's JSON) and
 * opens their screens on a tap. Tiles that change over time (clock, news, sponsors, sliders) run
 * repeating runnables that follow the dashboard's pause, resume and kill.
 */
public class TileCreator {
    /**
     * Prefix that imageUrl puts in front of picture paths starting with "/".
     */
    private static final String IMAGE_HOST = "https://cms.example";
    /**
     * Refresh period of the schedule tile's clock in milliseconds, so the time shown can lag the
     * real time by up to 30 s.
     */
    private static final long CLOCK_INTERVAL = 30000;
    /**
     * Period in milliseconds for rotating news, rotating sponsor logos and scrolling the sliders.
     */
    private static final long ROTATION_INTERVAL = 5000;

    private final LayoutInflater mInflater;
    private final LinearLayout mTileContainer;
    private final Activity mActivity;
    private final MeaColor mColors = MeaColor.getInstance();
    private final DaoSession mDaoSession = DatabaseController.getDaoSession();
    /**
     * All repeating runnables are posted on the main looper, so their view updates run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Repeating runnables with their interval. */
    private final Map<Runnable, Long> mRunnables = new LinkedHashMap<>();
    /**
     * Set by pauseAllRunnables and cleared only by resumeAllRunnables. While it is set, repeat
     * registers new runnables without posting them.
     */
    private boolean mPaused;

    /**
     * Tiles are inflated with the container's layout params but are not attached to it, so the
     * returned views still have to be added.
     */
    public TileCreator(LayoutInflater inflater, LinearLayout tileContainer, Activity activity) {
        mInflater = inflater;
        mTileContainer = tileContainer;
        mActivity = activity;
    }

    /////////////////////////
    /* Runnables */
    /////////////////////////

    public void killAllRunnables() {
        // Removes the pending post of each registered runnable. Because the map is then cleared, a
        // later resumeAllRunnables posts nothing, and tiles built before the kill stop updating
        // for good.
        for (Runnable runnable : mRunnables.keySet()) {
            mHandler.removeCallbacks(runnable);
        }
        mRunnables.clear();
    }

    public void pauseAllRunnables() {
        // Removes only the pending posts. The map keeps every runnable so that a resume can
        // restart them.
        mPaused = true;
        for (Runnable runnable : mRunnables.keySet()) {
            mHandler.removeCallbacks(runnable);
        }
    }

    public void resumeAllRunnables() {
        // Without a pause first, resume does nothing. A second resume therefore cannot post a
        // runnable twice and double its rate.
        if (mPaused) {
            mPaused = false;
            for (Map.Entry<Runnable, Long> entry : mRunnables.entrySet()) {
                // Each runnable restarts a full interval after the resume, not after the time it
                // had left. For example, a clock paused 10 s before its tick waits another 30 s.
                mHandler.postDelayed(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Runs step now and then every intervalMs while not paused. */
    private void repeat(final Runnable step, final long intervalMs) {
        // The first step runs at once, so the tile shows content immediately instead of after the
        // first interval.
        step.run();
        Runnable repeating = new Runnable() {
            @Override
            public void run() {
                step.run();
                // Posts itself again after each step, which keeps the loop going until pause or
                // kill removes its callbacks.
                mHandler.postDelayed(this, intervalMs);
            }
        };
        // The key is the wrapper, not step, because the wrapper is what gets posted and what
        // removeCallbacks must match.
        mRunnables.put(repeating, intervalMs);
        // While paused, the runnable is only registered, and resumeAllRunnables posts it later.
        if (!mPaused) {
            mHandler.postDelayed(repeating, intervalMs);
        }
    }

    /////////////////////////
    /* Tiles */
    /////////////////////////

    /** Full-width picture with the convention's title. */
    public View createHeaderTile(DashboardItems item) {
        View tile = createTile(item, item.getLink());
        // Height is two fifths of the screen width, so 1080 px wide gives 432 px.
        tile.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppSettings.screenWidth * 2 / 5));
        return tile;
    }

    /** Full-width tile that shows the latest news of the convention one after the other. */
    public View createNotificationTile(DashboardItems item) {
        final View tile = createTile(item, item.getLink());
        // Height is a third of the screen width, so 1080 px wide gives 360 px.
        tile.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppSettings.screenWidth / 3));
        // Takes at most the five newest news items of the current convention, newest first by
        // Unix_ts.
        final List<News> news = mDaoSession.getNewsDao().queryBuilder()
                .where(NewsDao.Properties.Convention_id.eq(GlobalPreferences.getInstance().getCurrentConventionLong()))
                .orderDesc(NewsDao.Properties.Unix_ts).limit(5).list();
        final TextView text = (TextView) tile.findViewById(R.id.tileText);
        // With no news, the tile keeps its base content and no runnable is registered.
        if (news.isEmpty()) {
            return tile;
        }
        // A one-element array lets the anonymous runnable advance a counter it captured. The
        // modulo wraps it, so with 3 news items, ticks 0, 1, 2, 3 show items 0, 1, 2, 0.
        final int[] index = {0};
        repeat(new Runnable() {
            @Override
            public void run() {
                final News current = news.get(index[0]++ % news.size());
                text.setText(current.getTitle());
                // Only a news item that has a link replaces the click listener. An item without
                // one leaves the listener of the previous item, or of the tile's own link, in
                // place.
                if (Utils.hasContent(current.getLink())) {
                    tile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openLink(current.getLink(), current.getTitle());
                        }
                    });
                }
            }
        }, ROTATION_INTERVAL);
        return tile;
    }

    /** A scrolling row of the convention's exhibitors or persons (type "exhibitor" / "person"). */
    public View createSliderTile(DashboardItems item) {
        View tile = mInflater.inflate(R.layout.dashboard_slider_tile, mTileContainer, false);
        tile.setBackgroundColor(mColors.getCorporateBackgroundColor());
        TextView title = (TextView) tile.findViewById(R.id.tileTitle);
        title.setText(item.getTitle());
        title.setTextColor(mColors.getDashboardSliderTextColor());
        LinearLayout container = (LinearLayout) tile.findViewById(R.id.tileSliderContainer);
        Long conventionId = GlobalPreferences.getInstance().getCurrentConventionLong();
        // Any type other than "person" falls through to the exhibitor list.
        if ("person".equals(item.getType())) {
            List<String> memberIds = new ArrayList<>();
            // Persons belong to a convention through its ConventionProfiles. The loop collects
            // their person ids, and the query below loads those persons sorted by last name.
            for (ConventionProfile profile : mDaoSession.getConventionProfileDao().queryBuilder()
                    .where(ConventionProfileDao.Properties.Convention_id.eq(conventionId)).list()) {
                memberIds.add(profile.getPerson_id());
            }
            for (final Person person : mDaoSession.getPersonDao().queryBuilder().where(PersonDao.Properties.ID.in(memberIds))
                    .orderAsc(PersonDao.Properties.Lastname).list()) {
                // Each entry gets its own Screen, so every tap builds a fresh details fragment for
                // that person.
                container.addView(createSliderEntry(container, person.getFirstname() + " " + person.getLastname(), person.getThumbnailPath(),
                        new Screen() {
                            @Override
                            public Fragment create() {
                                return new PersonsDetailsFragment(person.getID());
                            }
                        }));
            }
        } else {
            for (final Exhibitor exhibitor : mDaoSession.getExhibitorDao().queryBuilder().where(ExhibitorDao.Properties.Convention_id.eq(conventionId))
                    .orderAsc(ExhibitorDao.Properties.Name).list()) {
                container.addView(createSliderEntry(container, exhibitor.getName(), exhibitor.getPicturelink(),
                        new Screen() {
                            @Override
                            public Fragment create() {
                                return new ExhibitorDetailsFragment(exhibitor.getId());
                            }
                        }));
            }
        }
        final HorizontalScrollView scroll = (HorizontalScrollView) tile.findViewById(R.id.tileSliderScroll);
        // Each scroll moves 110 dp, which is 330 px at a density of 3.
        final int step = (int) Utils.convertDpToPixel(110);
        repeat(new Runnable() {
            @Override
            public void run() {
                View row = scroll.getChildAt(0);
                // Scrolls only when the row is wider than the visible area. When the right edge
                // reaches the row's end, it jumps back to 0. For example, with a row of 1000, a
                // view of 400 and scrollX 600, 600 + 400 >= 1000, so it returns to the start.
                if (row.getWidth() > scroll.getWidth()) {
                    boolean atEnd = scroll.getScrollX() + scroll.getWidth() >= row.getWidth();
                    scroll.smoothScrollTo(atEnd ? 0 : scroll.getScrollX() + step, 0);
                }
            }
        }, ROTATION_INTERVAL);
        return tile;
    }

    /** A picture with a title that opens its link (custom and custom_2x1). */
    public View createCustomTile(DashboardItems item) {
        View tile = createTile(item, item.getLink());
        if ("custom_2x1".equals(item.getType())) {
            // Height is half the screen width divided by 1.231, so 1080 px gives 540 / 1.231,
            // which is 438 px after int truncation.
            tile.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (AppSettings.screenWidth / 2 / 1.231)));
        }
        return tile;
    }

    /** The gallery picture; a tap shows it full screen. */
    public View createGalleryTile(final DashboardItems item) {
        // No link is passed, so the only click action is the full-screen picture below, and only
        // when the item has an image.
        View tile = createTile(item, null);
        if (Utils.hasContent(item.getImage())) {
            tile.setOnClickListener(openOnClick(new Screen() {
                @Override
                public Fragment create() {
                    return new PictureFragment(imageUrl(item.getImage()), item.getTitle());
                }
            }));
        }
        return tile;
    }

    /** Shows the sponsors' logos (JSON "images") one after the other; a tap opens the link. */
    public View createSponsorTile(DashboardItems item) {
        View tile = createTile(item, item.getLink());
        final ImageView image = (ImageView) tile.findViewById(R.id.tileImage);
        final List<String> logos = new ArrayList<>();
        try {
            // A JSON without "images" gives null from optJSONArray and leaves the list empty.
            // Malformed JSON lands in the catch, keeping any logos read before it.
            JSONArray images = new JSONObject(item.getJson()).optJSONArray("images");
            for (int i = 0; images != null && i < images.length(); i++) {
                logos.add(imageUrl(images.getString(i)));
            }
        } catch (JSONException e) {
            Log.w("TileCreator", "sponsor tile without images");
        }
        // Only two or more logos rotate. A single logo is loaded once, and with none the tile
        // keeps whatever createTile loaded.
        if (logos.size() > 1) {
            final int[] index = {0};
            repeat(new Runnable() {
                @Override
                public void run() {
                    // Uses the same wrap-around counter as the news tile, loading the next logo
                    // into the same ImageView each interval.
                    Glide.with(mActivity).load(logos.get(index[0]++ % logos.size())).into(image);
                }
            }, ROTATION_INTERVAL);
        } else if (logos.size() == 1) {
            Glide.with(mActivity).load(logos.get(0)).into(image);
        }
        return tile;
    }

    /** Opens the agenda; shows the current time of the convention. */
    public View createScheduleTile(DashboardItems item) {
        View tile = createTile(item, null);
        // The tile gets no link, so its only tap action is opening the schedule.
        tile.setOnClickListener(openOnClick(new Screen() {
            @Override
            public Fragment create() {
                return new ScheduleFragment();
            }
        }));
        final TextView text = (TextView) tile.findViewById(R.id.tileText);
        repeat(new Runnable() {
            @Override
            public void run() {
                // The time format preference is read on every tick, so a change shows at the next
                // update without rebuilding the tile.
                boolean format24 = "24".equals(GlobalPreferences.getInstance().getTimeFormat());
                text.setText((format24 ? Format.TIME_FORMAT_GER : Format.TIME_FORMAT_ENG).format(new Date()));
            }
        }, CLOCK_INTERVAL);
        return tile;
    }

    /** Opens the voting whose id is the tile's link. */
    public View createVotingTile(final DashboardItems item) {
        View tile = createTile(item, null);
        // Only an all-digit link becomes a voting id. Any other link leaves the tile without a
        // click action.
        if (Utils.hasContent(item.getLink()) && item.getLink().matches("\\d+")) {
            tile.setOnClickListener(openOnClick(new Screen() {
                @Override
                public Fragment create() {
                    return new SurveyFragment(Long.parseLong(item.getLink()), "");
                }
            }));
        }
        return tile;
    }

    /** Opens the tile's web page inside the app. */
    public View createHtmlTile(DashboardItems item) {
        // Needs nothing beyond the base tile: its link opens through openLink, either as a deep
        // link or in the web view.
        return createTile(item, item.getLink());
    }

    /** Opens the ticket with its QR code. */
    public View createQRCodeTile(DashboardItems item) {
        View tile = createTile(item, null);
        // Like the schedule tile, the tap ignores the item's link and always opens a new
        // TicketFragment.
        tile.setOnClickListener(openOnClick(new Screen() {
            @Override
            public Fragment create() {
                return new TicketFragment();
            }
        }));
        return tile;
    }

    /////////////////////////
    /* Helpers */
    /////////////////////////

    private View createTile(DashboardItems item, final String link) {
        // Shared base of most tiles: inflate the layout, apply the corporate colors to the
        // background and both texts, load the picture, and attach the link action.
        View tile = mInflater.inflate(R.layout.dashboard_tile, mTileContainer, false);
        tile.setBackgroundColor(mColors.getCorporateBackgroundColor());
        TextView title = (TextView) tile.findViewById(R.id.tileTitle);
        title.setText(item.getTitle());
        title.setTextColor(mColors.getCorporateContrastColor());
        ((TextView) tile.findViewById(R.id.tileText)).setTextColor(mColors.getCorporateContrastColor());
        // Blank or "null" image values skip Glide, so the layout's default picture stays.
        if (Utils.hasContent(item.getImage())) {
            Glide.with(mActivity).load(imageUrl(item.getImage())).into((ImageView) tile.findViewById(R.id.tileImage));
        }
        // Captured for the listener, which passes it to openLink as the name of the web view.
        final String name = item.getTitle();
        // A null, blank or "null" link leaves the tile without a listener. Callers pass null when
        // they set their own tap action.
        if (Utils.hasContent(link)) {
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink(link, name);
                }
            });
        }
        return tile;
    }

    /** Makes the screen a tap opens, anew for each tap. */
    private interface Screen {
        Fragment create();
    }

    /**
     * Slider entries inflate into the row passed as parent and use the slider text color. Unlike
     * tiles, every entry gets a click action.
     */
    private View createSliderEntry(ViewGroup parent, String name, String image, Screen screen) {
        View entry = mInflater.inflate(R.layout.dashboard_slider_item, parent, false);
        TextView title = (TextView) entry.findViewById(R.id.tileTitle);
        title.setText(name);
        title.setTextColor(mColors.getDashboardSliderTextColor());
        if (Utils.hasContent(image)) {
            Glide.with(mActivity).load(imageUrl(image)).into((ImageView) entry.findViewById(R.id.tileImage));
        }
        entry.setOnClickListener(openOnClick(screen));
        return entry;
    }

    /**
     * Builds the fragment only at tap time through screen.create, then hands it to
     * ViewController.changeFragment with both flags set to true.
     */
    private static View.OnClickListener openOnClick(final Screen screen) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewController.getInstance().changeFragment(screen.create(), true, true);
            }
        };
    }

    /** App deep links open their screen, web addresses the in-app web view. */
    private static void openLink(String link, String name) {
        // Links starting with the app's deep-link scheme followed by "://" go to
        // deepLinkNavigation. Everything else, including relative or non-web text, opens in a
        // WebViewFragment.
        if (link.startsWith(ViewController.DEEP_LINK_SCHEME + "://")) {
            ViewController.getInstance().deepLinkNavigation(link);
        } else {
            WebViewFragment webView = new WebViewFragment(link, true);
            webView.setName(name);
            ViewController.getInstance().changeFragment(webView, true, true);
        }
    }

    /** Pictures of the CMS come as paths on its host. */
    private static String imageUrl(String path) {
        // A path such as "/img/a.png" gets IMAGE_HOST in front of it. A value not starting with
        // "/" passes through unchanged.
        return path.startsWith("/") ? IMAGE_HOST + path : path;
    }
}
