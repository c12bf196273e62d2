/*
 * Shows a list of quiz cards built from locally queried Quiz records, and opens a quiz or its
 * results after fetching that quiz from the network. The constructor loads the list (every quiz
 * when the id list is empty, otherwise only those ids), registers the adapter as button listener
 * on the shared big-mode notification controller, and starts a user-data request whose 200
 * response refreshes the list. getView binds each recycled card: colors, a banner sized from the
 * first measured card width, timer and points labels, an overlay with a progress strip for
 * finished, started or out-of-window quizzes, and a click that calls sendQuizRequest. When that
 * request times out or no network is found, the quiz id is kept in mQuizID and the notification's
 * positive button retries it. While a quiz modal is open the adapter unregisters from the
 * notification controller, then registers again and refreshes user data when the modal closes.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.NotificationConst;
import net.caldetra.mea.controll.NotificationController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.customQueries.QuizQueries;
import net.caldetra.mea.interfaces.INotification;
import net.caldetra.mea.interfaces.ModalListener;
import net.caldetra.mea.model.greenDao.Quiz;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.QuizRequest;
import net.caldetra.mea.network.request.UserDataRequest;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.fragments.QuizFragment;
import net.caldetra.mea.view.fragments.QuizResultsFragment;

public class QuizListViewAdapter extends BaseAdapter implements INotification.INotificationButton {

    private static String TAG = QuizListViewAdapter.class.getSimpleName();
    /**
     * Rows actually shown; replaced as a whole by each notifyDataSetChanged call, never edited in
     * place.
     */
    private List<Quiz> mQuizList;
    /**
     * Filter for the query: an empty list means every quiz is shown, a non-empty one limits the
     * rows to those ids.
     */
    private List<Long> mQuizIdList;
    private Activity mActivity;
    private MeaColor mColors;
    private GlobalPreferences mGlobalPreferences;
    /**
     * Id of a quiz waiting for a retry, or -1 when none is pending; set on timeout or when
     * offline, cleared by a successful response or the negative button.
     */
    private long mQuizID = -1;
    private NotificationController mNotificationController;
    /**
     * Banner size shared by all rows; 0 means no card has been measured yet, and getView then
     * waits for layout instead of using these values.
     */
    private int mImageWidth = 0, mImageHeight = 0;


    /**
     * quizList must be non-null, since its size picks the query. The adapter registers itself with
     * the notification controller here and stays registered until removeNotificationBtnListener is
     * called or a quiz modal opens.
     */
    public QuizListViewAdapter(Activity activity, List<Long> quizList) {
        mActivity = activity;
        mGlobalPreferences = GlobalPreferences.getInstance();
        mColors = MeaColor.getInstance();
        mQuizIdList = new ArrayList<>();
        mQuizIdList = quizList;
        if (mQuizIdList.size() == 0) {
            mQuizList = QuizQueries.getInstance().getQuizList();
        } else {
            mQuizList = QuizQueries.getInstance().getQuizList(mQuizIdList);
        }
        mNotificationController = NotificationController.getBigModeInstance();
        mNotificationController.addNotificationButtonListener(this);
        // Has no effect for a logged-out session.
        sendUserDataRequest();
    }

    @Override
    public void notifyDataSetChanged() {
        if (mQuizIdList.size() == 0) {
            mQuizList = QuizQueries.getInstance().getQuizList();
        } else {
            mQuizList = QuizQueries.getInstance().getQuizList(mQuizIdList);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mQuizList.size();
    }

    @Override
    public Object getItem(int position) {
        return mQuizList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; rows are reached through getItem and position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Quiz current = mQuizList.get(position);

        ViewHolder viewHolder;

        // Inflates and looks up child views only for a new row; a recycled row gets its cached
        // holder back from the tag.
        if (convertView == null) {

            convertView = mActivity.getLayoutInflater().inflate(R.layout.item_quiz, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.headline = (MeaRegularTextView) convertView.findViewById(R.id.quizHeadline);
            viewHolder.desciption = (MeaRegularTextView) convertView.findViewById(R.id.quizDesciption);
            viewHolder.quizDetailLayout = (RelativeLayout) convertView.findViewById(R.id.quizDetailLayout);
            viewHolder.quizMarkImage = (ImageView) convertView.findViewById(R.id.quizMarkImage);
            viewHolder.questionCounterLabel = (MeaRegularTextView) convertView.findViewById(R.id.questionCounterLabel);
            viewHolder.timerLayout = (RelativeLayout) convertView.findViewById(R.id.timerLayout);
            viewHolder.timerImage = (ImageView) convertView.findViewById(R.id.timerImage);
            viewHolder.timerLabel = (MeaRegularTextView) convertView.findViewById(R.id.timerLabel);
            viewHolder.pointsImage = (ImageView) convertView.findViewById(R.id.pointsImage);
            viewHolder.pointsLabel = (MeaRegularTextView) convertView.findViewById(R.id.pointsLabel);
            viewHolder.quizBanner = (ImageView) convertView.findViewById(R.id.quizBanner);
            viewHolder.startQuizLayout = (RelativeLayout) convertView.findViewById(R.id.startQuizButton);
            viewHolder.startQuizLabel = (MeaRegularTextView) convertView.findViewById(R.id.startQuizLabel);
            viewHolder.innerlayout = (RelativeLayout) convertView.findViewById(R.id.quizCardInnerLayout);
            viewHolder.cardView = (CardView) convertView.findViewById(R.id.quizCardView);
            // The inflated root itself is the entry; the progress scroll view is looked up through
            // it on every bind.
            viewHolder.entry = (RelativeLayout) convertView;
            viewHolder.overlay = (RelativeLayout) convertView.findViewById(R.id.overlay);
            viewHolder.quizProgressLayout = (LinearLayout) convertView.findViewById(R.id.quizProgressLayout);
            viewHolder.participationLabel = (MeaRegularTextView) convertView.findViewById(R.id.participationLabel);
            viewHolder.gamificationLabel = (MeaRegularTextView) convertView.findViewById(R.id.gamificationLabel);


            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) convertView.getTag();

        }


        // Change card view
        viewHolder.cardView.getBackground().setColorFilter(mColors.getSeparatorColor(), PorterDuff.Mode.SRC_ATOP);
        viewHolder.cardView.setPreventCornerOverlap(false);
        viewHolder.innerlayout.getBackground().setColorFilter(mColors.getLighterBackgroundColor(), PorterDuff.Mode.SRC_ATOP);


        // Caption
        viewHolder.headline.setTypeface(Typeface.DEFAULT_BOLD);
        viewHolder.headline.setText(current.getName());
        viewHolder.headline.setTextColor(mColors.getFontColor());

        // Description
        viewHolder.desciption.setText(current.getDesciption());
        viewHolder.desciption.setTextColor(mColors.getFontColor());
        viewHolder.desciption.fitTextToBox(true);




        // Final copy so the anonymous layout listener can reach this row's views.
        final ViewHolder holder = viewHolder;
        // While the width is still 0, each newly bound row adds its own one-shot listener; once
        // one listener has stored the size, later binds take the else branch and size the banner
        // at once.
        if (mImageWidth == 0) {
            // Banner size is derived from the card width once the layout is known
            viewHolder.innerlayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            // Removing the listener first makes it run only once per registration;
                            // the isAlive check matters because a ViewTreeObserver that is no
                            // longer alive throws on removal.
                            if (holder.innerlayout.getViewTreeObserver().isAlive()) {
                                holder.innerlayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            mImageWidth = holder.innerlayout.getWidth();
                            // Height is the measured width times a fixed factor, truncated by the
                            // cast: a width of 1000 px gives 349.85…, stored as 349.
                            mImageHeight = (int) (mImageWidth * 0.3498542274);

                            holder.quizBanner.getLayoutParams().width = mImageWidth;
                            holder.quizBanner.getLayoutParams().height = mImageHeight;
                            holder.overlay.getLayoutParams().width = mImageWidth;
                            holder.overlay.getLayoutParams().height = mImageHeight;
                            holder.innerlayout.findViewById(R.id.quizBannerLayout).getLayoutParams().height = mImageHeight;

                            // The banner image is loaded only after the banner, overlay and banner
                            // layout have their computed size.
                            Glide.with(mActivity).load(current.getImage()).dontAnimate().into(holder.quizBanner);


                        }
                    }
            );
        } else {

            // Cached path: banner and overlay get the stored size directly, without waiting for
            // layout.
            viewHolder.quizBanner.getLayoutParams().width = mImageWidth;
            viewHolder.quizBanner.getLayoutParams().height = mImageHeight;
            viewHolder.overlay.getLayoutParams().width = mImageWidth;
            viewHolder.overlay.getLayoutParams().height = mImageHeight;

            Glide.with(mActivity).load(current.getImage()).dontAnimate().into(viewHolder.quizBanner);

        }

        //icon markColor and fontColor
        viewHolder.quizDetailLayout.setBackgroundColor(mColors.changeAlpha(mColors.getCorporateBackgroundColor(), 0.15f));

        viewHolder.quizMarkImage.setColorFilter(mColors.getCorporateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

        // Label reads as the question count followed by the localized word for questions.
        viewHolder.questionCounterLabel.setText(current.getQuestionCounter() + " " + L.get("features//quiz//label//lbl_questions"));
        viewHolder.questionCounterLabel.setTextColor(mColors.getCorporateBackgroundColor());

        // Points are shown only when all three hold: positive points per question, ranking enabled
        // and a logged-in session. The flag also decides where the timer sits.
        boolean gamification = false;
        if (current.getQuestionGamificationPoints() > 0 && mGlobalPreferences.isRankingEnabled() && SessionController.getInstance().isLoggedIn()) {
            gamification = true;
        }

        //if timer, show
        if (current.getTimer() != 0) {
            viewHolder.timerLabel.setVisibility(View.VISIBLE);
            viewHolder.timerImage.setVisibility(View.VISIBLE);

            viewHolder.timerImage.setColorFilter(mColors.getCorporateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
            // The "%@" placeholder in the localized template is replaced by the timer value, so a
            // timer of 30 puts "30" where "%@" stood.
            viewHolder.timerLabel.setText(L.get("features//quiz//label//lbl_timer").replace("%@", String.valueOf(current.getTimer())));
            viewHolder.timerLabel.setTextColor(mColors.getCorporateBackgroundColor());

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.timerLayout.getLayoutParams();

            // addRule with 0 removes that rule, so a recycled row ends up with only one of the
            // two: without points the timer goes to the right edge, with points it is centered.
            if (!gamification) {
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            }

            viewHolder.timerLayout.setLayoutParams(lp);

        } else {
            viewHolder.timerLabel.setVisibility(View.GONE);
            viewHolder.timerImage.setVisibility(View.GONE);
        }

        //if gamification, show
        if (gamification) {
            viewHolder.pointsImage.setVisibility(View.VISIBLE);
            viewHolder.pointsLabel.setVisibility(View.VISIBLE);

            viewHolder.pointsImage.setColorFilter(mColors.getCorporateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
            // Same placeholder substitution as the timer label, here with the points per question.
            viewHolder.pointsLabel.setText(L.get("features//quiz//label//lbl_points").replace("%@", String.valueOf(current.getQuestionGamificationPoints())));
            viewHolder.pointsLabel.setTextColor(mColors.getCorporateBackgroundColor());
        } else {
            viewHolder.pointsImage.setVisibility(View.GONE);
            viewHolder.pointsLabel.setVisibility(View.GONE);
        }


        boolean startedQuiz = false;

        boolean quizIsActive = false;
        // Current time in seconds, compared with the stored start and end times, where 0 means
        // that bound is not set.
        long unixTime = System.currentTimeMillis() / 1000L;

        // The four cases reduce to: start is 0 or not after now, and end is 0 or after now. With
        // start 100 and end 200, now 150 is active, while now 200 is not, because the end must be
        // strictly later, and now 50 is not either.
        if ((current.getStarttime() == 0 && current.getEndtime() == 0) ||
                (current.getStarttime() <= unixTime && current.getEndtime() == 0) ||
                (current.getStarttime() == 0 && current.getEndtime() > unixTime) ||
                (current.getStarttime() <= unixTime && current.getEndtime() > unixTime)) {

            quizIsActive = true;

        }

        // Any non-empty userdata string counts as a started quiz.
        if (!current.getUserdata().isEmpty()) {
            startedQuiz = true;
        }

        //test active
        if (current.getFinished() || startedQuiz || !quizIsActive) {

            // Userdata holds comma-separated per-question results, where "true" marks a correct
            // answer, e.g. "true,false".
            String[] results = current.getUserdata().split(",");

            viewHolder.overlay.setVisibility(View.VISIBLE);

            if (current.getFinished()) {

                viewHolder.participationLabel.setText(L.get("features//quiz//label//lbl_already_participated"));

                if (gamification) {
                    viewHolder.gamificationLabel.setVisibility(View.VISIBLE);

                    // Earned points are the points per question times the count of "true" entries:
                    // 10 per question with "true,false,true" gives 20.
                    int correctCounter = 0;
                    for (String s : results) {
                        if (s.equals("true")) {
                            correctCounter++;
                        }
                    }

                    viewHolder.gamificationLabel.setText(current.getQuestionGamificationPoints() * correctCounter + " " + L.get("features//gamification//label//lbl_points"));
                    viewHolder.gamificationLabel.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    viewHolder.gamificationLabel.setVisibility(View.GONE);
                }

            } else if (!quizIsActive) {
                // Not active with a start that is unset or already past means the end has passed,
                // so the quiz is shown as inactive. Otherwise the start lies ahead and the label
                // adds the formatted start time.
                if (current.getStarttime() == 0 || current.getStarttime() <= unixTime) {
                    viewHolder.participationLabel.setText(L.get("features//quiz//label//lbl_inactive"));
                } else {
                    viewHolder.participationLabel.setText(L.get("features//quiz//label//lbl_available") + Utils.changeTimeformatForToday(current.getStarttime().toString(), true));
                }
                viewHolder.gamificationLabel.setVisibility(View.GONE);
            } else {

                viewHolder.participationLabel.setText(L.get("features//quiz//label//lbl_continue"));
                viewHolder.gamificationLabel.setVisibility(View.GONE);
            }

            viewHolder.participationLabel.setTypeface(Typeface.DEFAULT_BOLD);

            // Start button is muted and its label hidden; the progress strip is shown by default
            // and hidden again below for inactive quizzes.
            viewHolder.startQuizLayout.getBackground().setColorFilter(mColors.getLighterBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
            viewHolder.startQuizLabel.setVisibility(View.GONE);

            viewHolder.quizProgressLayout.setVisibility(View.VISIBLE);
            viewHolder.entry.findViewById(R.id.quizProgressScrollView).setVisibility(View.VISIBLE);

            // An inactive, unfinished quiz shows an empty start label instead of progress, and no
            // result icons are built.
            if (!quizIsActive && !current.getFinished()) {
                viewHolder.entry.findViewById(R.id.quizProgressScrollView).setVisibility(View.GONE);
                viewHolder.startQuizLabel.setVisibility(View.VISIBLE);
                viewHolder.startQuizLabel.setText("");
            } else {

                // left is the question count minus the answered entries: 5 questions with
                // "true,false" draw 2 result icons and 3 open ovals.
                addQuizProgress(viewHolder.quizProgressLayout, results, current.getQuestionCounter() - results.length);
            }

        } else {

            // A fresh, active quiz has no overlay and shows a corporate-colored start button with
            // the localized start text.
            viewHolder.overlay.setVisibility(View.GONE);

            viewHolder.startQuizLayout.getBackground().setColorFilter(mColors.getCorporateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
            viewHolder.quizProgressLayout.setVisibility(View.GONE);
            viewHolder.entry.findViewById(R.id.quizProgressScrollView).setVisibility(View.GONE);
            viewHolder.startQuizLabel.setVisibility(View.VISIBLE);
            viewHolder.startQuizLabel.setTextColor(mColors.getCorporateContrastColor());
            viewHolder.startQuizLabel.setText(L.get("features//quiz//button//btn_start_quiz"));

        }

        // Only inactive, unfinished cards lose their click; finished cards open results and
        // started active ones continue. Clearing to null matters because a recycled card may still
        // hold a listener from an earlier row.
        if (!quizIsActive && !current.getFinished()) {

            viewHolder.cardView.setOnClickListener(null);

        } else {

            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendQuizRequest(current.getId());
                }
            });

        }

        // Only the last row gets the 21 dp bottom margin; every other row resets it to 0, since it
        // may be a recycled former last row.
        if (position == mQuizList.size() - 1) {
            ((RelativeLayout.LayoutParams) viewHolder.cardView.getLayoutParams()).bottomMargin = (int) Utils.convertDpToPixel(21);
        } else {
            ((RelativeLayout.LayoutParams) viewHolder.cardView.getLayoutParams()).bottomMargin = 0;
        }

        return convertView;

    }

    /**
     * Clearing the container first keeps rebinding from stacking icons. One icon is drawn per
     * result entry, then one oval per unanswered question.
     */
    private void addQuizProgress(LinearLayout container, String[] results, int left) {

        container.removeAllViews();

        container.setBackgroundColor(mColors.getLighterBackgroundColor());

        final int MARGIN = (int) Utils.convertDpToPixel(5);
        final int SIZE = (int) Utils.convertDpToPixel(20);

        boolean correct;

        for (int i = 0; i < results.length; i++) {

            // Boolean.valueOf yields true only for "true" in any case, so every other entry draws
            // a cross.
            correct = Boolean.valueOf(results[i]);

            ImageView imageView = new ImageView(mActivity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SIZE, SIZE);
            lp.rightMargin = MARGIN;
            lp.leftMargin = MARGIN;
            imageView.setLayoutParams(lp);

            if (correct) {
                imageView.setBackground(mActivity.getResources().getDrawable(R.drawable.right));
                // mutate keeps the tint on this icon's drawable instead of sharing it with other
                // drawables loaded from the same resource.
                imageView.getBackground().mutate().setColorFilter(mActivity.getResources().getColor(R.color.successColor), PorterDuff.Mode.SRC_ATOP);
            } else {
                imageView.setBackground(mActivity.getResources().getDrawable(R.drawable.wrong));
                imageView.getBackground().mutate().setColorFilter(mActivity.getResources().getColor(R.color.failColor), PorterDuff.Mode.SRC_ATOP);
            }

            container.addView(imageView);

        }

        // A zero or negative count adds no ovals, since the loop body never runs.
        if (left != 0) {
            for (int i = 0; i < left; i++) {

                ImageView imageView = new ImageView(mActivity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SIZE, SIZE);
                lp.rightMargin = MARGIN;
                lp.leftMargin = MARGIN;
                imageView.setLayoutParams(lp);
                imageView.setBackground(mActivity.getResources().getDrawable(R.drawable.oval));
                // Open slots use the oval drawable tinted with the corporate color at 25% alpha.
                imageView.getBackground().mutate().setColorFilter(mColors.changeAlpha(mColors.getCorporateBackgroundColor(), 0.25f), PorterDuff.Mode.SRC_ATOP);

                container.addView(imageView);

            }
        }

    }

    /**
     * Public so the notification retry can reuse it; every call builds a new request object for
     * the given id.
     */
    public void sendQuizRequest(final long quizId) {

        // An interrupted request sends the same id again through a fresh call.
        QuizRequest quizRequest = new QuizRequest(BaseRequest.eIndicator.full, "", true) {
            @Override
            protected void interrupted() {
                sendQuizRequest(quizId);
            }
        };

        // On timeout the id is remembered and an advice alert with a retry button is shown; its
        // positive button leads back here through onPositiveButtonPressed.
        quizRequest.setTimeoutCallback(new BaseRequest.TimeoutCallback() {
            @Override
            public void onTimeout() {

                mQuizID = quizId;
                mNotificationController.setType(NotificationConst.eNotificationType.SYSTEM).setTitle(L.get("generalui//alert//AlertTitle//alert_title_advice")).setMessage(L.get("generalui//alert//AlertMessage//alert_msg_internet_error")).setPositiveButtonText(L.get("generalui//button//btn_retry"));
                mNotificationController.show();
            }
        });

        quizRequest.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object params) {

                // A response of any kind clears the pending retry id; params of any other type
                // than QuizDataMapper are then ignored.
                mQuizID = -1;

                if (params instanceof QuizRequest.QuizDataMapper) {
                    final QuizRequest.QuizDataMapper response = (QuizRequest.QuizDataMapper) params;

                    final ModalListener quizModal = new ModalListener() {

                        @Override
                        public void onModalIsReady() {
                            // While the modal is open, button presses on the shared notification
                            // controller no longer reach this adapter's retry handler.
                            mNotificationController.removeNotificationButtonListener(QuizListViewAdapter.this);

                            //statusbar
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Window window = mActivity.getWindow();
                                window.setStatusBarColor(mColors.getCorporateColorDark());
                            }

                            ViewController.getInstance().setSlideOutMenuEnabled(false);
                            ViewController.getInstance().onModalIsReady();
                        }

                        @Override
                        public void onModalIsClosed() {
                            // On close the adapter listens again and re-fetches user data, whose
                            // 200 response re-queries the list so the cards reflect the attempt.
                            mNotificationController.addNotificationButtonListener(QuizListViewAdapter.this);
                            sendUserDataRequest();

                            //statusbar
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mActivity.getWindow().setStatusBarColor(mColors.getCorporateColorDark());
                            }

                            ViewController.getInstance().setSlideOutMenuEnabled(true);
                            ViewController.getInstance().setMenuClickEnabled(true);
                            ViewController.getInstance().onModalIsClosed();
                        }

                    };

                    QuizFragment quizFragment;
                    QuizResultsFragment quizResultsFragment;

                    //check if quiz has already ended
                    if (!response.isFinished()) {

                        quizFragment = new QuizFragment(response, quizModal);
                        ViewController.getInstance().addFragment(quizFragment, true, true, true);

                    } else if (response.isFinished()) {

                        quizResultsFragment = new QuizResultsFragment(response, quizModal);
                        ViewController.getInstance().addFragment(quizResultsFragment, true, true, true);

                    }

                }
            }
        });

        // Test for connection
        ConnectivityManager cm =
                (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without an active or connecting network no request is sent; the same alert as on timeout
        // is shown and the id is kept for retry.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if (isConnected) {
            quizRequest.execute(quizId);
        } else {

            mQuizID = quizId;
            mNotificationController.setType(NotificationConst.eNotificationType.SYSTEM).setTitle(L.get("generalui//alert//AlertTitle//alert_title_advice")).setMessage(L.get("generalui//alert//AlertMessage//alert_msg_internet_error")).setPositiveButtonText(L.get("generalui//button//btn_retry"));
            mNotificationController.show();

        }

    }

    /**
     * Runs only with a logged-in session; otherwise nothing is requested and the list is not
     * refreshed.
     */
    private void sendUserDataRequest() {

        if (SessionController.getInstance().isLoggedIn()) {

            UserDataRequest userDataRequest = new UserDataRequest(BaseRequest.eIndicator.notification, "", true) {
                @Override
                protected void interrupted() {
                    sendUserDataRequest();
                }
            };

            userDataRequest.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
                @Override
                public void callback(Object params) {
                    // params is cast to an int status code; only 200 re-queries the list, any
                    // other code leaves the rows unchanged.
                    if ((int) params == 200) {
                        notifyDataSetChanged();
                    }
                }
            });

            // Issued as a GET with no parameters.
            userDataRequest.execute(new UserDataRequest.ParamsContainer(null, BaseRequest.eReqType.GET));

        }

    }

    @Override
    public void onPositiveButtonPressed() {
        sendQuizRequest(mQuizID);
    }

    @Override
    public void onNegativeButtonPressed() {
        // Dismissing the alert drops the pending id, so no retry follows.
        mQuizID = -1;
    }

    /**
     * Counterpart to the registration made in the constructor and in onModalIsClosed.
     */
    public void removeNotificationBtnListener() {
        mNotificationController.removeNotificationButtonListener(this);
    }


    /**
     * One holder per inflated row, stored as the row's tag; its fields are filled once when the
     * row is inflated and reused on every later bind.
     */
    static class ViewHolder {

        MeaRegularTextView headline;
        MeaRegularTextView gamificationLabel;
        MeaRegularTextView participationLabel;
        MeaRegularTextView desciption;
        RelativeLayout quizDetailLayout;
        ImageView quizMarkImage;
        MeaRegularTextView questionCounterLabel;
        RelativeLayout timerLayout;
        ImageView timerImage;
        MeaRegularTextView timerLabel;
        ImageView pointsImage;
        MeaRegularTextView pointsLabel;
        ImageView quizBanner;
        RelativeLayout startQuizLayout;
        MeaRegularTextView startQuizLabel;
        RelativeLayout innerlayout;
        RelativeLayout entry;
        RelativeLayout overlay;
        LinearLayout quizProgressLayout;
        CardView cardView;

    }

}
