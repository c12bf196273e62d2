/*
 * Downloads an image from the first URL argument, decodes it into a Bitmap and, once done,
 * notifies an optional callback. Any failure yields null instead of an exception.
 */
package net.caldetra.mea.network.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

@Deprecated
public abstract class DownloadImageTask extends BaseRequest<String, Void, Bitmap> {


    public interface Callback {
        void callback();
    }
    private Callback callback;

// ------------------------------------------>

    public DownloadImageTask() { super(); }

// ------------------------------------------>

    @Override
    protected Bitmap doInBackground(String... urls) {
        super.doInBackground(urls);

        // Only the first URL is used; calling with no arguments throws
        // ArrayIndexOutOfBoundsException.
        String url = urls[0];

        Bitmap icon = null;
        try {
            InputStream in = new URL(url).openStream();
            // decodeStream returns null for bytes it cannot decode, and any exception also leaves
            // icon null.
            icon = BitmapFactory.decodeStream(in);
        } catch (Exception ignore) {/* FAIL SILENTLY */}

        return icon;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);

        // The callback gets no bitmap and fires even when the result is null.
        if (callback != null) {
            callback.callback();
        }
    }

// ------------------------------------------>

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
