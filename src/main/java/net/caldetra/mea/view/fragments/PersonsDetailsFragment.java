/*
 * Shows one person found by member id. `onStart` either draws the person straight away or, when
 * the person is not in the database, asks once for the current convention's person list and
 * reloads from the database in the callback. `showPerson` fills every text field through `text`,
 * which hides empty values, and loads the photo with a letter tile as fallback. It then sets up
 * the favourite and chat buttons. The favourite button redraws itself after every toggle, so its
 * label always follows the stored flag.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.caldetra.mea.R;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.PersonRequest;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.LetterTileProvider;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.UserDataHelper;
import net.caldetra.mea.util.Utils;

/**
 * One person of the convention: photo, name, position, city, e-mail and description, the
 * favourite button and the chat button. A person not stored yet is fetched with the person list of the convention.
 */
public class PersonsDetailsFragment extends MeaFragment {

    private static final String TAG = PersonsDetailsFragment.class.getSimpleName();

    private String mName;
    private final String mMemberId;
    private Person mPerson;
    private View mLayout;
    /** The person list is asked for once when the person is missing. */
    private boolean mPersonRequested;

    public PersonsDetailsFragment(String memberId) {
        mMemberId = memberId;
        // The result is null when the person has not been stored yet, which sends `onStart` to the
        // request branch.
        mPerson = mDaoSession.getPersonDao().load(memberId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mLayout = inflater.inflate(R.layout.persons_details_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getBackgroundColor());
        enableSaveScrollViewPosition((ScrollView) mLayout.findViewById(R.id.personScrollView));
        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(L.get("features//persons//persondetail//navigation//nav_item_title"));
        disableMenuButton();
        enableBackButton();
        if (mPerson != null) {
            // Only a person found in the database is tracked as a screen view.
            mPiwikTracker.trackScreenView("person-detail/" + mPerson.getID(), mPerson.getFirstname() + " " + mPerson.getLastname(), mActivity.getApplicationContext());
            showPerson();
        } else if (!mPersonRequested && !mGlobalPreferences.getCurrentConventionString().isEmpty()) {
            mPersonRequested = true;
            sendPersonRequest();
        } else if (!mPersonRequested) {
            // This is reached only when no convention is set and nothing has been requested.
            errorHandling();
        }
    }

    private void sendPersonRequest() {
        showSmallSpinner();
        PersonRequest request = new PersonRequest(mGlobalPreferences.getCurrentConventionString()) {
            @Override
            protected void interrupted() {
                // An interrupted request is sent again from the start, which shows the spinner
                // once more.
                sendPersonRequest();
            }
        };
        request.setCallback(new BaseRequest.Callback() {
            @Override
            public void callback() {
                hideSmallSpinner();
                // The field is refreshed before the `isAdded` check, so a detached fragment still
                // keeps the loaded person and only skips the drawing.
                mPerson = mDaoSession.getPersonDao().load(mMemberId);
                if (!isAdded()) {
                    return;
                }
                if (mPerson != null) {
                    showPerson();
                } else {
                    errorHandling();
                }
            }
        });
        request.execute();
    }

    private void showPerson() {
        text(R.id.personName, fullName(mPerson), mColors.getFontColor());

        String position = nonNull(mPerson.getCompanyPosition());
        if (Utils.hasContent(mPerson.getCompany())) {
            // A comma is added only between two parts: position "Editor" with company "Harbour
            // Print" gives "Editor, Harbour Print", and an empty position gives just "Harbour
            // Print".
            position += (position.isEmpty() ? "" : ", ") + mPerson.getCompany();
        }
        text(R.id.personPosition, position, mColors.getLighterFontColor());
        text(R.id.personCity, nonNull(mPerson.getCity()), mColors.getLighterFontColor());
        text(R.id.personEmail, nonNull(mPerson.getEmail()), mColors.getCorporateLinkColor());
        ((TextView) mLayout.findViewById(R.id.personEmail)).setLinkTextColor(mColors.getCorporateLinkColor());
        TextView desc = (TextView) mLayout.findViewById(R.id.personDesc);
        desc.setText(Utils.prepareContent(nonNull(mPerson.getDesc())));
        desc.setTextColor(mColors.getFontColor());
        // Visibility is decided on the raw description, while the text shown has gone through
        // `prepareContent`.
        desc.setVisibility(Utils.hasContent(mPerson.getDesc()) ? View.VISIBLE : View.GONE);

        ImageView image = (ImageView) mLayout.findViewById(R.id.personImage);
        LetterTileProvider tileProvider = new LetterTileProvider(mActivity);
        // The tile is built every time. It is the placeholder while the photo loads and the only
        // image when there is no photo path.
        BitmapDrawable tile = new BitmapDrawable(mActivity.getResources(), tileProvider.getLetterTile(mPerson.getFirstname(), mPerson.getLastname()));
        if (Utils.hasContent(mPerson.getFotoPath())) {
            // `dontAnimate` makes the photo replace the tile without a transition.
            Glide.with(this).load(mPerson.getFotoPath()).placeholder(tile).dontAnimate().into(image);
        } else {
            image.setImageDrawable(tile);
        }

        showFavButton();
        showChatButton();
    }

    private void showFavButton() {
        final Button fav = (Button) mLayout.findViewById(R.id.personFavButton);
        // When member favourites are switched off, the button is hidden and gets no click
        // listener.
        if (!mGlobalPreferences.getMemberFavoritesEnabled()) {
            fav.setVisibility(View.GONE);
            return;
        }
        // A null favourite flag counts as not a favourite.
        boolean favorite = Boolean.TRUE.equals(mPerson.getFavorite());
        fav.setVisibility(View.VISIBLE);
        fav.setTextColor(mColors.getCorporateLinkColor());
        fav.setText(favorite ? "\u2605 " + L.get("features//persons//persondetail//button//btn_rmv_fav")
                : "\u2606 " + L.get("features//persons//persondetail//button//btn_add_fav"));
        fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read again at click time instead of using `favorite` above, because
                // the stored state may have changed since the button was drawn.
                if (Boolean.TRUE.equals(mPerson.getFavorite())) {
                    UserDataHelper.removePersonFromFav(mPerson);
                } else {
                    UserDataHelper.addPersonToFav(mPerson);
                    Utils.showPopupWithIcon(mActivity, L.get("features//persons//persondetail//label//lbl_favorite"), R.drawable.ic_star_circle_white_24dp, 1000L, true);
                }
                // Redrawing swaps the filled or empty star and the add or remove label to match
                // the new state.
                showFavButton();
            }
        });
    }

    /** With chat on and a user logged in, anyone but that user can be written to. */
    private void showChatButton() {
        Button chat = (Button) mLayout.findViewById(R.id.personChatButton);
        // The member ids are compared, so the logged-in user never gets a chat button on their own
        // page.
        boolean canChat = mGlobalPreferences.getChatEnabled() && mSessionController.isLoggedIn()
                && !mPerson.getID().equals(mSessionController.getLoginData().getProfile().getMemberId());
        chat.setVisibility(canChat ? View.VISIBLE : View.GONE);
        chat.setText(L.get("features//chat//navigation//nav_item_title"));
        chat.setTextColor(mColors.getCorporateLinkColor());
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewController.changeFragment(new ChatDetailFragment(mPerson.getID()), true, true);
            }
        });
    }

    private void text(int id, String text, int color) {
        TextView view = (TextView) mLayout.findViewById(id);
        view.setText(text);
        view.setTextColor(color);
        // An empty string hides the view, which is why callers pass `nonNull` values and never
        // null.
        view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Title, first and last name. */
    static String fullName(Person person) {
        // Missing parts leave extra spaces, and `trim` removes those at the ends. For example,
        // title "Dr", first name "Lee" and no last name give "Dr Lee " and then "Dr Lee".
        return ((Utils.hasContent(person.getTitle()) ? person.getTitle() + " " : "")
                + nonNull(person.getFirstname()) + " " + nonNull(person.getLastname())).trim();
    }

    private static String nonNull(String text) {
        // The literal text "null" is treated the same as a missing value.
        return text == null || text.equals("null") ? "" : text;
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
