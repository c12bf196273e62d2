package net.caldetra.mea.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Small value objects the requests map server replies onto.
 */
public class RequestMapperObjects {

    /**
     * Rank and score of the user. Whole replies (votings, visits, person scans, wall of ideas) are
     * mapped onto it, with the ranking under "profile"; the user-data reply maps its "profile"
     * object directly. Keys the class does not map are skipped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RankingProfileEntity implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Null when the reply carries no value.
         */
        @JsonProperty("person_rank")
        private Integer rank;

        @JsonProperty("person_score")
        private Integer score;

        /**
         * The ranking of a whole reply; null when this object is the ranking itself.
         */
        @JsonProperty("profile")
        private RankingProfileEntity profile;

        public Integer getRank() {
            return rank;
        }

        public void setRank(Integer rank) {
            this.rank = rank;
        }

        public Integer getScore() {
            return score;
        }

        public void setScore(Integer score) {
            this.score = score;
        }

        public RankingProfileEntity getProfile() {
            return profile;
        }

        public void setProfile(RankingProfileEntity profile) {
            this.profile = profile;
        }

        /**
         * The ranking itself: the nested "profile" of a whole reply, otherwise this object.
         */
        public RankingProfileEntity getSelfInstance() {
            return profile != null ? profile : this;
        }
    }

    /**
     * Version numbers the server holds (see VersionRequest). An error code of -1 means the check
     * went through.
     */
    public static class VersionEntity {

        public enum eVersionsType {
            eConvention,
            eGlobal
        }

        private final eVersionsType mType;
        private final int mPersonsVersion;
        private final int mOfflineDataVersion;
        private final int mConfigurationVersion;
        private final String mAppVersion;
        private final String mAppLink;
        /**
         * Null when the server sends no timestamp.
         */
        private final Long mChatUnixTS;
        private final Long mUserDataUnixTS;
        private int mErrorCode = -1;

        public VersionEntity(eVersionsType type, int personsVersion, int offlineDataVersion, int configurationVersion,
                             String appVersion, String appLink, Long chatUnixTS, Long userDataUnixTS) {
            mType = type;
            mPersonsVersion = personsVersion;
            mOfflineDataVersion = offlineDataVersion;
            mConfigurationVersion = configurationVersion;
            mAppVersion = appVersion;
            mAppLink = appLink;
            mChatUnixTS = chatUnixTS;
            mUserDataUnixTS = userDataUnixTS;
        }

        public eVersionsType getType() {
            return mType;
        }

        public int getPersonsVersion() {
            return mPersonsVersion;
        }

        public int getOfflineDataVersion() {
            return mOfflineDataVersion;
        }

        public int getConfigurationVersion() {
            return mConfigurationVersion;
        }

        public String getAppVersion() {
            return mAppVersion;
        }

        public String getAppLink() {
            return mAppLink;
        }

        public Long getChatUnixTS() {
            return mChatUnixTS;
        }

        public Long getUserDataUnixTS() {
            return mUserDataUnixTS;
        }

        /**
         * -1 = ok, otherwise the status of the failed check.
         */
        public int getErrorCode() {
            return mErrorCode;
        }

        public void setErrorCode(int errorCode) {
            mErrorCode = errorCode;
        }
    }
}
