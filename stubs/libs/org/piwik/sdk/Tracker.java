/*
 * Stand-in for the Piwik Android SDK (not served by any registry): queues hits and sends them to
 * the tracking endpoint at the dispatch interval, on a background thread, through the
 * dispatcher's SecureHttpsClient. One hit goes as GET {apiUrl}?{params}, several as one POST of
 * {"requests":["?{params}",...]} (the bulk form of the Piwik tracking API). The endpoint follows
 * the app's server setting (net.caldetra.mea.network.ServerUrl).
 */
package org.piwik.sdk;

import net.caldetra.mea.network.ServerUrl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.piwik.sdk.dispatcher.SecureHttpsClient;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Tracker {

    private static final ScheduledExecutorService sDispatcher = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Piwik-Dispatcher");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Piwik mPiwik;
    private final TrackerConfig mConfig;
    private final String mVisitorId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    private final Random mRandom = new Random();
    private final List<String> mQueue = new ArrayList<>();

    /**
     * Milliseconds; 0 sends every hit at once, a negative value only queues.
     */
    private long mDispatchInterval = 120000;
    private ScheduledFuture<?> mSchedule;

    private final Runnable mDispatchRunnable = new Runnable() {
        @Override
        public void run() {
            dispatch();
        }
    };

    Tracker(Piwik piwik, TrackerConfig config) {
        mPiwik = piwik;
        mConfig = config;
        schedule();
    }

    public synchronized Tracker setDispatchInterval(long dispatchInterval) {
        mDispatchInterval = dispatchInterval;
        schedule();
        return this;
    }

    /**
     * Adds the tracker's own parameters (site, visitor, absolute url) and queues the hit.
     */
    public Tracker track(TrackMe trackMe) {
        TrackMe hit = new TrackMe(trackMe);
        // Only idsite, rec, apiv, _id, rand and the absolute url are added here. The SDK's own
        // Tracker also fills in device values such as screen resolution, user agent and language
        // before it queues a hit.
        hit.set("idsite", String.valueOf(mConfig.getSiteId()));
        hit.set("rec", "1");
        hit.set("apiv", "1");
        hit.set("_id", mVisitorId);
        hit.set("rand", String.valueOf(mRandom.nextInt(100000)));
        String path = hit.get("url");
        if (path != null && !path.startsWith("http")) {
            hit.set("url", "http://" + mPiwik.getApplicationDomain() + (path.startsWith("/") ? "" : "/") + path);
        }
        synchronized (mQueue) {
            mQueue.add(toQuery(hit.toMap()));
        }
        if (mDispatchInterval == 0) {
            sDispatcher.execute(mDispatchRunnable);
        }
        return this;
    }

    private synchronized void schedule() {
        if (mSchedule != null) {
            mSchedule.cancel(false);
            mSchedule = null;
        }
        if (mDispatchInterval > 0) {
            mSchedule = sDispatcher.scheduleWithFixedDelay(mDispatchRunnable, mDispatchInterval, mDispatchInterval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Sends the queued hits; on failure they go back to the front of the queue for the next round.
     */
    private void dispatch() {
        List<String> hits;
        synchronized (mQueue) {
            if (mQueue.isEmpty()) {
                return;
            }
            hits = new ArrayList<>(mQueue);
            mQueue.clear();
        }

        boolean sent = false;
        try {
            String apiUrl = ServerUrl.rewrite(mConfig.getApiUrl());
            SecureHttpsClient secureClient = new SecureHttpsClient(new HashMap<String, String>());
            Request request;
            if (hits.size() == 1) {
                request = secureClient.buildRequest(new URL(apiUrl + "?" + hits.get(0)), null);
            } else {
                JSONArray requests = new JSONArray();
                for (String hit : hits) {
                    requests.put("?" + hit);
                }
                JSONObject bulk = new JSONObject();
                bulk.put("requests", requests);
                request = secureClient.buildRequest(new URL(apiUrl),
                        RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bulk.toString()));
            }
            OkHttpClient client = Piwik.usingTlsModification ? secureClient.getSecureClient() : new OkHttpClient();
            Response response = client.newCall(request).execute();
            sent = response.isSuccessful();
            response.close();
        } catch (Exception e) {
            sent = false;
        }

        if (!sent) {
            synchronized (mQueue) {
                mQueue.addAll(0, hits);
            }
        }
    }

    private static String toQuery(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException ignored) {
        }
        return query.toString();
    }
}
