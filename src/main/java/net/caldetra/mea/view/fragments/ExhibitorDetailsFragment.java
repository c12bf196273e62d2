/*
 * Builds a read-only details screen for one exhibitor record loaded by id from the greenDAO
 * session, plus a favourite toggle and links to related screens. onCreateView inflates the layout
 * and keeps the root view and inflater in fields. onActivityCreated can replace the exhibitor from
 * the id saved in onSaveInstanceState, and onStart then fills every section from mExhibitor. Each
 * insert method either fills its section or hides the section's label, container and dividers when
 * there is no data. The fields read by these methods (mExhibitor, mExhibitorLayout,
 * mLayoutInflater, mCurrentProfile) must be set before onStart runs them, so the lifecycle order
 * matters.
 */
package net.caldetra.mea.view.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.model.dataStructures.EventData;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockHaveUserGroup;
import net.caldetra.mea.model.greenDao.ConventionProfile;
import net.caldetra.mea.model.greenDao.ConventionProfileDao;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.Document;
import net.caldetra.mea.model.greenDao.DocumentDao;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventDao;
import net.caldetra.mea.model.greenDao.Exhibitor;
import net.caldetra.mea.model.greenDao.ExhibitorHaveDocument;
import net.caldetra.mea.model.greenDao.ExhibitorHaveDocumentDao;
import net.caldetra.mea.model.greenDao.ExhibitorHaveEvent;
import net.caldetra.mea.model.greenDao.ExhibitorHaveEventDao;
import net.caldetra.mea.model.greenDao.ExhibitorHaveGoodsGroups;
import net.caldetra.mea.model.greenDao.ExhibitorHaveGoodsGroupsDao;
import net.caldetra.mea.model.greenDao.GoodsGroups;
import net.caldetra.mea.model.greenDao.GoodsGroupsDao;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.LetterTileProvider;
import net.caldetra.mea.util.LinkToWebView;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.UserDataHelper;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.comparators.EventStartTimeComparator;
import net.caldetra.mea.view.customViews.MeaIconImageView;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.MeaLinearLayout;
import net.caldetra.mea.view.customViews.MeaMenuIconTextView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.customViews.RoundedImageViewGlide;

import org.greenrobot.greendao.query.Join;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Relies on inherited members that are not declared here, such as mDaoSession, mColors,
 * mGlobalPreferences, mViewController and mActivity. Each section's content is rebuilt on every
 * onStart from the current database state.
 */
public class ExhibitorDetailsFragment extends MeaFragment {

    private final static String TAG = "ExhibitorDetailsFragment";
    /**
     * Static, so every instance of this fragment shares one name; getName and setName read and
     * write this single value.
     */
    private static String mName;
    /**
     * Stays null when the no-argument constructor is used and no saved id is restored, or when no
     * row matches the id; onStart then shows the error handling instead of content.
     */
    private Exhibitor mExhibitor;
    /**
     * Used only in insertEvents, to test whether the logged-in profile belongs to a block's user
     * group.
     */
    private final MeaUserManager mCurrentUserPreferences = MeaUserManager.getInstance();
    private View mExhibitorLayout;
    /**
     * Static and assigned in onCreateView; insertGoodsGroups, insertDocuments and insertContact
     * inflate their rows with it later, during onStart.
     */
    private static LayoutInflater mLayoutInflater;
    private ScrollView mExhibitorDetailScrollView;
    /**
     * Delay in milliseconds passed to Handler.postDelayed before the favourite popup is dismissed.
     */
    private static final int MAX_LIKE_POPUP_TIME = 1000;

    /**
     * Null unless the session is logged in when onStart runs; insertEvents treats null as
     * belonging to no user group, so group-restricted blocks stay hidden.
     */
    Profile mCurrentProfile = null;

    /**
     * Leaves mExhibitor null, so a content screen appears only if onActivityCreated restores an id
     * from saved state.
     */
    public ExhibitorDetailsFragment() {
    }

    /**
     * Loads the exhibitor eagerly at construction, so the row must already exist in the database
     * when the fragment is created.
     */
    public ExhibitorDetailsFragment(long exhibitorID) {
        mExhibitor = mDaoSession.getExhibitorDao().load(exhibitorID);
    }

