/*
 * Runs each image download as its own background task on the shared thread pool, and keeps the
 * running tasks in a static list so they can all be cancelled together. A task that finds its
 * target file already present succeeds at once, while a failed or cancelled download deletes the
 * file it was writing.
 */
package net.caldetra.mea.image;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.util.Log;

/**
 * Downloads single images in the background into rootDir/CashedPictures, named by the hashCode of
 * their url, like the configuration pictures. A file that already exists is not loaded again.
 */
public class ImageRequest extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = ImageRequest.class.getSimpleName();
    private static final String FOLDER = "/CashedPictures/";

    /**
     * Shared between the caller's thread and the task callbacks, so every access locks on the list
     * itself.
     */
    private static final List<ImageRequest> sRunning = new ArrayList<>();

    private final String mUrl;
    /**
     * Set only when the file existed before this task, so cancelling then keeps that earlier file.
     */
    private volatile boolean mCached = false;

    private ImageRequest(String url) {
        mUrl = url;
    }

    public static void startDownload(String url) {
        // An empty url, a null url or the text "null" starts no task.
        if (url == null || url.isEmpty() || url.equals("null")) {
            return;
        }
        ImageRequest request = new ImageRequest(url);
        synchronized (sRunning) {
            sRunning.add(request);
        }
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels every running download; a partly written file is removed.
     */
    public static void cancelAll() {
        synchronized (sRunning) {
            for (ImageRequest request : sRunning) {
                request.cancel(true);
            }
            // Cleared here, so the later removal in onCancelled finds nothing.
            sRunning.clear();
        }
    }

    private static String getFilePath(String url) {
        return AppSettings.rootDir + FOLDER + url.hashCode();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File file = new File(getFilePath(mUrl));
        if (file.exists()) {
            mCached = true;
            return true;
        }
        // Creates the folder under rootDir if needed before writing.
        file.getParentFile().mkdirs();
        // The callback cancels whatever task it is handed unless that task is already cancelled.
        return ImageLoader.downloadAndSaveFile(mUrl, file.getPath(), new NetworkController.iCancel() {
            @Override
            public void cancelTask(AsyncTask task) {
                if (!task.isCancelled()) {
                    task.cancel(true);
                }
            }
        }, this);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Log.d(TAG, "image " + mUrl + " loaded: " + success);
        if (!success) {
            new File(getFilePath(mUrl)).delete();
        }
        synchronized (sRunning) {
            sRunning.remove(this);
        }
    }

    @Override
    protected void onCancelled() {
        if (!mCached) {
            new File(getFilePath(mUrl)).delete();
        }
        synchronized (sRunning) {
            sRunning.remove(this);
        }
    }
}
