/*
 * Shows the signed-in user's ticket for the current convention. onCreate reads the convention, its
 * ticket configuration and its days from the local database, and turns the first and last day into
 * a date-range string. onCreateView then fills the ticket layout with that range, a QR code, the
 * profile photo and name, and a check-in block shown only when the profile has a last check-in
 * timestamp. The QR code holds either the member id or the person ticket, depending on the ticket
 * configuration, and is loaded from a per-identifier cache path or generated for it when nothing
 * loads. onCreateView depends on the fields set in onCreate, so the lifecycle order matters. Back
 * presses go through close().
 */
package net.caldetra.mea.view.fragments;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.database.customQueries.TicketQueries;
import net.caldetra.mea.image.ImageLoader;
import net.caldetra.mea.interfaces.BackButtonListener;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.model.greenDao.ConventionDao;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.DayDao;
import net.caldetra.mea.model.greenDao.Ticket;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.LetterTileProvider;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.profile.QRCodeGenerator;
import net.caldetra.mea.view.customViews.MeaDivider;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.customViews.RoundedImageViewGlide;

public class TicketFragment extends MeaFragment implements BackButtonListener {

    /**
     * Being static final, this is evaluated once when the class loads, from the app's custom
     * scheme and the convention string current at that moment, so it keeps that convention even if
     * the preference changes later.
     */
    public static final String ticketDeepLink = Controller.getInstance().getCurrentApplication().getResources().getString(R.string.custom_schema) + "://" + GlobalPreferences.getInstance().getCurrentConventionString() + "/profile/ticket";

    private static final String TAG = TicketFragment.class.getSimpleName();

    private Profile userProfile;
    private LinearLayout layout;
    private RelativeLayout checkInLayout;
    private MeaDivider checkInDivider;
    private MeaRegularTextView checkInDateTv;

    private String conventionDate;
    private Convention convention;
    private Ticket ticket;
    /**
     * Overwritten in onCreate from whether the profile carries a last check-in timestamp;
     * onCreateView uses it to show or hide the check-in row.
     */
    private boolean isCheckedIn = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userProfile = SessionController.getInstance().getLoginData().getProfile();
        ConventionDao conventionDao = DatabaseController.getDaoSession().getConventionDao();
        // The convention is loaded by the id stored in preferences; later calls to getId() and
        // getName() dereference it without a null check.
        convention = conventionDao.load(mGlobalPreferences.getCurrentConventionLong());
        isCheckedIn = userProfile.getLastCheckinUnixTS() != null;

        TicketQueries ticketQueries = new TicketQueries();
        ticket = ticketQueries.getTicketConfiguration(mGlobalPreferences.getCurrentConventionString());

        //Get Days from convention:
        DayDao dayDao = DatabaseController.getDaoSession().getDayDao();
        // Days are sorted ascending by Day_date so the first and last elements bound the range; an
        // empty list would make get(0) throw.
        List<Day> days = dayDao.queryBuilder()
                .where(DayDao.Properties.Convention_id.eq(convention.getId()))
                .orderAsc(DayDao.Properties.Day_date)
                .build()
                .list();

        String firstDay = days.get(0).getDay_date();
        String lastDay = days.get(days.size()-1).getDay_date();
        Date firstDate;
        Date lastDate;