    /**
     * Only inflates and stores views; all content is filled in onStart, after onActivityCreated
     * has had a chance to restore mExhibitor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mExhibitorLayout = inflater.inflate(R.layout.exhibitor_details, container, false);
        mExhibitorLayout.setBackgroundColor(mColors.getBackgroundColor());
        mExhibitorDetailScrollView = (ScrollView) mExhibitorLayout.findViewById(R.id.exhibitorDetailScrollView);
        // Stored because the row-building methods run later, in onStart, where this inflater is no
        // longer a parameter.
        mLayoutInflater = inflater;
        enableSaveScrollViewPosition(mExhibitorDetailScrollView);

        return mExhibitorLayout;
    }

    /**
     * Fills the screen every time the fragment starts, which is why the list sections clear their
     * containers before adding rows. super.onStart is called only after the content is built.
     */
    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        if (mExhibitor != null) {
            // The tracked path joins a prefix and the exhibitor id, so id 42 is reported as
            // "exhibitor-detail/42", together with the exhibitor's name.
            mPiwikTracker.trackScreenView("exhibitor-detail/" + mExhibitor.getId(), mExhibitor.getName(),mActivity.getApplicationContext());
            // Must be set before insertEvents below, because block visibility there depends on
            // this profile.
            if(mSessionController.isLoggedIn()) {
                mCurrentProfile = mSessionController.getLoginData().getProfile();
            }

            enableBackButton();
            setTitle(L.get("features//exhibitors//label//lbl_exhibitor"));

            // getView returns the same root view that onCreateView stored in mExhibitorLayout.
            MeaRegularTextView name = (MeaRegularTextView) getView().findViewById(R.id.exhibitorName);
            name.setText(mExhibitor.getName());
            name.setTypeface(Typeface.DEFAULT_BOLD);

            insertImage();
            displayFavButton();
            insertDesciption();
            insertGoods();
            insertGoodsGroups();
            insertDeeplink();
            insertPersons();
            insertDocuments();
            insertEvents();
            insertContact();
        } else {
            errorHandling();
        }

