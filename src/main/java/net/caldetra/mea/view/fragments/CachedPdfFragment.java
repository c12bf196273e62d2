/*
 * Displays a PDF that comes either from a Document record loaded by id or from a plain URL, and
 * caches it as a file under the app's root directory. On each resume, checkStateAndStartLoading
 * resets the views and calls processLoadedDocument. That method checks the .pdf suffix, then shows
 * the cached file or, when online, asks the network controller to download it.
 * onNetworkTaskFinished matches the finished download by its file or URL string, unregisters the
 * listener and runs processLoadedDocument again to look for the file. A share button hands the
 * file to an external PDF viewer, and rotating to landscape hides the title bar and toggles
 * immersive mode, which leaving in landscape undoes.
 */
package net.caldetra.mea.view.fragments;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.torverex.sentry.Sentry;

import java.io.File;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.manager.MeaConnectionManager;
import net.caldetra.mea.image.ImageLoader;
import net.caldetra.mea.interfaces.BackButtonListener;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.model.greenDao.Document;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.util.Log;

public class CachedPdfFragment extends MeaFragment implements NetworkControllerListener, BackButtonListener {

    private static final String TAG = "CachedPdfFragment";
    private static String mName;
    private MeaConnectionManager mMeaConnectionManager;
    private Document mDocument;
    /**
     * Static, so all instances share these two views; checkStateAndStartLoading fetches both again
     * from this fragment's layout on every resume before they are used.
     */
    private static PDFView pdfview;
    private static ProgressBar loadingProgressCircle;
    private RelativeLayout mLayout;
    private File mDocumentFile;
    /**
     * True only for a non-empty URL; otherwise mDocument drives every path. A null or empty URL
     * leaves both mDocument and mPdfUrl null, so checkStateAndStartLoading ends in errorHandling.
     */
    private boolean mIsUrl = false;
    private String mPdfUrl;
    /**
     * Tracks whether a rotation to landscape switched immersive mode on, so onPause and
     * backButtonPressed can switch it off again.
     */
    private boolean mLandscape = false;
    /**
     * Set when the share button opens an external viewer; checkStateAndStartLoading reads it on
     * the next resume.
     */
    private boolean mBackFromPdfActivity;

    public CachedPdfFragment(long documentID) {
        mDocument = mDaoSession.getDocumentDao().load(documentID);
    }

