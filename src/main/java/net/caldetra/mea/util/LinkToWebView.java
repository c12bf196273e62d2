package net.caldetra.mea.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.view.fragments.WebViewFragment;

/**
 * Link handling of a text: web links open in the app's WebViewFragment (on the back stack), app
 * deep links open their screen, other links (mailto:, tel:, ...) go to the system. While a web view
 * opened from this text is shown, further taps do not open a second one.
 */
public class LinkToWebView extends LinkMovementMethod {
    private static final String TAG = LinkToWebView.class.getSimpleName();

    /** Told when the web view opened from a link is closed. */
    public interface WebViewNotifier {
        void closedWebView();
    }

    private final FragmentManager mFragmentManager;
    private final String mTrackingInfo;
    private boolean mWebViewOpen;
    private final WebViewNotifier mNotifier = new WebViewNotifier() {
        @Override
        public void closedWebView() {
            mWebViewOpen = false;
        }
    };

    public LinkToWebView(FragmentManager fragmentManager) {
        this(fragmentManager, null, null);
    }

    /** The tracking infos name where the link was found (e.g. "Event: 12", "ConventionId: 3"). */
    public LinkToWebView(FragmentManager fragmentManager, String trackingInfo1, String trackingInfo2) {
        mFragmentManager = fragmentManager;
        mTrackingInfo = trackingInfo1 == null ? "" : trackingInfo1 + ", " + trackingInfo2;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
        if (links.length == 0) {
            return super.onTouchEvent(widget, buffer, event);
        }
        openLink(widget, links[0].getURL());
        return true;
    }

    private void openLink(TextView widget, String url) {
        Log.d(TAG, "link " + url + " " + mTrackingInfo);
        if (url.startsWith(ViewController.DEEP_LINK_SCHEME + "://")) {
            ViewController.getInstance().deepLinkNavigation(url);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            if (!mWebViewOpen) {
                mWebViewOpen = true;
                String tag = WebViewFragment.class.getName();
                ViewController.getInstance().performFragmentTransaction(mFragmentManager.beginTransaction()
                        .replace(R.id.mainView, new WebViewFragment(url, true, mNotifier), tag).addToBackStack(tag));
            }
        } else {
            try {
                widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no app for " + url);
            }
        }
    }
}