        try {
            firstDate = Format.ORIGIN_DATE_FORMAT.parse(firstDay);
            lastDate = Format.ORIGIN_DATE_FORMAT.parse(lastDay);
            // A preference of exactly "DMY" selects the German formats; any other value falls back
            // to the English ones.
            if (mGlobalPreferences.getDateFormat().equals("DMY")) {
                firstDay = Format.DATE_FORMAT_GER.format(firstDate);
                lastDay = Format.DATE_FORMAT_GER.format(lastDate);
            } else {
                firstDay = Format.DATE_FORMAT_ENG.format(firstDate);
                lastDay = Format.DATE_FORMAT_ENG.format(lastDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // For example, first day A and last day B become "A - B".
        conventionDate = firstDay + " - " + lastDay;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layout = (LinearLayout) inflater.inflate(R.layout.ticket_layout, container, false);

        layout.findViewById(R.id.contentLayout).setBackgroundColor(mColors.getLighterBackgroundColor());
        layout.findViewById(R.id.spacer).setBackgroundColor(mColors.getBackgroundColor());

        MeaRegularTextView conventionNameTv = (MeaRegularTextView) layout.findViewById(R.id.conventionName);
        conventionNameTv.setText(convention.getName());
        conventionNameTv.setTextColor(mColors.getFontColor());

        MeaRegularTextView conventionDateTv = (MeaRegularTextView) layout.findViewById(R.id.conventionDate);
        conventionDateTv.setTextColor(mColors.getFontColor());
        conventionDateTv.setText(conventionDate);

        ImageView qrImage = (ImageView) layout.findViewById(R.id.qrImage);
        String qrCodeCheckInIdentifier;

        // The configured identifier "person_id" selects the member id; any other value uses the
        // person ticket. The same choice is repeated when the generator is called.
        if (ticket.getCheckInIdentifier().equals("person_id")) {
            qrCodeCheckInIdentifier = userProfile.getMemberId();
        } else {
            qrCodeCheckInIdentifier = userProfile.getPersonTicket();
        }

        // Concatenation yields rootDir + "/CashedPictures//qrcode_" + identifier, so each
        // identifier maps to its own cached image path.
        String qrCodeImgPath = AppSettings.rootDir + "/CashedPictures/" + "/" + "qrcode_" + qrCodeCheckInIdentifier;

        // When no bitmap loads from the path, the generator receives the image view, an image
        // loader, the cache path and the same identifier, and a small spinner is shown. Otherwise
        // the file is loaded a second time to set the image.
        if (ImageLoader.loadBitmap(qrCodeImgPath) == null) {
            QRCodeGenerator qrCodeGenerator = new QRCodeGenerator();
            qrCodeGenerator.generate(qrImage, new ImageLoader(),
                    qrCodeImgPath, (ticket.getCheckInIdentifier().equals("person_id")) ? userProfile.getMemberId() : userProfile.getPersonTicket());
            showSmallSpinner();
        } else {
            qrImage.setImageBitmap(ImageLoader.loadBitmap(qrCodeImgPath));
        }

        MeaRegularTextView ticketIdTv = (MeaRegularTextView) layout.findViewById(R.id.ticketId);
        ticketIdTv.setTextColor(mColors.getFontColor());
        // The visible ticket id is always the person ticket, even when the QR code encodes the
        // member id.
        ticketIdTv.setText(userProfile.getPersonTicket());

        RoundedImageViewGlide userProfileImage = (RoundedImageViewGlide) layout.findViewById(R.id.userProfileImage);
        userProfileImage.setCornerRadius(6.0f);

        LetterTileProvider letterTileProvider = new LetterTileProvider(mActivity);
        // The letter tile, built from the first and last name, is shown as the placeholder until
        // Glide has loaded the profile photo.
        Bitmap letterTile = letterTileProvider.getLetterTile(userProfile.getFirstName(), userProfile.getLastName());

        Glide.with(this)
                .load(userProfile.getPhoto())
                .placeholder(new BitmapDrawable(mActivity.getResources(), letterTile))
                .dontAnimate()
                .into(userProfileImage);

        MeaRegularTextView userNameTv = (MeaRegularTextView) layout.findViewById(R.id.userName);
        userNameTv.setTypeface(Typeface.DEFAULT_BOLD);

        String fullUserName;
        // The title is prepended only when it has content: title T, first F and last N give "T F
        // N", while no title gives "F N".
        if (Utils.hasContent(userProfile.getTitle())) {
            fullUserName = userProfile.getTitle() + " " + userProfile.getFirstName() + " " + userProfile.getLastName();
        } else {
            fullUserName = userProfile.getFirstName() + " " + userProfile.getLastName();
        }

        userNameTv.setText(fullUserName);
        userNameTv.setTextColor(mColors.getFontColor());

        MeaRegularTextView userCompanyTv = (MeaRegularTextView) layout.findViewById(R.id.organization);
        userCompanyTv.setTextColor(mColors.getFontColor());
        // A space is always appended to the company text, so a company C shows as "C ".
        userCompanyTv.setText(userProfile.getCompany() + " ");

        MeaLightTextView userPositionTv = (MeaLightTextView) layout.findViewById(R.id.position);
        userPositionTv.setTextColor(mColors.getLighterFontColor());
        userPositionTv.setText(userProfile.getPositionCompany());

        checkInDivider = (MeaDivider) layout.findViewById(R.id.checkInDivider);

        checkInLayout = (RelativeLayout) layout.findViewById(R.id.checkInLayout);

        MeaRegularTextView checkInStateLabel = (MeaRegularTextView) checkInLayout.findViewById(R.id.checkInStateLabel);
        checkInStateLabel.setTextColor(mColors.getFontColor());
        checkInStateLabel.setText(L.get("features//ticket//label//lbl_state"));
        checkInStateLabel.setTypeface(Typeface.DEFAULT_BOLD);

        MeaRegularTextView checkInStateTv = (MeaRegularTextView) checkInLayout.findViewById(R.id.checkInState);
        // The state text is set to the already-checked-in label without any condition; the whole
        // block is hidden further down when there is no check-in.
        checkInStateTv.setTextColor(getResources().getColor(R.color.ticketCheckIn));
        checkInStateTv.setText(L.get("features//ticket//label//lbl_already_checked_in"));
        checkInStateTv.setTypeface(Typeface.DEFAULT_BOLD);

        checkInDateTv = (MeaRegularTextView) checkInLayout.findViewById(R.id.checkInDate);
        checkInDateTv.setTextColor(mColors.getFontColor());

        ImageView checkInIcon = (ImageView) checkInLayout.findViewById(R.id.checkInIcon);
        // The icon drawable is tinted with the same ticketCheckIn colour as the state text.
        checkInIcon.getDrawable().setColorFilter(getResources().getColor(R.color.ticketCheckIn), PorterDuff.Mode.SRC_ATOP);

        if (isCheckedIn) {
            // The stored timestamp is wrapped in a Date and formatted as "date, time" using the
            // same "DMY" preference choice as the convention range.
            Date checkInDate = new Date(userProfile.getLastCheckinUnixTS());
            String date;
            String time;

            if (GlobalPreferences.getInstance().getDateFormat().equals("DMY")) {
                date = Format.DATE_FORMAT_GER.format(checkInDate);
                time = Format.TIME_FORMAT_GER.format(checkInDate);
            } else {
                date = Format.DATE_FORMAT_ENG.format(checkInDate);
                time = Format.TIME_FORMAT_ENG.format(checkInDate);
            }
            checkInDateTv.setText(date + ", " + time);

            // The layout and its divider always share one visibility, so the divider never appears
            // without the block.
            int visibility = View.VISIBLE;
            checkInLayout.setVisibility(visibility);
            checkInDivider.setVisibility(visibility);
        } else {
            int visibility = View.GONE;
            checkInLayout.setVisibility(visibility);
            checkInDivider.setVisibility(visibility);
        }

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen is reported to the tracker each time the fragment starts, not just the first
        // time.
        mPiwikTracker.trackScreen("ticket-view", null);
    }

    /**
     * When shown as a dialog the fragment dismisses itself; otherwise it pops the activity's back
     * stack.
     */
    private void close() {
        if(getDialog() != null){
            getDialog().dismiss();
        } else {
            mActivity.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String mName) {
        // The given name is passed on as the fragment title.
        super.setTitle(mName);
    }

    @Override
    public void backButtonPressed() {
        // A back press closes the ticket the same way as close(), whether it is shown as a dialog
        // or on the back stack.
        close();
    }
}
