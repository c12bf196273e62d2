/*
 * Every accessor goes through prefs(), which looks up the application's SharedPreferences anew on
 * each call, and most go through key(), which joins a base name, '#' and a convention id. Writes
 * use apply(), so the in-memory values change at once while the disk write happens in the
 * background. currentKey binds a name to whatever getCurrentConventionString returns at call time,
 * so per-convention reads and the id-less config writes depend on setCurrentConvention having been
 * called first. Lookups fall back in three ways. getCurrentOrGlobal treats an empty string as
 * missing, getConfigString and getConfigBoolean treat only an absent key as missing, and plain
 * currentKey getters have no fallback at all.
 */
package net.caldetra.mea.settings;

import android.content.Context;
import android.content.SharedPreferences;

import net.caldetra.mea.controll.Controller;

import java.util.Locale;
import java.util.UUID;

/**
 * The app's settings, kept in the SharedPreferences of the application. A value whose setter takes
 * a convention id is kept per convention (key "name#id"; the id "" is the global configuration) and
 * read for the current convention by the getter without id. Configuration values whose setter takes
 * no id are kept for the current convention (the configuration request always loads the current
 * one) and read for it, falling back to the global configuration. The app's own state (device id,
 * version check, pending syncs) is kept once. The current convention is a string, "" = none.
 */
public class GlobalPreferences {

    /**
     * Name of the single SharedPreferences file that holds every key below.
     */
    private static final String PREFS = "global_preferences";
    /** Minimum time between two version checks and two chat pulls. */
    private static final long VERSION_CHECK_INTERVAL_MS = 60 * 1000L;
    /**
     * In seconds, not milliseconds, because canPullChat compares it against unix seconds.
     */
    private static final long CHAT_PULL_INTERVAL_S = 60L;

    /**
     * Stored under the bare name without '#', so clearConventionHistory can never remove it.
     */
    private static final String CURRENT_CONVENTION = "current_convention";
    /**
     * UUID_KEY through BEACON_INFO_SHOWED, apart from WLAN_POPUP_SHOWN, are used under their bare
     * names and kept once per installation.
     */
    private static final String UUID_KEY = "uuid";
    private static final String LAST_VERSION_CHECK = "last_version_check";
    private static final String APP_VERSION = "app_version";
    private static final String APP_LINK = "app_link";
    private static final String MEMBER_ID_FOR_SERVICE = "member_id_for_service";
    private static final String NEED_PROFILE_DB_SYNC = "need_profile_db_sync";
    private static final String NEED_USER_DATA_SYNC = "need_user_data_sync";
    private static final String NEED_CHAT_SYNC_MIG = "need_chat_sync_mig";
    private static final String USER_ALLOWS_BEACON = "user_allows_beacon";
    private static final String BEACON_INFO_SHOWED = "beacon_info_showed";
    /**
     * Unlike its neighbours, this flag is combined with the current convention through currentKey.
     */
    private static final String WLAN_POPUP_SHOWN = "wlan_popup_shown";
    /**
     * From here to PASSWORD_REGEX the names are used only through the config helpers. They are
     * stored as name#currentConvention and read with the global fallback.
     */
    private static final String LOGIN_ENABLED = "login_enabled";
    private static final String LOGIN_REQUIRED_ENABLED = "login_required_enabled";
    private static final String REGISTER_ENABLED = "register_enabled";
    private static final String RECOVER_PW_ENABLED = "recover_pw_enabled";
    private static final String STARTSCREEN_IMAGE = "startscreen_image";
    private static final String SPLASHSCREEN_IMAGE = "splashscreen_image";
    private static final String WLAN_INFO = "wlan_info";
    private static final String APPROVAL = "approval";
    private static final String IMPRINT = "imprint";
    private static final String POLICY = "policy";
    private static final String SETUP_INFOTEXT = "setup_infotext";
    private static final String SETUP_INFOTEXT_ENABLED = "setup_infotext_enabled";
    private static final String WLAN_POPUP_ENABLED = "wlan_popup_enabled";
    private static final String SINGLE_EVENT = "single_event";
    private static final String TRACKING_CODE = "tracking_code";
    private static final String PIWIK_SERVER = "piwik_server";
    private static final String PIWIK_ID = "piwik_id";
    private static final String BRANDING_MEA_LOGO_START = "branding_mea_logo_start";
    private static final String BRANDING_SHOW_REALIZATION = "branding_show_realization";
    private static final String BRANDING_MEA_FOOTER = "branding_mea_footer";
    private static final String PASSWORD_REGEX = "password_regex";

