/*
 * Stand-in for the Piwik Android SDK (not served by any registry): the builder for screen hits.
 */
package org.piwik.sdk.extra;

import org.piwik.sdk.TrackMe;

public class TrackHelper {

    /**
     * Parameters every hit built here starts from (the visit variables).
     */
    private final TrackMe mBaseTrackMe;

    private TrackHelper(TrackMe baseTrackMe) {
        mBaseTrackMe = baseTrackMe;
    }

    public static TrackHelper track() {
        return new TrackHelper(new TrackMe());
    }

    /**
     * Visit-scoped variables ("_cvar"), sent with every later hit of this helper.
     */
    public TrackHelper visitVariables(CustomVariables customVariables) {
        mBaseTrackMe.set("_cvar", customVariables.toString());
        return this;
    }

    /**
     * @param path the screen path, tracked as the url http://{package}/{path}
     */
    public Screen screen(String path) {
        return new Screen(this, path);
    }

    public static class Screen {
        private final TrackHelper mHelper;
        private final String mPath;
        private final CustomVariables mCustomVariables = new CustomVariables();
        private String mTitle;

        Screen(TrackHelper helper, String path) {
            mHelper = helper;
            mPath = path;
        }

        /**
         * A screen-scoped variable ("cvar").
         */
        public Screen variable(int index, String name, String value) {
            mCustomVariables.put(index, name, value);
            return this;
        }

        /**
         * The action name; without it the server names the hit by its url.
         */
        public Screen title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * @return the hit, or null without a path
         */
        public TrackMe build() {
            if (mPath == null) {
                return null;
            }
            TrackMe trackMe = new TrackMe(mHelper.mBaseTrackMe)
                    .set("url", mPath)
                    .set("action_name", mTitle);
            if (!mCustomVariables.isEmpty()) {
                trackMe.set("cvar", mCustomVariables.toString());
            }
            return trackMe;
        }
    }
}
