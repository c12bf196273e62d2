/*
 * Shows a web page in a WebView inside a fragment and fetches GET http(s) requests itself through
 * the OkHttp client from Connection, handing each successful body back to the WebView. The start
 * URL comes from a constructor or from a deep link string, which may get a session parameter
 * appended. shouldOverrideUrlLoading fills a history list that decides whether the toolbar shows a
 * back or a menu button, and whether hardware back moves inside the page or goes to the activity.
 * On KitKat and newer the WebView state is saved in onPause and restored in onStart; the URL and
 * back flag go into the instance state.
 */
package net.caldetra.mea.view.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torverex.sentry.Sentry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.interfaces.BackButtonListener;
import net.caldetra.mea.model.greenDao.WhiteListEntryDao;
import net.caldetra.mea.network.Connection;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.LinkToWebView;
import net.caldetra.mea.util.Log;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebViewFragment extends MeaFragment implements BackButtonListener {
    private final String TAG = WebViewFragment.class.getSimpleName();
    /**
     * Static, so every instance's getName returns the name last set by any instance.
     */
    private static String mName;
    private WebView mWebView;
    /**
     * URLs recorded by shouldOverrideUrlLoading; its size drives controlBackButtonVisibility and
     * backButtonPressed, and it survives view recreation because onCreateView only creates it when
     * null.
     */
    private List<String> mHistory;
    private String mLastURL;
    private boolean mFromDashboard;
    private WebViewClient mWebViewClient;
    /**
     * Holds the body stream of the latest successful intercepted response; each one overwrites it.
     */
    private InputStream inputStream = null;
    /**
     * Filled in onPause on KitKat and newer; when non-null, onStart restores from it instead of
     * loading mLastURL.
     */
    private Bundle mWebViewBundle;
    private boolean mBackButtonEnabled = false;
    private LinkToWebView.WebViewNotifier webViewNotifier;

    /**
     * lastURL is trimmed, so a null URL throws NullPointerException here.
     */
    public WebViewFragment(String lastURL, boolean backbutton, LinkToWebView.WebViewNotifier webViewNotifier){
        this.webViewNotifier = webViewNotifier;
        mLastURL = lastURL.trim();
        mBackButtonEnabled = backbutton;
        init();
    }

    public WebViewFragment(String lastURL, boolean backbutton){
        mLastURL = lastURL.trim();
        mBackButtonEnabled = backbutton;
        init();
    }

    /**
     * mLastURL stays null until initDeepLinkParams or onActivityCreated sets it.
     */
    public WebViewFragment(){}

    /**
     * Splits a Content-Type header into {mimeType, charset}; "text/html; charset=UTF-8" gives
     * {"text/html", "UTF-8"}, null input gives {null, null}, and only the first parameter is
     * checked, so "text/html; q=1; charset=x" leaves the charset null.
     */
    private String[] resolveContentType(String input){
        String[] res = new String[2];
        if (input == null){
            return res;
        }
        if (!input.contains(";")){
            res[0] = input;
        } else {
            res[0] = input.split(";")[0];
            String parameter = input.split(";")[1].trim();
            // The prefix match ignores case, but the charset value keeps its original case.
            if (parameter.toLowerCase(Locale.ROOT).startsWith("charset=")){
                res[1] = parameter.substring("charset=".length());
            }
        }

        Log.w(TAG, "content-type " + res[0] + ";" + res[1]);
        return res;
    }

    /**
     * Builds the client that onCreateView attaches; it must exist before onCreateView, which calls
     * this again if onDestroyView cleared it.
     */
    private void init(){
        mWebViewClient = new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                hideSmallSpinner();
                super.onPageFinished(view, url);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning super's result lets the WebView load the URL itself; the call only
                // records it.
                mLastURL = url;
                mHistory.add(mLastURL);
                controlBackButtonVisibility();
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only GET requests to URLs starting with "http", which includes https, are
                // fetched here; returning null lets the WebView load everything else itself.
                if (!request.getUrl().toString().startsWith("http") || !"GET".equals(request.getMethod())){
                    Log.e(TAG, "no valid url " + request.getUrl());
                    return null;
                }

                return interceptRequest(view, request.getUrl().toString(), request.getRequestHeaders());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (!url.startsWith("http")){
                    Log.e(TAG, "no valid url " + url);
                    return null;
                }

                return interceptRequest(view, url, null);
            }
        };
    }

    /**
     * Runs the request synchronously on the WebView's calling thread, copying the page's request
     * headers, and wraps a 2xx body as the response; on an IOException or a non-2xx code it
     * returns null and the WebView loads the URL itself.
     */
    private WebResourceResponse interceptRequest(WebView view, String url, Map<String, String> headers) {
        Log.e(TAG, "interceptRequest " + url);
        OkHttpClient mOkHttpClient = Connection.getSecureConnectionClient();
        Request.Builder builder = new Request.Builder();
        Request.Builder reqBuilder = builder.get().url(url);

        if (headers != null){
            for(Map.Entry<String, String> entry : headers.entrySet()){
                reqBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        Request request = reqBuilder.build();
        Call call = mOkHttpClient.newCall(request);
        if (!call.isExecuted()){
            try {
                Response response = call.execute();
                if (response.isSuccessful()){
                    // The WebView reads this stream to render the resource.
                    inputStream = response.body().byteStream();
                    String[] r = resolveContentType(response.header("Content-Type"));
                    return new WebResourceResponse(r[0], r[1], inputStream);
                } else {
                    Log.e(TAG, "request failed with " + response.code());
                }

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

        }

        Log.e(TAG, "already executed!");
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){
        Log.d(TAG, "onCreateView");
        if (mHistory == null) {
            mHistory = new ArrayList<>();
        }
        View layout = inflater.inflate(R.layout.webview_fragment, container, false);
        mWebView = (WebView) layout.findViewById(R.id.meaWebView);
        // onDestroyView sets the client to null, so a re-created view needs a new one.
        if (mWebViewClient == null) {
            init();
        }
        mWebView.setWebViewClient(mWebViewClient);
        // Hidden again by onPageFinished or onDestroyView.
        showSmallSpinner();

        return layout;
    }

    @Override
    public boolean initDeepLinkParams(String deeplinkString) {
        boolean success = false;
        Log.d(TAG, "resolve deeplink");

        try {
            String[] params = deeplinkString.split("/");
            if(params.length == 5){
                String url = URLDecoder.decode(params[4], "UTF-8");
                String name = URLDecoder.decode(params[3], "UTF-8");
                String type = params[2];
                if(type.equals("auth")){
                    String auth;

                    // The login identifier is used only for a logged-in user whose URL is in the
                    // white list table exactly; otherwise the UUID from GlobalPreferences is sent.
                    if (SessionController.getInstance().isLoggedIn() && DatabaseController.getDaoSession().getWhiteListEntryDao().queryBuilder().where(WhiteListEntryDao.Properties.Url.eq(url)).buildCount().count() > 0) {
                        auth = SessionController.getInstance().getLoginData().getIdentifier();
                    } else {
                        auth = GlobalPreferences.getInstance().getUUID();
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append(url);
                    if (url.contains("?")){
                        sb.append("&session=");
                    } else {
                        sb.append("?session=");
                    }
                    sb.append(auth);

                    url = sb.toString();
                }

                mLastURL = url;
                // Rebuilds the client so it is ready before the view is created.
                init();
                setName(name);
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;

    }

    @Override
    public void onStart(){
        Log.d(TAG, "onStart");
        super.onStart();
        mPiwikTracker.trackScreenView("web-view", mLastURL, mActivity.getApplicationContext());
        getView().setBackgroundColor(mColors.getBackgroundColor());
        // When fromDashboard is set, back always goes to the activity and never through page
        // history.
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            mFromDashboard = bundle.getBoolean("fromDashboard");
        }

        mViewController.setSlideOutMenuEnabled(false);
        enableMenuButton();
        mActivity.setBackButtonListener(this);

        setTitle(getName());

        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView.getSettings().setDatabasePath("/data/data/" + mWebView.getContext().getPackageName() + "/databases/");
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView.clearCache(false);
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The bundle is only filled on KitKat and newer, so a non-null bundle means the page is
        // restored rather than reloaded from mLastURL.
        if (mWebViewBundle == null) {
            mWebView.loadUrl(mLastURL);
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                mWebView.restoreState(mWebViewBundle);
        }
        controlBackButtonVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        // pauseTimers in onPause pauses timers of all WebViews in the process, so they are resumed
        // here.
        mWebView.resumeTimers();
    }

    @Override
    public void backButtonPressed() {

        // Goes back inside the page only with recorded history, when not opened from the dashboard
        // and when the WebView can go back; it removes the last entry to keep the list in step,
        // and otherwise the activity handles back.
        if(mHistory.size() > 0 && !mFromDashboard && mWebView.canGoBack()) {
            mWebView.goBack();
            mHistory.remove(mHistory.size()-1);
            controlBackButtonVisibility();
        } else {
            mActivity.handleBackButton();
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // The slide-out menu comes back only when a convention is selected; onStart disabled it.
        if(!mGlobalPreferences.getCurrentConventionString().isEmpty()){
            mViewController.setSlideOutMenuEnabled(true);
        }
        mActivity.removeBackButtonListener(this);
        mWebView.destroy();
        // Cleared so onCreateView builds a fresh client for the next view.
        mWebViewClient = null;
        hideSmallSpinner();

        /**webview close Listener**/
        if (webViewNotifier != null) {
            webViewNotifier.closedWebView();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebViewBundle = new Bundle();
            mWebView.saveState(mWebViewBundle);
        }
        mWebView.pauseTimers();
        super.onPause();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name){
        mName = name;
    }

    /**
     * Two or more entries show back; one entry shows back or menu depending on mBackButtonEnabled;
     * with none, back is shown only when the flag is set and otherwise the button is left as it
     * is.
     */
    private void controlBackButtonVisibility(){

        if (mHistory.size() > 1){
            enableBackButton();
        } else if (mHistory.size() == 1 && mBackButtonEnabled) {
            enableBackButton();
        } else if (mHistory.size() == 1 && !mBackButtonEnabled){
            enableMenuButton();
        } else {
            if (mBackButtonEnabled) {
                enableBackButton();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty URL is saved, together with the back flag, for onActivityCreated to
        // read.
        if(mLastURL != null && !mLastURL.isEmpty()) {
            outState.putString("lastURL", mLastURL);
            outState.putBoolean("backbutton", mBackButtonEnabled);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation this runs after onCreateView and replaces its client with one that has
        // no shouldInterceptRequest, so requests then go through the WebView's own loading.
        if(savedInstanceState != null) {
            mLastURL = savedInstanceState.getString("lastURL");
            mBackButtonEnabled = savedInstanceState.getBoolean("backbutton");
            mWebViewClient = new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    hideSmallSpinner();
                    super.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    mLastURL = url;
                    mHistory.add(mLastURL);
                    controlBackButtonVisibility();
                    return super.shouldOverrideUrlLoading(view, url);
                }
            };
            mWebView.setWebViewClient(mWebViewClient);

        }
    }

    /**
     * Sends msg as a warning-level event stamped with the current time.
     */
    private void sendSentryEvent(String msg){
        Sentry.SentryEventBuilder builder = new Sentry.SentryEventBuilder()
                .setMessage(msg)
                .setTimestamp(System.currentTimeMillis())
                .setLevel(Sentry.SentryEventLevel.WARNING);
        Sentry.captureEvent(builder);
    }
}