    // per convention
    private static final String LANGUAGE = "language";
    private static final String DATE_FORMAT = "date_format";
    private static final String TIME_FORMAT = "time_format";
    private static final String LOCALIZATION = "localization";
    /**
     * The sync states are read and written only with an explicit id, so one convention's state can
     * be set before it becomes current.
     */
    private static final String CONVENTION_SYNC = "convention_sync";
    private static final String CONVENTION_CONFIG_SYNC = "convention_config_sync";
    private static final String VERSION_OFFLINE = "version_offline";
    private static final String VERSION_CONFIG = "version_config";
    /**
     * The chat and user-data times go through putLong and getLong, so an absent key means null
     * rather than 0.
     */
    private static final String CHAT_TIMESTAMP = "chat_timestamp";
    private static final String LAST_CHAT_PULL = "last_chat_pull";
    private static final String USER_DATA_TIMESTAMP = "user_data_timestamp";
    private static final String DASHBOARD_NEEDS_UPDATE = "dashboard_needs_update";
    private static final String NEED_NEWS_SYNC = "need_news_sync";
    private static final String AGENDA_FIRST_VISIT = "agenda_first_visit";
    private static final String APPROVAL_ACCEPTED = "approval_accepted";
    /**
     * Coordinates are kept exactly as the given strings, without parsing.
     */
    private static final String LOCATION_LAT = "location_lat";
    private static final String LOCATION_LON = "location_lon";
    private static final String MATCHMAKING_ENABLED = "matchmaking_enabled";
    private static final String CHAT_ENABLED = "chat_enabled";
    private static final String APPROVAL_ENABLED = "approval_enabled";
    private static final String EXHIBITORS_LIST_FAV_ENABLED = "exhibitors_list_fav_enabled";
    private static final String RANKING_ENABLED = "ranking_enabled";
    private static final String BEACON_ENABLED = "beacon_enabled";
    private static final String MEMBER_FAVORITES_ENABLED = "member_favorites_enabled";
    private static final String GALLERY_SHARING_ENABLED = "gallery_sharing_enabled";
    private static final String DAILY_CHECKIN = "daily_checkin";
    private static final String LEAD = "lead";
    private static final String AGENDA_EXPORT = "agenda_export";
    private static final String USER_PROFILE_COMPANY_ENABLED = "user_profile_company_enabled";
    private static final String QR_CODE_MEMBER_ENABLED = "qr_code_member_enabled";
    private static final String USER_PROFILE_EMAIL_ENABLED = "user_profile_email_enabled";
    private static final String SPLASHSCREEN_POSITION = "splashscreen_position";
    /**
     * The ranking multipliers are stored with putInt under name#conventionId.
     */
    private static final String RANKING_FAV_MULTI = "ranking_fav_multi";
    private static final String RANKING_RATE_EVENT_MULTI = "ranking_rate_event_multi";
    private static final String RANKING_WOI_LIKES_MULTI = "ranking_woi_likes_multi";
    private static final String RANKING_WOI_POST_MULTI = "ranking_woi_post_multi";
    private static final String RANKING_VOTING_MULTI = "ranking_voting_multi";
    private static final String RANKING_QUESTION_MULTI = "ranking_question_multi";
    private static final String RANKING_SCAN_MULTI = "ranking_scan_multi";
    private static final String MENU_GAMIFICATION_KEY = "menu_gamification_key";
    private static final String GAMIFICATION_LINK1_TITLE = "gamification_link1_title";
    private static final String GAMIFICATION_LINK1_TARGET = "gamification_link1_target";
    private static final String GAMIFICATION_LINK2_TITLE = "gamification_link2_title";
    private static final String GAMIFICATION_LINK2_TARGET = "gamification_link2_target";
    private static final String SCANNER_OBJECT_PERSONS = "scanner_object_persons";
    private static final String SCANNER_OBJECT_LOCATIONS = "scanner_object_locations";
    private static final String SCANNER_INFO_TEXT = "scanner_info_text";
    private static final String SCANNER_TYPE_QR_CODE = "scanner_type_qr_code";
    private static final String SCANNER_TYPE_BEACONS = "scanner_type_beacons";

    /**
     * Lazily created. The class holds no values itself, since every value lives in
     * SharedPreferences.
     */
    private static GlobalPreferences sInstance;

    /**
     * Synchronized so that concurrent first calls still share one instance.
     */
    public static synchronized GlobalPreferences getInstance() {
        if (sInstance == null) {
            sInstance = new GlobalPreferences();
        }
        return sInstance;
    }

    private GlobalPreferences() {
    }

