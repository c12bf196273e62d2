package net.caldetra.mea.constants;

/** The typed requests NetworkController runs and reports to its listeners. */
public enum EEventType {
    getMembers,
    getVersions,
    getOfflineData,
    getConvention,
    getConfiguration,
    getWeather,
    downloadSingleDocument,
    downloadSingleImage,
    getEventSurvey,
    getWOIPostFeed,
    postQuestion,
    postRating,
    validateToken,
    globalConfig,
    getConfigVersion,
    getOfflineDataVersion,
    getAppVersion,
    getAppV,
    downloadConfigurationPictures
}