        super.onStart();
    }

    /**
     * Tints the favourite button, shows or hides it according to the global favourites setting,
     * and wires a click that toggles the favourite state through UserDataHelper.
     */
    private void displayFavButton() {
        final View favButton = mExhibitorLayout.findViewById(R.id.favButton);
        final MeaIconImageView favIcon = (MeaIconImageView) mExhibitorLayout.findViewById(R.id.favButtonIcon);
        final TextView favText = (TextView) mExhibitorLayout.findViewById(R.id.favText);
        favText.setTextColor(mColors.getCorporateLinkColor());
        // SRC_ATOP draws the colour only over the drawable's non-transparent pixels, so the shape
        // keeps its outline and takes the link colour.
        favButton.getBackground().setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
        favButton.findViewById(R.id.favButtonLayout).getBackground().setColorFilter(mColors.getBackgroundColor(),PorterDuff.Mode.SRC_ATOP);
        boolean favVisibility = mGlobalPreferences.getExhibitorsListFavEnabled();
        if (favVisibility) {
            // The literal text "null" marks a missing picture, the same test insertImage uses to
            // hide the image. The extra margins are therefore applied only when an image is shown
            // above the button.
            if(!mExhibitor.getPicturelink().equals("null")){
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) favButton.getLayoutParams();
                // Margins are given in pixels: 10 above and 35 below, none at the sides.
                lp.setMargins(0, 10, 0, 35);
                favButton.setLayoutParams(lp);
            }

            favButton.setVisibility(View.VISIBLE);
            // Sets the initial icon and label from the stored state, so the button matches the
            // data when the screen opens.
            if (UserDataHelper.isExhibitorFav(mExhibitor)) {
                favIcon.setBackgroundResource(R.drawable.fav_fill);
                favText.setText(L.get("features//persons//persondetail//button//btn_rmv_fav"));

            } else {
                favIcon.setBackgroundResource(R.drawable.fav_line);
                favText.setText(L.get("features//persons//persondetail//button//btn_add_fav"));
            }

            favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The state is read again on each click rather than captured once, so repeated
                    // taps alternate between adding and removing.
                    if (UserDataHelper.isExhibitorFav(mExhibitor)) {
                        UserDataHelper.removeExhibitorFromFav(mExhibitor);
                        favIcon.setBackground(mActivity.getResources().getDrawable(R.drawable.fav_line));
                        favText.setText(L.get("features//persons//persondetail//button//btn_add_fav"));
                    } else {
                        UserDataHelper.addExhibitorToFav(mExhibitor);
                        favIcon.setBackground(mActivity.getResources().getDrawable(R.drawable.fav_fill));
                        favText.setText(L.get("features//persons//persondetail//button//btn_rmv_fav"));
                        // The confirmation popup appears only when adding a favourite, not when
                        // removing one.
                        showPopup();
                    }
                }
            });
        } else {
            favButton.setVisibility(View.GONE);
        }

    }

    /**
     * Shows a brief, untitled confirmation dialog that dismisses itself after MAX_LIKE_POPUP_TIME.
     */
    private void showPopup() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View popupLayout = mActivity.getLayoutInflater().inflate(R.layout.person_popup_fav, null);
        MeaLightTextView likeTv = (MeaLightTextView) popupLayout.findViewById(R.id.favTvPopup);
        likeTv.setText(L.get("features//persons//persondetail//label//lbl_favorite"));
        likeTv.setTextColor(Color.WHITE);
        ImageView image = (ImageView) popupLayout.findViewById(R.id.favIconPopup);
        // Opaque white, which matches the white label.
        image.setColorFilter(Color.WHITE);
        dialog.setContentView(popupLayout);
        Window windowOfDialog = dialog.getWindow();
        // A transparent window background leaves only the inflated popup layout visible, without
        // the default dialog frame.
        windowOfDialog.setBackgroundDrawableResource(R.color.transparent);
        WindowManager.LayoutParams lpWindow = windowOfDialog.getAttributes();
        lpWindow.dimAmount = 0;// 1f => 100% darken parent
        dialog.show();
        // A Handler created with no arguments posts to the calling thread's looper; this runs from
        // a click on the main thread, so the dismiss happens there after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, MAX_LIKE_POPUP_TIME);
    }


    /**
     * Sizes the image view to a 16:9 box as wide as the screen. For example, a width of 1080 gives
     * 9*1080/16 = 607.5, which the int cast truncates to a height of 607.
     */
    private void insertImage() {
        ImageView exhibitorImage = (ImageView) mExhibitorLayout.findViewById(R.id.exhibitorImageView);
        float width = AppSettings.screenWidth;
        float heigth = 9*width/16;
        exhibitorImage.getLayoutParams().width = (int) width;
        exhibitorImage.getLayoutParams().height = (int) heigth;

        // The text "null" means there is no picture, so the view is removed from layout instead of
        // showing an empty 16:9 area.
        if(!mExhibitor.getPicturelink().equals("null")) {
            // The placeholder shows while Glide loads the link, and dontAnimate makes the loaded
            // image replace it without a transition.
            Glide.with(this).load(mExhibitor.getPicturelink()).placeholder(R.drawable.imageplaceholder).dontAnimate().into(exhibitorImage);
        } else {
            exhibitorImage.setVisibility(View.GONE);
        }
    }

    /**
     * Only an empty description counts as absent here; in that case the label, the text and both
     * dividers are hidden.
     */
    private void insertDesciption () {
        MeaLightTextView descrptionLabel = (MeaLightTextView) mExhibitorLayout.findViewById(R.id.exhibitorDescriptionLabel);
        MeaRegularTextView description = (MeaRegularTextView) mExhibitorLayout.findViewById(R.id.exhibitorDescription);
        if (!mExhibitor.getDescription().isEmpty()) {
            descrptionLabel.setText(L.get("features//exhibitors//label//lbl_description"));
            description.setLinkTextColor(mColors.getCorporateLinkColor());
            // The processed description is shown with link colouring, and taps on links go to a
            // LinkToWebView movement method. That method is given the fragment manager and strings
            // naming the exhibitor id and the current convention.
            description.setText(Utils.prepareContent(mExhibitor.getDescription(), mExhibitor.getId()));
            description.setMovementMethod(new LinkToWebView(getFragmentManager(), "Exhibitor: " + mExhibitor.getId(), "ConventionId " + mGlobalPreferences.getCurrentConventionString()));
            description.setBackgroundColor(mColors.getLighterBackgroundColor());
        } else {
            descrptionLabel.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            mExhibitorLayout.findViewById(R.id.exhibitorDescriptionTopDivider).setVisibility(View.GONE);
            mExhibitorLayout.findViewById(R.id.exhibitorDescriptionBottomDivider).setVisibility(View.GONE);
        }
    }

    /**
     * Goods count as absent when the text is either empty or the literal "null"; in both cases the
     * whole section, including its dividers, is hidden.
     */
    private void insertGoods () {
        MeaLightTextView goodsLabel = (MeaLightTextView) mExhibitorLayout.findViewById(R.id.exhibitorGoodsLabel);
        MeaRegularTextView goods = (MeaRegularTextView) mExhibitorLayout.findViewById(R.id.exhibitorGoods);
        if (!mExhibitor.getGoods().isEmpty() && !mExhibitor.getGoods().equals("null")) {
            goodsLabel.setText(L.get("features//exhibitors//label//lbl_goods"));
            goods.setLinkTextColor(mColors.getCorporateLinkColor());
            goods.setText(Utils.prepareContent(mExhibitor.getGoods(), mExhibitor.getId()));
            goods.setTextColor(mColors.getFontColor());
            goods.setBackgroundColor(mColors.getLighterBackgroundColor());
        } else {
            goodsLabel.setVisibility(View.GONE);
            goods.setVisibility(View.GONE);
            mExhibitorLayout.findViewById(R.id.exhibitorGoodsTopDivider).setVisibility(View.GONE);
            mExhibitorLayout.findViewById(R.id.exhibitorGoodsBottomDivider).setVisibility(View.GONE);
        }
    }

    /**
     * Lists the goods groups linked to this exhibitor. Each row opens the exhibitor list built for
     * that group's id.
     */
    private void insertGoodsGroups () {
        MeaLightTextView goodsGroupsLabel = (MeaLightTextView) mExhibitorLayout.findViewById(R.id.exhibitorGoodsGroupLabel);
        QueryBuilder<GoodsGroups> ggQueryBuilder = mDaoSession.getGoodsGroupsDao().queryBuilder();
        // Joins GoodsGroups.Id to the link table's GoodsGroups_id column and keeps only the link
        // rows whose Exhibitor_id equals this exhibitor's id.
        Join join = ggQueryBuilder.join(GoodsGroupsDao.Properties.Id, ExhibitorHaveGoodsGroups.class, ExhibitorHaveGoodsGroupsDao.Properties.GoodsGroups_id);
        join.where(ExhibitorHaveGoodsGroupsDao.Properties.Exhibitor_id.eq(mExhibitor.getId()));

        // Ordering by lower(name) in SQL makes the sort case-insensitive; for example, "apple"
        // sorts before "Bananas", which a plain sort would reverse.
        List<GoodsGroups> ggList = ggQueryBuilder.orderRaw("lower(" + GoodsGroupsDao.Properties.Name.columnName + ")").build().list();
         if (!ggList.isEmpty()) {
             goodsGroupsLabel.setText(L.get("features//exhibitors//label//lbl_goods_groups"));
             final LinearLayout goodContainer = (LinearLayout) mExhibitorLayout.findViewById(R.id.exhibitorGoodsGroupContainer);
             // Clearing first keeps a repeated onStart from appending a second copy of every row.
             goodContainer.removeAllViews();
             goodContainer.setBackgroundColor(mColors.getLighterBackgroundColor());

             for (final GoodsGroups gg : ggList) {
                 // Passing the root as parent but attachToRoot false gives the row layout
                 // parameters without attaching it; the row is added to goodContainer below.
                 final RelativeLayout goodsItem = (RelativeLayout)mLayoutInflater.inflate(R.layout.item_exhibitor_goods_group, (ViewGroup)mExhibitorLayout, false);
                 MeaRegularTextView nameTV = (MeaRegularTextView) goodsItem.findViewById(R.id.goodsGroupName);
                 ImageView arrow = (ImageView) goodsItem.findViewById(R.id.goodsArrowText);
                 arrow.getBackground().setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
                 nameTV.setText(gg.getName());
                 nameTV.setTextColor(mColors.getFontColor());
                 goodsItem.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         mViewController.changeFragment(new ExhibitorsFragment(gg.getId(),false, -1), true, false, false);
                     }
                 });

                 goodContainer.addView(goodsItem);
             }
             // Hides the separator of the last row so the list doesn't end with a divider. The
             // index ggList.size() - 1 is the last child because the container was cleared and
             // holds exactly one row per group.
             if (goodContainer.getChildCount() >= 1) {
                 goodContainer.getChildAt(ggList.size() - 1).findViewById(R.id.goodsDivider).setVisibility(View.GONE);
             }
         } else {
             goodsGroupsLabel.setVisibility(View.GONE);
             mExhibitorLayout.findViewById(R.id.exhibitorGoodsGroupTopDivider).setVisibility(View.GONE);
             mExhibitorLayout.findViewById(R.id.exhibitorGoodsGroupBottomDivider).setVisibility(View.GONE);
         }
    }

    /**
     * Shows the deeplink section whenever a label exists. The arrow and the click handler are
     * added only when a deeplink target is present as well.
     */
    private void insertDeeplink () {
        MeaLightTextView deeplinkLabel = (MeaLightTextView) mExhibitorLayout.findViewById(R.id.exhibitorDeeplinkLabel);
        MeaRegularTextView deeplink = (MeaRegularTextView) mExhibitorLayout.findViewById(R.id.exhibitorDeeplink);
        RelativeLayout deeplinkLayout = (RelativeLayout) mExhibitorLayout.findViewById(R.id.exhibitorDeeplinkLayout);
        // As in the other sections, an empty value and the literal text "null" are both treated as
        // missing.
        if (!mExhibitor.getDeeplink_label().isEmpty() && !mExhibitor.getDeeplink_label().equals("null")) {
            deeplinkLabel.setText(L.get("features//exhibitors//label//lbl_deeplink"));
            deeplink.setText(mExhibitor.getDeeplink_label());
            deeplink.setTextColor(mColors.getFontColor());
            deeplinkLayout.setBackgroundColor(mColors.getLighterBackgroundColor());

            if(!mExhibitor.getDeeplink().isEmpty() && !mExhibitor.getDeeplink().equals("null")) {
                deeplinkLayout.findViewById(R.id.exhibitorPlaceArrowText).setVisibility(View.VISIBLE);
                deeplinkLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String[] params = mExhibitor.getDeeplink().split("://");
                        mViewController.deepLinkNavigation(params[1]);
                    }
                });
            }
        } else {
            deeplinkLayout.setVisibility(View.GONE);
            deeplinkLabel.setVisibility(View.GONE);
            deeplink.setVisibility(View.GONE);
            mExhibitorLayout.findViewById(R.id.exhibitorDeeplinkTopDivider).setVisibility(View.GONE);
            mExhibitorLayout.findViewById(R.id.exhibitorDeeplinkBottomDivider).setVisibility(View.GONE);
        }
    }

    /**
     * Lists the convention profiles whose Exhibitor_id is this exhibitor's. Each row shows the
     * person's name and thumbnail and opens that person's details screen.
     */
    private void insertPersons () {
        MeaLightTextView personsLabel = (MeaLightTextView) mExhibitorLayout.findViewById(R.id.exhibitorPersonsLabel);
        final LinearLayout personsContainer = (LinearLayout) mExhibitorLayout.findViewById(R.id.exhibitorPersonsContainer);
        final List<ConventionProfile> personList = mDaoSession.getConventionProfileDao().queryBuilder().where(ConventionProfileDao.Properties.Exhibitor_id.eq(mExhibitor.getId())).list();
        // Cleared before the empty check so a repeated onStart never stacks old rows, even when
        // the list is now empty.
        personsContainer.removeAllViews();
        if (!personList.isEmpty()) {
            personsLabel.setTextColor(mColors.getLighterFontColor());
            personsLabel.setText(L.get("features//exhibitors//label//lbl_persons"));
            for (int i = 0; i < personList.size(); i++) {
                final RelativeLayout speakerItemLayout = (RelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.item_speaker_details, personsContainer, false);
                speakerItemLayout.setBackgroundColor(mColors.getLighterBackgroundColor());
                // Every row draws a bottom border but only the first row draws an upper one, so
                // the list is framed at top and bottom with a single line between rows.
                if (i == 0) {
                    View upperBorder = speakerItemLayout.findViewById(R.id.upperBorder);
                    upperBorder.setBackgroundColor(mColors.getSeparatorColor());
                    upperBorder.setVisibility(View.VISIBLE);
                }
                speakerItemLayout.findViewById(R.id.bottomBorder).setBackgroundColor(mColors.getSeparatorColor());
                MeaRegularTextView speakerName= (MeaRegularTextView) speakerItemLayout.findViewById(R.id.speakerName);
                // The displayed name is first name, a space, then last name, read from the Person
                // behind each ConventionProfile.
                speakerName.setText(personList.get(i).getPerson().getFirstname() + " " + personList.get(i).getPerson().getLastname());
                speakerName.setTextColor(mColors.getCorporateLinkColor());

                RoundedImageViewGlide speakerImage = (RoundedImageViewGlide) speakerItemLayout.findViewById(R.id.speakerImage);
                LetterTileProvider tileProvider = new LetterTileProvider(mActivity);
                // A bitmap built from the person's first and last name serves as the placeholder
                // while Glide loads the thumbnail.
                Bitmap letterTile = tileProvider.getLetterTile(personList.get(i).getPerson().getFirstname(), personList.get(i).getPerson().getLastname());
                speakerImage.setBorderColor(mColors.getCorporateBackgroundColor());
                Glide.with(this).load(personList.get(i).getPerson().getThumbnailPath()).placeholder(new BitmapDrawable(mActivity.getResources(), letterTile)).dontAnimate().into(speakerImage);
                ImageView arrowIcon = (ImageView) speakerItemLayout.findViewById(R.id.arrowIcon);
                arrowIcon.setColorFilter(mColors.getCorporateLinkColor());

                // Copied into a final local so the click listener can capture the person for this
                // iteration.
                final Person finalSpeaker = personList.get(i).getPerson();

                speakerItemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mViewController.changeFragment(new PersonsDetailsFragment(finalSpeaker.getID()), true, true, false);
                    }
                });
                personsContainer.addView(speakerItemLayout);
            }
        } else {
            personsLabel.setVisibility(View.GONE);
            personsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the documents linked to this exhibitor in the current convention, sorted
     * case-insensitively by name. Rows reuse the goods-group row layout, and each opens a
     * CachedPdfFragment for the document's id.
     */
    private void insertDocuments () {
        MeaLightTextView documentsLabel = (MeaLightTextView) mExhibitorLayout.findViewById(R.id.exhibitorDocumentsLabel);
        final LinearLayout docContainer = (LinearLayout) mExhibitorLayout.findViewById(R.id.exhibitorDocumentsContainer);
        QueryBuilder<Document> docQueryBuilder = mDaoSession.getDocumentDao().queryBuilder();
        Join join = docQueryBuilder.join(DocumentDao.Properties.Id, ExhibitorHaveDocument.class, ExhibitorHaveDocumentDao.Properties.Document_id);
        // Both conditions apply to the link table, so a document linked to this exhibitor only
        // under another convention is left out.
        join.where(ExhibitorHaveDocumentDao.Properties.Exhibitor_id.eq(mExhibitor.getId()), ExhibitorHaveDocumentDao.Properties.Convention_id.eq(mGlobalPreferences.getCurrentConventionString()));
        List<Document> docList = docQueryBuilder.orderRaw("lower(" + DocumentDao.Properties.Document_name.columnName + ")").build().list();
        if (!docList.isEmpty()){
            documentsLabel.setText(L.get("features//exhibitors//label//lbl_documents"));
            docContainer.removeAllViews();
            docContainer.setBackgroundColor(mColors.getLighterBackgroundColor());
            for (final Document document : docList) {
                final RelativeLayout goodsItem = (RelativeLayout)mLayoutInflater.inflate(R.layout.item_exhibitor_goods_group, (ViewGroup)mExhibitorLayout, false);
                MeaRegularTextView nameTV = (MeaRegularTextView) goodsItem.findViewById(R.id.goodsGroupName);
                ImageView arrow = (ImageView) goodsItem.findViewById(R.id.goodsArrowText);
                arrow.getBackground().setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
                nameTV.setText(document.getDocument_name());
                nameTV.setTextColor(mColors.getFontColor());
                goodsItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mViewController.changeFragment(new CachedPdfFragment(document.getId()), true, false, false);
                    }
                });

                docContainer.addView(goodsItem);
            }
            // Hides the divider under the last row; the container was just cleared, so the last
            // child matches the last document.
            if (docContainer.getChildCount() >= 1) {
                docContainer.getChildAt(docList.size() - 1).findViewById(R.id.goodsDivider).setVisibility(View.GONE);
            }
        } else {
            documentsLabel.setVisibility(View.GONE);
            docContainer.setVisibility(View.GONE);
            mExhibitorLayout.findViewById(R.id.exhibitorDocumentsTopDivider).setVisibility(View.GONE);
            mExhibitorLayout.findViewById(R.id.exhibitorDocumentsBottomDivider).setVisibility(View.GONE);
        }
    }

    /**
     * Collects every block of every event linked to this exhibitor in the current convention and
     * keeps the blocks the user may see. These are sorted by start time and shown as one row per
     * block.
     */
    private void insertEvents () {
        MeaLightTextView eventsLabel = (MeaLightTextView) mExhibitorLayout.findViewById(R.id.exhibitorEventsLabel);
        final LinearLayout eventContainer = (LinearLayout) mExhibitorLayout.findViewById(R.id.exhibitorEventsContainer);
        QueryBuilder<Event> eventQueryBuilder = mDaoSession.getEventDao().queryBuilder();
        Join join = eventQueryBuilder.join(EventDao.Properties.Id, ExhibitorHaveEvent.class, ExhibitorHaveEventDao.Properties.Event_id);
        join.where(ExhibitorHaveEventDao.Properties.Exhibitor_id.eq(mExhibitor.getId()), ExhibitorHaveEventDao.Properties.Convention_id.eq(mGlobalPreferences.getCurrentConventionString()));
        List<Event> eventList = eventQueryBuilder.build().list();

        if (!eventList.isEmpty()) {
            eventsLabel.setText(L.get("features//exhibitors//label//lbl_events"));
            List<EventData> eventsOfExhibitorList = new ArrayList<>();
            eventContainer.setBackgroundColor(mColors.getLighterBackgroundColor());
            for(Event currentEvent : eventList) {
                // refresh reloads the event's fields from the database, and resetBlockList drops
                // the cached to-many list. getBlockList then queries the current blocks instead of
                // returning a list cached earlier in the session.
                currentEvent.refresh();
                currentEvent.resetBlockList();
                for (Block currentEventBlock: currentEvent.getBlockList()) {
                    Boolean userisInGroup = false, blockHasGroup = false;
                    Day currentEventDay;
                    currentEventDay = currentEventBlock.getDay();
                    currentEventBlock.refresh();
                    currentEventDay.refresh();
                    // Loads the entire block-to-user-group table for each block and filters it in
                    // memory, recording whether the block has any group and whether the current
                    // profile is in one of them.
                    for (BlockHaveUserGroup blockHaveUserGroup : mDaoSession.getBlockHaveUserGroupDao().loadAll()) {
                        if (blockHaveUserGroup.getBlock_id() == currentEventBlock.getId()){
                            blockHasGroup = true;
                            if (mCurrentProfile != null && mCurrentUserPreferences.isInGroup(mCurrentProfile, blockHaveUserGroup.getUserGroup_id())) {
                                userisInGroup = true;
                            }
                        }
                    }
                    // Because && binds tighter than ||, this reads as "no group, or user in a
                    // group". For example, a block limited to groups 3 and 7 is kept for a user in
                    // group 7 and dropped when logged out.
                    if (!blockHasGroup || userisInGroup && blockHasGroup) {
                        // One EventData is created per visible block, so an event with two visible
                        // blocks appears as two rows.
                        eventsOfExhibitorList.add(new EventData(currentEventDay, currentEventBlock, currentEvent, false){
                            @Override
                            public String initSearchTerm() {
                                return null;
                            }
                        });
                    }
                }
            }

            // Sorting happens after all blocks are collected, so rows from different events
            // interleave by start time rather than staying grouped by event.
            Collections.sort(eventsOfExhibitorList, new EventStartTimeComparator());
            eventContainer.removeAllViews();
            for (int IndexForEvents = 0; IndexForEvents < eventsOfExhibitorList.size(); IndexForEvents++) {

                EventData currentEventData = eventsOfExhibitorList.get(IndexForEvents);
                final Event event = currentEventData.mEvent;
                final Block block = currentEventData.mBlock;
                final Day day = currentEventData.mDay;

                View item = mActivity.getLayoutInflater().inflate(R.layout.item_event_subsession, eventContainer, false);

                MeaRegularTextView startTime = (MeaRegularTextView) item.findViewById(R.id.startTime);
                View timeDivider = item.findViewById(R.id.timeDivider);
                MeaRegularTextView endTime = (MeaRegularTextView) item.findViewById(R.id.endTime);
                MeaRegularTextView title = (MeaRegularTextView) item.findViewById(R.id.eventTitle);
                MeaRegularTextView speakers = (MeaRegularTextView) item.findViewById(R.id.eventSpeaker);
                LinearLayout roomLayout = (LinearLayout) item.findViewById(R.id.roomLayout);
                MeaMenuIconTextView roomIcon = (MeaMenuIconTextView) item.findViewById(R.id.roomIcon);
                MeaRegularTextView room = (MeaRegularTextView) item.findViewById(R.id.eventRoom);
                MeaLinearLayout eventListEntry = (MeaLinearLayout) item.findViewById(R.id.eventListEntryLayout);

                // A block with no end shows only its start time, on a second line under the
                // from-label text; that text is passed through Utils.replaceInFormat with an empty
                // argument and trimmed.
                if (!Utils.hasContent(currentEventData.mBlock.getEnd())) {
                    timeDivider.setVisibility(View.GONE);
                    endTime.setVisibility(View.GONE);

                    startTime.setText(Utils.replaceInFormat(L.get("features//events//label//lbl_time_from"), "").trim() + "\n" + Format.convert(currentEventData.mStartTime, Format.eDateTimeFormats.time));
                } else {
                    startTime.setVisibility(View.VISIBLE);
                    startTime.setText(Format.convert(currentEventData.mStartTime, Format.eDateTimeFormats.time));
                    startTime.setTextColor(mColors.getFontColor());
                    timeDivider.setVisibility(View.VISIBLE);
                    timeDivider.setBackgroundColor(mColors.getFontColor());
                    endTime.setVisibility(View.VISIBLE);
                    endTime.setTextColor(mColors.getFontColor());
                    endTime.setText(Format.convert(currentEventData.mEndTime, Format.eDateTimeFormats.time));
                }
                title.setText(currentEventData.mEvent.getName());
                title.setTextColor(mColors.getFontColor());

                if (Utils.hasContent(currentEventData.mSpeakers)) {
                    speakers.setVisibility(View.VISIBLE);
                    speakers.setText(currentEventData.mSpeakers);
                    speakers.setTextColor(mColors.getFontColor());
                } else {
                    speakers.setVisibility(View.GONE);
                }

                if (Utils.hasContent(currentEventData.mRoom)) {
                    roomLayout.setVisibility(View.VISIBLE);
                    room.setText(currentEventData.mRoom);
                    room.setTextColor(mColors.getLighterFontColor());
                    roomIcon.setTextColor(mColors.getLighterFontColor());
                } else {
                    roomLayout.setVisibility(View.GONE);
                }
                eventListEntry.enableColorChange();

                // Custom events open the custom schedule screen for the event and day; all others
                // open the event details for the event and the specific block.
                if (currentEventData.mIsCustomEvent) {

                    eventListEntry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CustomScheduleFragment fragment = new CustomScheduleFragment(event.getId(), day);
                            fragment.setComingFromList(true);
                            ViewController.getInstance().changeFragment(fragment, true, false);
                        }
                    });

                } else {
                    eventListEntry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hides the soft keyboard before the screen change, using the clicked
                            // view.
                            Utils.hideKeyboard(v, mActivity);
                            EventDetailsFragment eventDetailFragment = new EventDetailsFragment(event.getId(), block.getId());
                            ViewController.getInstance().changeFragment(eventDetailFragment, true, true);
                        }
                    });
                }
                // The last row loses its divider so the section doesn't end with a separator.
                if(IndexForEvents == eventsOfExhibitorList.size()-1)
                    item.findViewById(R.id.divider).setVisibility(View.GONE);
                eventContainer.addView(item);
            }
        } else {
            eventsLabel.setVisibility(View.GONE);
            eventContainer.setVisibility(View.GONE);
            mExhibitorLayout.findViewById(R.id.exhibitorEventsTopDivider).setVisibility(View.GONE);
            mExhibitorLayout.findViewById(R.id.exhibitorEventsBottomDivider).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the contact section from an address text, a map row and a web-link row, and hides the
     * whole section when none of them has data.
     */
    private void insertContact () {
        final MeaLightTextView contactLabel = (MeaLightTextView) mExhibitorLayout.findViewById(R.id.exhibitorContactLabel);
        final MeaRegularTextView contactInformation = (MeaRegularTextView) mExhibitorLayout.findViewById(R.id.exhibitorContact);
        final LinearLayout contactContainer = (LinearLayout) mExhibitorLayout.findViewById(R.id.exhibitorContactContainer);

        // The label is set unconditionally; the check at the end of this method hides it again
        // when every contact field is missing.
        contactLabel.setText(L.get("features//exhibitors//label//lbl_contact"));
        if (!mExhibitor.getAddress().isEmpty() && !mExhibitor.getAddress().equals("null")) {
            contactInformation.setText(Utils.prepareContent(mExhibitor.getAddress(), mExhibitor.getId()));
            contactInformation.setTextColor(mColors.getFontColor());
            contactInformation.setBackgroundColor(mColors.getLighterBackgroundColor());
            contactInformation.setMovementMethod(new LinkToWebView(getFragmentManager()));
        } else {
            contactInformation.setVisibility(View.GONE);
        }

        contactContainer.removeAllViews();
        contactContainer.setBackgroundColor(mColors.getLighterBackgroundColor());
        // A map row requires both coordinates to be non-empty and neither to be "0" or "null"; for
        // example, latitude "0" with longitude "11.5" gives no map row.
        if(!mExhibitor.getLongitude().isEmpty() && !mExhibitor.getLatitude().isEmpty() && !mExhibitor.getLongitude().equals("0") && !mExhibitor.getLatitude().equals("0") && !mExhibitor.getLongitude().equals("null") && !mExhibitor.getLatitude().equals("null")){
            final RelativeLayout contactItem = (RelativeLayout)mLayoutInflater.inflate(R.layout.item_exhibitor_goods_group, (ViewGroup)mExhibitorLayout, false);
            // Contact rows use a fixed white background, not a themed colour.
            contactItem.setBackgroundColor(getResources().getColor(R.color.white));
            MeaRegularTextView nameTV = (MeaRegularTextView) contactItem.findViewById(R.id.goodsGroupName);
            ImageView arrow = (ImageView) contactItem.findViewById(R.id.goodsArrowText);
            arrow.getBackground().setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
            nameTV.setText(L.get("features//exhibitors//label//lbl_show_on_map"));
            nameTV.setTextColor(mColors.getCorporateLinkColor());


            // Coordinates are parsed as float and widened to double for LatLng. Float keeps about
            // seven significant digits, and text that is not a number makes Float.valueOf throw
            // NumberFormatException.
            final LatLng coordinates = new LatLng(Float.valueOf(mExhibitor.getLatitude()), Float.valueOf(mExhibitor.getLongitude()));
            contactItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mViewController.changeFragment(new MapFragment(coordinates, mExhibitor.getName(), 17), true, true);
                }
            });
            // Each row hides its own divider when added; the check below restores the first one
            // when a second row follows it.
            contactItem.findViewById(R.id.goodsDivider).setVisibility(View.GONE);
            contactContainer.addView(contactItem);
        }

        if (!mExhibitor.getWeblink().isEmpty() && !mExhibitor.getWeblink().equals("null")) {
            final RelativeLayout contactItem = (RelativeLayout)mLayoutInflater.inflate(R.layout.item_exhibitor_goods_group, (ViewGroup)mExhibitorLayout, false);
            contactItem.setBackgroundColor(getResources().getColor(R.color.white));
            MeaRegularTextView nameTV = (MeaRegularTextView) contactItem.findViewById(R.id.goodsGroupName);
            ImageView arrow = (ImageView) contactItem.findViewById(R.id.goodsArrowText);
            arrow.getBackground().setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
            nameTV.setText(mExhibitor.getWeblink());
            nameTV.setTextColor(mColors.getCorporateLinkColor());

            contactItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the exhibitor's web link in a WebViewFragment.
                    mViewController.changeFragment(new WebViewFragment(mExhibitor.getWeblink(), true), true, true);
                }
            });
            contactItem.findViewById(R.id.goodsDivider).setVisibility(View.GONE);
            contactContainer.addView(contactItem);
        }

        // Two children means both the map row and the web row exist, so the first row's divider is
        // shown again to separate them.
        if (contactContainer.getChildCount() == 2){
            contactContainer.getChildAt(0).findViewById(R.id.goodsDivider).setVisibility(View.VISIBLE);
        }

        // Repeats the absence rules used above for the address, each coordinate and the web link.
        // The section is hidden only when all of them are absent.
        if ((mExhibitor.getAddress().isEmpty() || mExhibitor.getAddress().equals("null")) && (mExhibitor.getLatitude().isEmpty() || mExhibitor.getLatitude().equals("null") || mExhibitor.getLatitude().equals("0")) && (mExhibitor.getLongitude().isEmpty() || mExhibitor.getLongitude().equals("null") || mExhibitor.getLongitude().equals("0")) && (mExhibitor.getWeblink().isEmpty() || mExhibitor.getWeblink().equals("null"))) {
            contactLabel.setVisibility(View.GONE);
            contactInformation.setVisibility(View.GONE);
            contactContainer.setVisibility(View.GONE);
            mExhibitorLayout.findViewById(R.id.exhibitorContactTopDivider).setVisibility(View.GONE);
            mExhibitorLayout.findViewById(R.id.exhibitorContactBottomDivider).setVisibility(View.GONE);
        }

    }

    /**
     * With nothing on the back stack, going back replaces this screen with the exhibitor list,
     * built with 0, false and -1, instead of leaving the current flow.
     */
    @Override
    protected void handleBackButton() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            mViewController.changeFragment(new ExhibitorsFragment(0, false,-1), false, false);
        } else {
            super.handleBackButton();
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    /**
     * Saves only the exhibitor id, not the entity; nothing is saved when mExhibitor is null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mExhibitor != null) {
            outState.putLong("exhibitorID", mExhibitor.getId());
        }
    }

    /**
     * Runs after onCreateView and before onStart, so onStart sees the restored exhibitor. If the
     * saved state lacks the key, getLong yields 0 and that id is passed to load.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mExhibitor = mDaoSession.getExhibitorDao().load(savedInstanceState.getLong("exhibitorID"));
        }
    }
}