    /** The preferences of the running application (read each time, so a new application gets its own). */
    private SharedPreferences prefs() {
        return Controller.getInstance().getCurrentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String key(String name, String conventionId) {
        // Example: key("chat_enabled", "12") is "chat_enabled#12". A null id gives
        // "chat_enabled#", the same key as the global configuration's id "".
        return name + "#" + (conventionId == null ? "" : conventionId);
    }

    private String currentKey(String name) {
        // Resolved from stored state on every call, so the same name maps to a different key after
        // setCurrentConvention.
        return key(name, getCurrentConventionString());
    }

    private void putString(String key, String value) {
        // apply() updates the in-memory map at once and writes to disk asynchronously, so a getter
        // called right afterwards already sees the value.
        prefs().edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /** Stores a nullable Long; null removes the value. */
    private void putLong(String key, Long value) {
        // Removing rather than storing 0 lets getLong report null, the "never" value the chat and
        // user-data getters use.
        if (value == null) {
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putLong(key, value).apply();
        }
    }

    private Long getLong(String key) {
        SharedPreferences prefs = prefs();
        // contains is checked first because getLong needs a default. This keeps a stored 0
        // distinct from a missing key.
        return prefs.contains(key) ? prefs.getLong(key, 0L) : null;
    }

    /** A per-convention string of the current convention, else of the global configuration. */
    private String getCurrentOrGlobal(String name, String defaultValue) {
        SharedPreferences prefs = prefs();
        // An empty string counts as unset at both levels. Example: language#12="" and
        // language#="DE" give "DE". With no current convention both lookups read the same key.
        String value = prefs.getString(currentKey(name), "");
        if (value.isEmpty()) {
            value = prefs.getString(key(name, ""), "");
        }
        // If both values are empty the default is returned, so an empty result comes back only
        // when the default itself is empty.
        return value.isEmpty() ? defaultValue : value;
    }

    /** Config value without convention id: stored for the current convention ("" = global configuration). */
    private void putConfigString(String name, String value) {
        // With no current convention the key is name#, so the value lands in the global
        // configuration.
        putString(currentKey(name), value);
    }

    private void putConfigBoolean(String name, boolean value) {
        putBoolean(currentKey(name), value);
    }

    /** Config value of the current convention, else of the global configuration, else the default. */
    private String getConfigString(String name, String defaultValue) {
        SharedPreferences prefs = prefs();
        String current = currentKey(name);
        String global = key(name, "");
        // Unlike getCurrentOrGlobal, presence decides here, not emptiness: an empty string stored
        // for the current convention hides the global value. The default is used only when neither
        // key exists.
        return prefs.contains(current) ? prefs.getString(current, defaultValue) : prefs.getString(global, defaultValue);
    }

    private boolean getConfigBoolean(String name, boolean defaultValue) {
        SharedPreferences prefs = prefs();
        String current = currentKey(name);
        String global = key(name, "");
        // Example: login_enabled#12=false and login_enabled#=true give false, because the current
        // key exists.
        return prefs.contains(current) ? prefs.getBoolean(current, defaultValue) : prefs.getBoolean(global, defaultValue);
    }

    // ---------------------------------------------------------------- current convention

    /** The current convention id, "" = none (never null). */
    public String getCurrentConventionString() {
        // The "" default keeps callers free of null checks, and currentKey then resolves to the
        // global key.
        return prefs().getString(CURRENT_CONVENTION, "");
    }

    /** The current convention id, null = none. */
    public Long getCurrentConventionLong() {
        String current = getCurrentConventionString();
        // Long.valueOf throws NumberFormatException if a non-numeric id was stored through
        // setCurrentConvention.
        return current.isEmpty() ? null : Long.valueOf(current);
    }

    public void setCurrentConvention(String conventionId) {
        // null is stored as "", so getCurrentConventionString keeps returning a non-null value.
        putString(CURRENT_CONVENTION, conventionId == null ? "" : conventionId);
    }

    /** Forgets every value stored for the current convention (sync states, versions, texts, features). */
    public void clearConventionHistory() {
        String current = getCurrentConventionString();
        // With no current convention nothing is cleared. This keeps the global keys, which end in
        // a bare '#', from being matched.
        if (current.isEmpty()) {
            return;
        }
        // Example: current "12" removes every key ending in "#12", such as chat_enabled#12, while
        // chat_enabled#112 stays because its last three characters are "112".
        String suffix = "#" + current;
        SharedPreferences prefs = prefs();
        SharedPreferences.Editor editor = prefs.edit();
        // Removals are collected in one editor and applied together after the loop, so the key set
        // being iterated is never changed.
        for (String key : prefs.getAll().keySet()) {
            if (key.endsWith(suffix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /** The id of this installation, made once; it stands for the session where nobody is logged in. */
    public synchronized String getUUID() {
        // The method is synchronized on the singleton, so two concurrent first calls cannot each
        // generate and store a different id.
        String uuid = prefs().getString(UUID_KEY, "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            putString(UUID_KEY, uuid);
        }
        return uuid;
    }

    // ---------------------------------------------------------------- language and formats

    /** Language key of the texts (e.g. "DE"), of the current convention, else the global one, else the phone's. */
    public String getCurrentLanguage() {
        // Example: on a phone set to German with nothing stored, the locale language "de" becomes
        // "DE".
        return getCurrentOrGlobal(LANGUAGE, Locale.getDefault().getLanguage().toUpperCase());
    }

    public void setCurrentLanguage(String language, String conventionId) {
        // Written under an explicit id, so one convention's language can be saved while another is
        // current.
        putString(key(LANGUAGE, conventionId), language);
    }

    /** Language key saved for the given convention ("" = global configuration), "" = none. */
    public String getLanguage(String conventionId) {
        // No fallback: this returns exactly what is stored under this id, or "".
        return prefs().getString(key(LANGUAGE, conventionId), "");
    }

    /** "DMY" or another order (English). */
    public String getDateFormat() {
        return getCurrentOrGlobal(DATE_FORMAT, "DMY");
    }

    public void setDateFormat(String dateFormat, String conventionId) {
        putString(key(DATE_FORMAT, conventionId), dateFormat);
    }

    /** "24" or another value (am/pm). */
    public String getTimeFormat() {
        return getCurrentOrGlobal(TIME_FORMAT, "24");
    }

    public void setTimeFormat(String timeFormat, String conventionId) {
        putString(key(TIME_FORMAT, conventionId), timeFormat);
    }

    /** The localization JSON of the current convention, else the global one, "" = none. */
    public String getLocalizationData() {
        return getCurrentOrGlobal(LOCALIZATION, "");
    }

    /** The localization JSON of the global configuration, "" = none. */
    public String getGlobalLocalizationData() {
        // Reads the '#'-suffixed global key directly, whatever convention is current.
        return prefs().getString(key(LOCALIZATION, ""), "");
    }

    public void setLocalizationData(String localization, String conventionId) {
        putString(key(LOCALIZATION, conventionId), localization);
    }

    // ---------------------------------------------------------------- sync states and versions

    public boolean isConventionSync(String conventionId) {
        // False until true is stored for that id. If that id is current, clearConventionHistory
        // removes the key and it reads false again.
        return prefs().getBoolean(key(CONVENTION_SYNC, conventionId), false);
    }

    public void setConventionSync(boolean sync, String conventionId) {
        putBoolean(key(CONVENTION_SYNC, conventionId), sync);
    }

    public boolean isConventionConfigSync(String conventionId) {
        return prefs().getBoolean(key(CONVENTION_CONFIG_SYNC, conventionId), false);
    }

    public void setConventionConfigSync(boolean sync, String conventionId) {
        putBoolean(key(CONVENTION_CONFIG_SYNC, conventionId), sync);
    }

    /** Version of the offline data of the current convention, -1 = none. */
    public int getVersionOffline() {
        // Reads the current convention's key only, with no global fallback. With no convention
        // current, this is the key version_offline#.
        return prefs().getInt(currentKey(VERSION_OFFLINE), -1);
    }

    public void setVersionOffline(int version, String conventionId) {
        putInt(key(VERSION_OFFLINE, conventionId), version);
    }

    /** Version of the configuration of the current convention (the global one while none is current), -1 = none. */
    public int getVersionConfig() {
        return prefs().getInt(currentKey(VERSION_CONFIG), -1);
    }

    /** Version of the global configuration, -1 = none. */
    public int getGlobalVersionConfig() {
        return prefs().getInt(key(VERSION_CONFIG, ""), -1);
    }

    public void setVersionConfig(int version, String conventionId) {
        putInt(key(VERSION_CONFIG, conventionId), version);
    }

    /** Remembers now as the time of the last version check. */
    public void setLastVersionCheck() {
        // Stored as epoch milliseconds, the unit canCheckVersions compares against.
        prefs().edit().putLong(LAST_VERSION_CHECK, System.currentTimeMillis()).apply();
    }

    /** True when the last version check is a minute or more ago (or never was). */
    public boolean canCheckVersions() {
        long last = prefs().getLong(LAST_VERSION_CHECK, 0L);
        // A missing key reads 0, so the first call is true. Example: a check at 1000000 ms and now
        // 1059999 ms are 59999 ms apart, so false. At 1060000 ms it becomes true.
        return System.currentTimeMillis() - last >= VERSION_CHECK_INTERVAL_MS;
    }

    public String getAppVersion() {
        return prefs().getString(APP_VERSION, "");
    }

    public void setAppVersion(String appVersion) {
        putString(APP_VERSION, appVersion);
    }

    /** Where the newest app version is offered, "" = unknown. */
    public String getAppLink() {
        return prefs().getString(APP_LINK, "");
    }

    public void setAppLink(String appLink) {
        putString(APP_LINK, appLink);
    }

    /** Server time of the newest chat change of the current convention, null = none yet. */
    public Long getChatTimestamp() {
        // Null when never set, or after setChatTimestamp(null, id) removed the key.
        return getLong(currentKey(CHAT_TIMESTAMP));
    }

    public void setChatTimestamp(Long timestamp, String conventionId) {
        putLong(key(CHAT_TIMESTAMP, conventionId), timestamp);
    }

    /** Remembers now (unix seconds) as the last chat pull of the convention. */
    public void setLastChatPull(String conventionId) {
        // Dividing milliseconds by 1000 truncates, e.g. 12345 ms gives 12 s.
        setLastChatPull(conventionId, System.currentTimeMillis() / 1000L);
    }

    /** Remembers the given unix time (seconds) as the last chat pull of the convention. */
    public void setLastChatPull(String conventionId, Long unixTimestamp) {
        putLong(key(LAST_CHAT_PULL, conventionId), unixTimestamp);
    }

    /** Unix time (seconds) of the last chat pull of the current convention, null = never. */
    public Long getLastChatPull() {
        return getLong(currentKey(LAST_CHAT_PULL));
    }

    /** True when the last chat pull of the current convention is a minute or more ago (or never was). */
    public boolean canPullChat() {
        Long last = getLastChatPull();
        // The null check comes first so unboxing never happens on null. Example: a last pull at
        // 1000 s and now 1059 s gives 59, so false. At 1060 s it is true.
        return last == null || System.currentTimeMillis() / 1000L - last >= CHAT_PULL_INTERVAL_S;
    }

    /** Server time of the user data of the current convention, null = never synced. */
    public Long getUserDataTimestamp() {
        return getLong(currentKey(USER_DATA_TIMESTAMP));
    }

    public void setUserDataTimestamp(Long timestamp, String conventionId) {
        putLong(key(USER_DATA_TIMESTAMP, conventionId), timestamp);
    }

    /** Set when a convention is entered: the user data is to be synced at the next chance. */
    public boolean needUserDataSync() {
        // A single app-wide flag, not per convention, which setUserDataSync and resetUserDataSync
        // toggle. It reads false while absent.
        return prefs().getBoolean(NEED_USER_DATA_SYNC, false);
    }

    public void setUserDataSync() {
        putBoolean(NEED_USER_DATA_SYNC, true);
    }

    public void resetUserDataSync() {
        putBoolean(NEED_USER_DATA_SYNC, false);
    }

    /** The read states of chat messages kept before the chat sync are still to be sent to the server. */
    public boolean needChatSyncMig() {
        // Reads false while the key was never written.
        return prefs().getBoolean(NEED_CHAT_SYNC_MIG, false);
    }

    public void resetChatSyncMig() {
        putBoolean(NEED_CHAT_SYNC_MIG, false);
    }

    /** The login profile is to be written into the database before a convention is entered. */
    public boolean needProfileDbSync() {
        return prefs().getBoolean(NEED_PROFILE_DB_SYNC, false);
    }

    public void setNeedProfileDBSync(boolean needSync) {
        putBoolean(NEED_PROFILE_DB_SYNC, needSync);
    }

    public boolean getDashboardNeedsUpdate() {
        // Per current convention with no global fallback, and false when unset.
        return prefs().getBoolean(currentKey(DASHBOARD_NEEDS_UPDATE), false);
    }

    public void setDashboardNeedsUpdate(boolean needsUpdate, String conventionId) {
        putBoolean(key(DASHBOARD_NEEDS_UPDATE, conventionId), needsUpdate);
    }

    public void setNeedNewsSync(String conventionId, boolean needSync) {
        putBoolean(key(NEED_NEWS_SYNC, conventionId), needSync);
    }

    /** True until the agenda of the current convention was opened once. */
    public boolean getAgendaFirstVisit() {
        // Defaults to true, so a convention counts as a first visit until false is stored for its
        // id.
        return prefs().getBoolean(currentKey(AGENDA_FIRST_VISIT), true);
    }

    public void setAgendaFirstVisit(boolean firstVisit, String conventionId) {
        putBoolean(key(AGENDA_FIRST_VISIT, conventionId), firstVisit);
    }

    public void setMemberIdForService(String memberId) {
        putString(MEMBER_ID_FOR_SERVICE, memberId);
    }

    // ---------------------------------------------------------------- beacons, wlan, approval

    /** The user has not switched beacons off (true by default). */
    public boolean doesUserAllowBeacon() {
        // Default true: beacons count as allowed while the key is absent.
        return prefs().getBoolean(USER_ALLOWS_BEACON, true);
    }

    public boolean isBeaconInfoShowed() {
        return prefs().getBoolean(BEACON_INFO_SHOWED, false);
    }

    public void setBeaconInfoShowed(boolean showed) {
        putBoolean(BEACON_INFO_SHOWED, showed);
    }

    public boolean getWlanPopUpShown() {
        // Bound to the current convention at call time, so after a switch the pop-up reads as not
        // yet shown for the new convention.
        return prefs().getBoolean(currentKey(WLAN_POPUP_SHOWN), false);
    }

    public void setWlanPopUpShown(boolean shown) {
        // Uses currentKey, so it must be called while the intended convention is current.
        putBoolean(currentKey(WLAN_POPUP_SHOWN), shown);
    }

    /** The user accepted the approval text of the current convention. */
    public boolean wasApprovalAccepted() {
        return prefs().getBoolean(currentKey(APPROVAL_ACCEPTED), false);
    }

    public void setApprovalAccepted(boolean accepted) {
        // No id parameter: this is stored for whatever convention is current, or under the global
        // key when none is.
        putBoolean(currentKey(APPROVAL_ACCEPTED), accepted);
    }

    // ---------------------------------------------------------------- configuration without convention id (current convention, else global)

    public boolean getLoginEnabled() {
        // A value saved for the current convention wins even when false, then the global one, then
        // false.
        return getConfigBoolean(LOGIN_ENABLED, false);
    }

    public void setLoginEnabled(boolean enabled) {
        putConfigBoolean(LOGIN_ENABLED, enabled);
    }

    public boolean getLoginRequiredEnabled() {
        return getConfigBoolean(LOGIN_REQUIRED_ENABLED, false);
    }

    public void setLoginRequiredEnabled(boolean enabled) {
        putConfigBoolean(LOGIN_REQUIRED_ENABLED, enabled);
    }

    public boolean getRegisterEnabled() {
        return getConfigBoolean(REGISTER_ENABLED, false);
    }

    public void setRegisterEnabled(boolean enabled) {
        putConfigBoolean(REGISTER_ENABLED, enabled);
    }

    public boolean getRecoverPWEnabled() {
        return getConfigBoolean(RECOVER_PW_ENABLED, false);
    }

    public void setRecoverPWEnabled(boolean enabled) {
        putConfigBoolean(RECOVER_PW_ENABLED, enabled);
    }

    /** URL of the start screen image, "null" = none. */
    public String getStartscreenImage() {
        // The default is the four-letter text "null", not a null reference, so the result can
        // always be compared as a string.
        return getConfigString(STARTSCREEN_IMAGE, "null");
    }

    public void setStartscreenImage(String url) {
        putConfigString(STARTSCREEN_IMAGE, url);
    }

    /** URL of the splash screen image, "null" = none. */
    public String getSplashscreenImage() {
        return getConfigString(SPLASHSCREEN_IMAGE, "null");
    }

    public void setSplashscreenImage(String url) {
        putConfigString(SPLASHSCREEN_IMAGE, url);
    }

    public String getWlanInfo() {
        return getConfigString(WLAN_INFO, "");
    }

    public void setWlanInfo(String wlanInfo) {
        putConfigString(WLAN_INFO, wlanInfo);
    }

    public String getApproval() {
        return getConfigString(APPROVAL, "");
    }

    public void setApproval(String approval) {
        putConfigString(APPROVAL, approval);
    }

    public String getImprint() {
        return getConfigString(IMPRINT, "");
    }

    public void setImprint(String imprint) {
        putConfigString(IMPRINT, imprint);
    }

    public void setPolicy(String policy) {
        putConfigString(POLICY, policy);
    }

    public String getSetupInfotext() {
        return getConfigString(SETUP_INFOTEXT, "");
    }

    public void setSetupInfotext(String infotext) {
        putConfigString(SETUP_INFOTEXT, infotext);
    }

    public void setSetupInfoTextEnabled(boolean enabled) {
        putConfigBoolean(SETUP_INFOTEXT_ENABLED, enabled);
    }

    public boolean getWlanPopUpEnabled() {
        return getConfigBoolean(WLAN_POPUP_ENABLED, false);
    }

    public void setWlanPopUpEnabled(boolean enabled) {
        putConfigBoolean(WLAN_POPUP_ENABLED, enabled);
    }

    /** The app shows one convention only (no convention list). */
    public boolean isSingleEvent() {
        return getConfigBoolean(SINGLE_EVENT, false);
    }

    public void setSingleEvent(boolean singleEvent) {
        putConfigBoolean(SINGLE_EVENT, singleEvent);
    }

    public void setTrackingCode(String trackingCode) {
        putConfigString(TRACKING_CODE, trackingCode);
    }

    /** Piwik server URL, "" = no tracking. */
    public String getPiwikServer() {
        // The server and the id both default to "", and each is looked up for the current
        // convention first.
        return getConfigString(PIWIK_SERVER, "");
    }

    public void setPiwikServer(String server) {
        putConfigString(PIWIK_SERVER, server);
    }

    /** Piwik site id, "" = no tracking. */
    public String getPiwikId() {
        return getConfigString(PIWIK_ID, "");
    }

    public void setPiwikId(String id) {
        putConfigString(PIWIK_ID, id);
    }

    public void setBrandingMeaLogoStart(boolean show) {
        putConfigBoolean(BRANDING_MEA_LOGO_START, show);
    }

    public void setBrandingShowRealization(boolean show) {
        putConfigBoolean(BRANDING_SHOW_REALIZATION, show);
    }

    public boolean getBrandingMeaFooter() {
        // Among the config getters here, this is the only one defaulting to true: the footer shows
        // until some configuration stores false.
        return getConfigBoolean(BRANDING_MEA_FOOTER, true);
    }

    public void setBrandingMeaFooter(boolean show) {
        putConfigBoolean(BRANDING_MEA_FOOTER, show);
    }

    public void setPasswordRegex(String regex) {
        putConfigString(PASSWORD_REGEX, regex);
    }

    // ---------------------------------------------------------------- configuration (per convention)

    public void setLocationLat(String latitude, String conventionId) {
        // Stored as the given string under the explicit id, without parsing.
        putString(key(LOCATION_LAT, conventionId), latitude);
    }

    public void setLocationLon(String longitude, String conventionId) {
        putString(key(LOCATION_LON, conventionId), longitude);
    }

    /**
     * Each per-convention flag getter from here on reads only the current convention's key, with
     * no global fallback, and defaults to false.
     */
    public boolean getMatchmakingEnabled() {
        return prefs().getBoolean(currentKey(MATCHMAKING_ENABLED), false);
    }

    public void setMatchmakingEnabled(boolean enabled, String conventionId) {
        putBoolean(key(MATCHMAKING_ENABLED, conventionId), enabled);
    }

    public boolean getChatEnabled() {
        return prefs().getBoolean(currentKey(CHAT_ENABLED), false);
    }

    public void setChatEnabled(boolean enabled, String conventionId) {
        putBoolean(key(CHAT_ENABLED, conventionId), enabled);
    }

    public boolean getApprovalEnabled() {
        return prefs().getBoolean(currentKey(APPROVAL_ENABLED), false);
    }

    public void setApprovalEnabled(boolean enabled, String conventionId) {
        putBoolean(key(APPROVAL_ENABLED, conventionId), enabled);
    }

    public boolean getExhibitorsListFavEnabled() {
        return prefs().getBoolean(currentKey(EXHIBITORS_LIST_FAV_ENABLED), false);
    }

    public void setExhibitorsListFavEnabled(boolean enabled, String conventionId) {
        putBoolean(key(EXHIBITORS_LIST_FAV_ENABLED, conventionId), enabled);
    }

    public boolean isRankingEnabled() {
        return prefs().getBoolean(currentKey(RANKING_ENABLED), false);
    }

    public void setRankingEnabled(boolean enabled, String conventionId) {
        putBoolean(key(RANKING_ENABLED, conventionId), enabled);
    }

    public boolean isBeaconEnabled() {
        return prefs().getBoolean(currentKey(BEACON_ENABLED), false);
    }

    public void setBeaconEnabled(boolean enabled, String conventionId) {
        putBoolean(key(BEACON_ENABLED, conventionId), enabled);
    }

    public boolean getMemberFavoritesEnabled() {
        return prefs().getBoolean(currentKey(MEMBER_FAVORITES_ENABLED), false);
    }

    public void setMemberFavoritesEnabled(boolean enabled, String conventionId) {
        putBoolean(key(MEMBER_FAVORITES_ENABLED, conventionId), enabled);
    }

    public void setGallerySharingEnabled(boolean enabled, String conventionId) {
        putBoolean(key(GALLERY_SHARING_ENABLED, conventionId), enabled);
    }

    public void setDailyCheckin(boolean enabled, String conventionId) {
        putBoolean(key(DAILY_CHECKIN, conventionId), enabled);
    }

    public boolean getLead() {
        return prefs().getBoolean(currentKey(LEAD), false);
    }

    public void setLead(boolean enabled, String conventionId) {
        putBoolean(key(LEAD, conventionId), enabled);
    }

    public boolean isAgendaExportEnabled() {
        return prefs().getBoolean(currentKey(AGENDA_EXPORT), false);
    }

    public void setAgendaExport(boolean enabled, String conventionId) {
        putBoolean(key(AGENDA_EXPORT, conventionId), enabled);
    }

    public void setUserProfileCompanyEnabled(boolean enabled, String conventionId) {
        putBoolean(key(USER_PROFILE_COMPANY_ENABLED, conventionId), enabled);
    }

    public void setQrCodeMemberEnabled(boolean enabled, String conventionId) {
        putBoolean(key(QR_CODE_MEMBER_ENABLED, conventionId), enabled);
    }

    public boolean getUserProfileEmailEnabled() {
        return prefs().getBoolean(currentKey(USER_PROFILE_EMAIL_ENABLED), false);
    }

    public void setUserProfileEmailEnabled(boolean enabled, String conventionId) {
        putBoolean(key(USER_PROFILE_EMAIL_ENABLED, conventionId), enabled);
    }

    public void setSplashscreenPosition(String position, String conventionId) {
        putString(key(SPLASHSCREEN_POSITION, conventionId), position);
    }

    public void setRankingFavMulti(int multiplier, String conventionId) {
        // Stored with putInt, so each convention keeps its own multiplier.
        putInt(key(RANKING_FAV_MULTI, conventionId), multiplier);
    }

    public void setRankingRateEventMulti(int multiplier, String conventionId) {
        putInt(key(RANKING_RATE_EVENT_MULTI, conventionId), multiplier);
    }

    public void setRankingWoiLikesMultiplier(int multiplier, String conventionId) {
        putInt(key(RANKING_WOI_LIKES_MULTI, conventionId), multiplier);
    }

    public void setRankingWoiPostMultiplier(int multiplier, String conventionId) {
        putInt(key(RANKING_WOI_POST_MULTI, conventionId), multiplier);
    }

    public void setRankingVotingMultiplier(int multiplier, String conventionId) {
        putInt(key(RANKING_VOTING_MULTI, conventionId), multiplier);
    }

    public void setRankingQuestionMultiplier(int multiplier, String conventionId) {
        putInt(key(RANKING_QUESTION_MULTI, conventionId), multiplier);
    }

    public void setRankingScanMultiplier(int multiplier, String conventionId) {
        putInt(key(RANKING_SCAN_MULTI, conventionId), multiplier);
    }

    public void setMenuGamificationKey(String key, String conventionId) {
        // The parameter named key hides the static method only as a variable name. key(...) still
        // calls the method, because Java resolves method calls separately from variables.
        putString(key(MENU_GAMIFICATION_KEY, conventionId), key);
    }

    public void setGamificationLink1Title(String title, String conventionId) {
        putString(key(GAMIFICATION_LINK1_TITLE, conventionId), title);
    }

    public void setGamificationLink1Target(String target, String conventionId) {
        putString(key(GAMIFICATION_LINK1_TARGET, conventionId), target);
    }

    public void setGamificationLink2Title(String title, String conventionId) {
        putString(key(GAMIFICATION_LINK2_TITLE, conventionId), title);
    }

    public void setGamificationLink2Target(String target, String conventionId) {
        putString(key(GAMIFICATION_LINK2_TARGET, conventionId), target);
    }

    public void setScannerObjectPersons(boolean enabled, String conventionId) {
        putBoolean(key(SCANNER_OBJECT_PERSONS, conventionId), enabled);
    }

    public boolean isScannerObjectPersons() {
        return prefs().getBoolean(currentKey(SCANNER_OBJECT_PERSONS), false);
    }

    public void setScannerObjectLocations(boolean enabled, String conventionId) {
        putBoolean(key(SCANNER_OBJECT_LOCATIONS, conventionId), enabled);
    }

    public boolean isScannerObjectLocations() {
        return prefs().getBoolean(currentKey(SCANNER_OBJECT_LOCATIONS), false);
    }

    public void setScannerInfoText(String text, String conventionId) {
        putString(key(SCANNER_INFO_TEXT, conventionId), text);
    }

    public String getScannerInfoText() {
        // Returns "" when nothing is stored for the current convention. There is no global
        // fallback.
        return prefs().getString(currentKey(SCANNER_INFO_TEXT), "");
    }

    public void setScannerTypeQRCode(boolean enabled, String conventionId) {
        putBoolean(key(SCANNER_TYPE_QR_CODE, conventionId), enabled);
    }

    public boolean isScannerTypeQRCode() {
        // Like the other scanner getters, this reads only the current convention and defaults to
        // false.
        return prefs().getBoolean(currentKey(SCANNER_TYPE_QR_CODE), false);
    }

    public void setScannerTypeBeacons(boolean enabled, String conventionId) {
        putBoolean(key(SCANNER_TYPE_BEACONS, conventionId), enabled);
    }
}