    public CachedPdfFragment(String pdfUrl) {
        if(pdfUrl != null && !pdfUrl.isEmpty()) {
            mPdfUrl = pdfUrl;
            mIsUrl = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mLayout = (RelativeLayout) inflater.inflate(R.layout.cached_document_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getBackgroundColor());
        mMeaConnectionManager = MeaConnectionManager.getInstance();
        // Registers for back presses; backButtonPressed unregisters before delegating to the base
        // handler.
        mActivity.setBackButtonListener(this);
        return mLayout;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        enableBackButton();
        checkStateAndStartLoading();
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Uses the PDF view found in the last onResume.
        pdfview.resetZoom();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            mLayout.findViewById(R.id.titleBar).setVisibility(View.GONE);
        } else {
            mLayout.findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
        }
        // A change of orientation flips mLandscape and the immersive flags together.
        // backButtonPressed relies on mLandscape to undo the immersive state.
        if (mLandscape != (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            mLandscape = !mLandscape;
            toggleHideBar();
        }
    }

    /**
     * Reads the immersive-sticky bit from the decor view: if it is set, the fullscreen window flag
     * is cleared and force-not-fullscreen is added, otherwise the reverse. The hide-navigation,
     * fullscreen and immersive-sticky UI bits are then each flipped with XOR where the API level
     * has them, so two calls in a row restore the UI flags.
     */
    public void toggleHideBar() {
        int uiOptions = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;

        // OR-ing in the bit leaves the value unchanged only when the bit is already set.
        boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);

        if (isImmersiveModeEnabled) {
            Log.i(TAG, "Turning immersive mode mode off. ");
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            Log.i(TAG, "Turning immersive mode mode on.");
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        // Each bit is flipped only on API levels that define it; on older devices that step is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getActivity().getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }


    @Override
    public void onPause() {
        // Leaving while in landscape runs the back handler, so immersive mode is undone; the back
        // handler also unregisters the back listener and calls handleBackButton.
        if (mLandscape) {
            backButtonPressed();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // Stops callbacks for a download that is still running after the view is gone.
        mNetworkController.removeNetworkListener(this);
        super.onDestroyView();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public void onNetworkTaskFinished(EEventType networkEvent, Object... results) {
        // The first result is cast to String: either the file string or URL that was downloaded,
        // or "-1" on failure.
        String result = (String) results[0]; // result is the called object or the error flag

        // Results that arrive after the activity is destroyed or has saved its state are ignored,
        // so no toast or back navigation happens then.
        if(mActivity != null && !mActivity.isDestroyed() && !mActivity.isActivityStateIsSaved()) {

            // On failure an error toast is shown and back navigation is handled.
            if (result.equals("-1")) {
                Toast.makeText(mActivity, mActivity.getResources().getText(R.string.errDlDoc), Toast.LENGTH_LONG).show();

                handleBackButton();
            }

            if (!mIsUrl) {
                // Only the download this fragment asked for counts: the result must equal the same
                // string that was passed to handleRequest.
                if (networkEvent == EEventType.downloadSingleDocument && result.equals(mDocument.getDocument_file())) {
                    afterDocumentRequest();
                }
            } else {
                if (networkEvent == EEventType.downloadSingleDocument && result.equals(mPdfUrl)) {
                    afterDocumentRequest();
                }
            }
        }
    }

    private void processLoadedDocument() {
        String documentUrl;

        if(!mIsUrl) {
            documentUrl = mDocument.getDocument_file();
        } else {
            documentUrl = mPdfUrl;
        }

        // Example: "files/a.PDF" passes, while "files/a.pdf?x=1" and the literal string "null"
        // fail and are reported as a warning before errorHandling.
        if(documentUrl != null && !documentUrl.equals("null") && (documentUrl.endsWith(".pdf") || documentUrl.endsWith(".PDF"))) {
            loadDocument();

            // A cached file is shown at once; otherwise a download starts, and when it finishes
            // this method runs again through afterDocumentRequest.
            if (mDocumentFile != null && mDocumentFile.exists()) {
                showCachedDocument();
                if(!mIsUrl) {
                    Log.d(TAG, "*** Document " + mDocument.getDocument_name() + " loaded from file system ***");
                }
            } else {
                startDocumentRequest();
                if(!mIsUrl) {
                    Log.d(TAG, "*** Load Document " + mDocument.getDocument_name() + " from backend into file system ***");
                }
            }
        } else {
            Sentry.captureEvent(new Sentry.SentryEventBuilder()
                    .setLevel(Sentry.SentryEventLevel.WARNING)
                    .setMessage("Invalid Document " + documentUrl));
            errorHandling();
        }
    }

    private void startDocumentRequest() {
        // When offline, nothing is requested and the progress circle stays visible.
        boolean doRequest = mMeaConnectionManager.isNetworkConnected();

        if (doRequest) {
            // Registered only when a request is made; afterDocumentRequest and onDestroyView
            // remove it.
            mNetworkController.addNetworkListener(this);

            if(!mIsUrl) {
                mNetworkController.handleRequest(EEventType.downloadSingleDocument, mDocument.getDocument_file());
            } else {
                mNetworkController.handleRequest(EEventType.downloadSingleDocument, mPdfUrl);
            }
        }
    }

    private void showCachedDocument() {
        loadingProgressCircle.setVisibility(View.GONE);
        pdfview.setVisibility(View.VISIBLE);
        enableBackButton();
        // Renders from page 0 with vertical swiping and double-tap enabled and annotation
        // rendering turned off.
        pdfview.fromFile(mDocumentFile).defaultPage(0).enableSwipe(true)
                .enableDoubletap(true)
                .enableAnnotationRendering(false)
                .swipeVertical(true)
                .load();

        enableRightMultiPurposeButton(R.drawable.ic_share_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes the next onResume pop this fragment instead of loading it again.
                mBackFromPdfActivity = true;
                Intent intent = new Intent(Intent.ACTION_VIEW);

                // The file is exposed through a FileProvider whose authority is the package name
                // plus ".provider"; read permission is granted on the intent so that the viewer
                // can open it.
                Uri docUri = FileProvider.getUriForFile(
                        mActivity,
                        mActivity.getApplicationContext()
                                .getPackageName() + ".provider",
                        mDocumentFile);

                intent.setDataAndType(docUri, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                PackageManager pm = mActivity.getPackageManager();
                List<ResolveInfo> appsList = pm.queryIntentActivities(intent,
                        0);
                // Starts the activity only when some app can handle the intent, since
                // startActivity throws ActivityNotFoundException otherwise.
                if (appsList.size() > 0) {
                    mActivity.startActivity(intent);
                }
                else {
                    Toast.makeText(
                            mActivity,
                            "No PDF-Reader installed",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void loadDocument() {
        String path;
        File cachedDocsDir = new File(AppSettings.rootDir + "/CachedDocuments/");
        //Check if already exists
        if (!cachedDocsDir.exists()){
            //If not, create those
            String[] folders = new String[]{"/CachedDocuments/"};
            // createDirs returns the number of failed folders, so the log shows how many folders
            // were created.
            int createFails = ImageLoader.createDirs(AppSettings.rootDir, folders);
            Log.d(TAG, folders.length - createFails + " External Directories Successfully Created");
        }

        if(!mIsUrl) {
            // The file name is the hashCode of the document file string or URL, so the same string
            // always maps to the same cached file; a negative hash simply gives a name such as
            // -42.pdf.
            path = AppSettings.rootDir + "/CachedDocuments/" + mDocument.getDocument_file().hashCode() + ".pdf";
        } else {
            path = AppSettings.rootDir + "/CachedDocuments/" + mPdfUrl.hashCode() + ".pdf";
        }

        mDocumentFile = new File(path);
    }

    private void afterDocumentRequest() {
        // Unregisters first, so any repeat request made inside processLoadedDocument registers
        // again on its own.
        mNetworkController.removeNetworkListener(this);
        processLoadedDocument();
    }

    private void checkStateAndStartLoading() {
        // The static view fields are refreshed from this layout on every resume before anything
        // uses them.
        pdfview = (PDFView) mLayout.findViewById(R.id.pdfView);
        pdfview.setVisibility(View.GONE);
        loadingProgressCircle = (ProgressBar) mLayout.findViewById(R.id.loadingProgressCircle);
        loadingProgressCircle.setVisibility(View.VISIBLE);

        if(mIsUrl) {
            // Coming back from the external viewer closes this screen instead of showing the PDF
            // again.
            if(!mBackFromPdfActivity) {
                mPiwikTracker.trackScreenView("document-detail/" + mPdfUrl, mPdfUrl, mActivity.getApplicationContext());
                setTitle(mPdfUrl);
                processLoadedDocument();
            } else {
                getFragmentManager().popBackStack();
            }
        } else {
            if(mDocument != null) {
                if(!mBackFromPdfActivity) {
                    mPiwikTracker.trackScreenView("document-detail/" + mDocument.getId(), mDocument.getDocument_name(), mActivity.getApplicationContext());
                    setTitle(mDocument.getDocument_name());
                    processLoadedDocument();
                } else {
                    getFragmentManager().popBackStack();
                }
            } else {
                errorHandling();
            }
        }
    }

    @Override
    public void backButtonPressed() {
        // Restores the normal UI before leaving if a rotation had turned immersive mode on.
        if(mLandscape) {
            toggleHideBar();
            mLandscape = false;
        }
        mActivity.removeBackButtonListener(this);
        super.handleBackButton();
    }
}
