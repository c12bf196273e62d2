/*
 * Stand-in for the Piwik Android SDK (not served by any registry): where a tracker sends its hits.
 */
package org.piwik.sdk;

public class TrackerConfig {

    private final String mApiUrl;
    private final int mSiteId;
    private final String mTrackerName;

    /**
     * @param apiUrl      the tracking endpoint, e.g. https://host/piwik.php
     * @param siteId      the site id ("idsite") of the app
     * @param trackerName a name for the tracker
     */
    public TrackerConfig(String apiUrl, int siteId, String trackerName) {
        mApiUrl = apiUrl;
        mSiteId = siteId;
        mTrackerName = trackerName;
    }

    public String getApiUrl() {
        return mApiUrl;
    }

    public int getSiteId() {
        return mSiteId;
    }

    public String getTrackerName() {
        return mTrackerName;
    }
}
