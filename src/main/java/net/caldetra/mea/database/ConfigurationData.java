/*
 * Imports a server configuration JSON into the local database and the app preferences. It covers
 * theme colors, startscreen, content texts, feature switches, ranking weights, whitelist, scanner
 * and ticket settings, plus the day list, menu and dashboard read from the same kind of payload.
 * insertConfiguration runs first and may set mUpdateMenu, which insertMenuFromConfiguration later
 * reads on the same instance to force a menu refresh. An empty convention id marks the global
 * configuration, for which startscreen and splashscreen values are stored, while a numeric id
 * scopes most preference writes and stored rows to that convention. The static cancelImport flag
 * stops the day, menu and dashboard imports, but insertConfiguration does not consult it.
 */
package net.caldetra.mea.database;

import android.graphics.Color;

import com.torverex.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.customQueries.TicketQueries;
import net.caldetra.mea.model.greenDao.Colors;
import net.caldetra.mea.model.greenDao.ColorsDao;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.Ticket;
import net.caldetra.mea.model.greenDao.TicketDao;
import net.caldetra.mea.model.greenDao.WhiteListEntry;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.view.fragments.DashboardFragment;
import net.caldetra.mea.view.fragments.MainMenuFragment;
import net.caldetra.mea.view.fragments.MeaFragment;
import net.caldetra.mea.view.fragments.SyncConventionDataFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationData extends DatabaseController {

    private static final String TAG = "ConfigurationData";
    /**
     * Static, so it is shared by every instance; while true, insertDaysFromConfiguration,
     * insertDays, insertMenuFromConfiguration and insertDashboard return without doing any work.
     */
    private static boolean cancelImport = false;

    /**
     * Reset to false at the start of each insertConfiguration call and set true only when the
     * single-event flag changes during a convention import, so the menu import must run on the
     * same instance afterwards to see it.
     */
    private boolean mUpdateMenu;

    /**
     * Parses the sections one after another inside a single try, logging each optional section
     * that is absent; a JSONException from a strict getter (security, whitelist) ends parsing
     * there, leaving earlier sections stored and skipping all later ones.
     */
    public void insertConfiguration (final String pJsonString, final String pConventionId){

        long time = System.currentTimeMillis();

        mUpdateMenu = false;
        List<Colors> colorsList = new ArrayList<Colors>();
        ColorsDao colorsDao = getDaoSession().getColorsDao();
        Long id = null;
        // An empty id means the global configuration; id then stays null, so color and ticket rows
        // written here carry no convention.
        if(!pConventionId.isEmpty()) {
            id = Long.valueOf(pConventionId);
        }

        try {
            JSONObject rootObject = new JSONObject(pJsonString);

            JSONObject coreAppearenceColors = rootObject.optJSONObject("colors");

            if(coreAppearenceColors != null) {
                // Each entry pairs a stored key with the parsed color; a key absent from the JSON
                // gives a null value through parseColor.
                colorsList.add(new Colors(null, "corporate_background_color", parseColor(coreAppearenceColors, "corporate_background"), id));
                colorsList.add(new Colors(null, "corporate_link_color", parseColor(coreAppearenceColors, "corporate_link"), id));
                colorsList.add(new Colors(null, "corporate_contrast_color", parseColor(coreAppearenceColors, "corporate_contrast"), id));
                colorsList.add(new Colors(null, "font_color", parseColor(coreAppearenceColors, "font"), id));
                colorsList.add(new Colors(null, "lighter_font_color", parseColor(coreAppearenceColors, "lighter_font"), id));
                colorsList.add(new Colors(null, "background_color", parseColor(coreAppearenceColors, "background"), id));
                colorsList.add(new Colors(null, "lighter_background_color", parseColor(coreAppearenceColors, "lighter_background"), id));
                colorsList.add(new Colors(null, "darker_background_color", parseColor(coreAppearenceColors, "darker_background"), id));
                colorsList.add(new Colors(null, "seperator_color", parseColor(coreAppearenceColors, "separator"), id));
                colorsList.add(new Colors(null, "lettertile_background_color", parseColor(coreAppearenceColors, "lettertile_background"), id));
                // Writes the ten appearance colors in one transaction, then has MeaColor reload
                // its main colors so the new theme takes effect.
                colorsDao.insertOrReplaceInTx(colorsList);
                MeaColor.getInstance().updateMainColors();
            } else {
                Log.e(TAG, "no appearance data found");
            }

            JSONObject startscreenObject = rootObject.optJSONObject("startscreen");

            if(startscreenObject != null) {
                // Login visibility is written for every configuration, but the other startscreen
                // flags and the colors only for the global one.
                mGlobalPreferences.setLoginEnabled(startscreenObject.optBoolean("login"));
                if(pConventionId.isEmpty()){
                    mGlobalPreferences.setLoginRequiredEnabled(startscreenObject.optBoolean("login_required"));
                    mGlobalPreferences.setRegisterEnabled(startscreenObject.optBoolean("register"));
                    mGlobalPreferences.setRecoverPWEnabled(startscreenObject.optBoolean("recover_password"));
                    // colorsList still holds the ten appearance colors added above, if any, so
                    // they are written again together with these three; when the appearance
                    // section is missing, only the three startscreen colors go in.
                    colorsList.add(new Colors(null, "startscreen_button_color", parseColor(startscreenObject, "push_button_color"), id));
                    colorsList.add(new Colors(null, "startscreen_button_text_color", parseColor(startscreenObject, "button_text_color"), id));
                    colorsList.add(new Colors(null, "startscreen_link_button_color", parseColor(startscreenObject, "link_button_color"), id));
                    // optString with a "null" fallback yields the literal "null" both for a
                    // missing key and for a JSON null value, and that literal is stored as the
                    // marker for no image; otherwise the relative path is prefixed with the fixed
                    // server base.
                    if (!startscreenObject.optString("image", "null").equals("null")) {
                        mGlobalPreferences.setStartscreenImage("https://cms.example" + startscreenObject.optString("image"));
                    } else {
                        mGlobalPreferences.setStartscreenImage("null");
                    }

                    colorsDao.insertOrReplaceInTx(colorsList);
                    MeaColor.getInstance().updateMainColors();
                }
            } else {
                Log.e(TAG, "no startscreen data found");
            }

            JSONObject contentObject = rootObject.optJSONObject("content");

            if(contentObject != null) {
                // optString without a fallback stores an empty string for any missing key.
                mGlobalPreferences.setWlanInfo(contentObject.optString("wlan"));
                mGlobalPreferences.setApproval(contentObject.optString("approval"));
                mGlobalPreferences.setImprint(contentObject.optString("imprint"));
                mGlobalPreferences.setPolicy(contentObject.optString("policy"));
                mGlobalPreferences.setSetupInfotext(contentObject.optString("infotext"));
            } else {
                Log.e(TAG, "no content data found");
            }

            JSONObject locationObject = rootObject.optJSONObject("location");

            if(locationObject != null) {
                // Coordinates are kept as strings and keyed by convention id, so each convention
                // keeps its own location.
                mGlobalPreferences.setLocationLat(locationObject.optString("latitude"),pConventionId);
                mGlobalPreferences.setLocationLon(locationObject.optString("longitude"),pConventionId);
            } else {
                Log.e(TAG, "no location data found");
            }

            JSONObject featuresObject = rootObject.optJSONObject("features");

            if(featuresObject != null) {
                // optBoolean returns false for a missing key, so any feature absent from the
                // payload is switched off rather than left at its previous value.
                mGlobalPreferences.setWlanPopUpEnabled(featuresObject.optBoolean("wlan_show_popup"));

                mGlobalPreferences.setMatchmakingEnabled(featuresObject.optBoolean("matchmaking"), pConventionId);
                mGlobalPreferences.setChatEnabled(featuresObject.optBoolean("chat"), pConventionId);
                mGlobalPreferences.setApprovalEnabled(featuresObject.optBoolean("limit_app_access"), pConventionId);

                mGlobalPreferences.setExhibitorsListFavEnabled(featuresObject.optBoolean("exhibitor_favorites"), pConventionId);
                mGlobalPreferences.setRankingEnabled(featuresObject.optBoolean("ranking"), pConventionId);
                mGlobalPreferences.setBeaconEnabled(featuresObject.optBoolean("beacons"), pConventionId);
                mGlobalPreferences.setMemberFavoritesEnabled(featuresObject.optBoolean("member_favorites"), pConventionId);
                mGlobalPreferences.setGallerySharingEnabled(featuresObject.optBoolean("gallery_sharing"), pConventionId);
                mGlobalPreferences.setDailyCheckin(featuresObject.optBoolean("daily_checkin"), pConventionId);
                mGlobalPreferences.setLead(featuresObject.optBoolean("lead"), pConventionId);
                mGlobalPreferences.setAgendaExport(featuresObject.optBoolean("event_calendar_export", false), pConventionId);

                // A change of the single-event mode requests a menu rebuild only for a convention
                // configuration; the global import stores the new mode without requesting one.
                boolean singleEvent = featuresObject.optBoolean("single");
                if (singleEvent != mGlobalPreferences.isSingleEvent()) {
                    mGlobalPreferences.setSingleEvent(singleEvent);
                    if(!pConventionId.isEmpty()) {
                        mUpdateMenu = true;
                    }
                }

                // Both nested objects are optional; the setup object only toggles the setup info
                // text.
                JSONObject featuresSetupObject = featuresObject.optJSONObject("setup");
                if(featuresSetupObject != null) {
                    mGlobalPreferences.setSetupInfoTextEnabled(featuresSetupObject.optBoolean("infotext"));
                }

                JSONObject userProfileObject = featuresObject.optJSONObject("user_profile");

                if(userProfileObject != null) {
                    mGlobalPreferences.setUserProfileCompanyEnabled(userProfileObject.optBoolean("show_company"), pConventionId);
                    mGlobalPreferences.setQrCodeMemberEnabled(userProfileObject.optBoolean("qr_code"), pConventionId);
                    mGlobalPreferences.setUserProfileEmailEnabled(userProfileObject.optBoolean("show_email"), pConventionId);
                } else {
                    Log.e(TAG, "no userProfile data found");
                }

            } else {
                Log.e(TAG, "no features data found");
            }

            JSONObject tracking = rootObject.optJSONObject("tracking");

            if (tracking != null) {
                // Analytics settings; missing keys are stored as empty strings.
                mGlobalPreferences.setTrackingCode(tracking.optString("tracking_code_native"));
                mGlobalPreferences.setPiwikServer(tracking.optString("piwik_server"));
                mGlobalPreferences.setPiwikId(tracking.optString("piwik_id"));
            } else {
                Log.e(TAG, "no GA/Piwik data found");
            }

            // The splashscreen is read only for the global configuration, so a convention import
            // leaves the stored splashscreen untouched.
            if(pConventionId.isEmpty()) {
                JSONObject splashscreen = rootObject.optJSONObject("splashscreen");
                if (splashscreen != null && !splashscreen.optString("image", "null").equals("null")) {
                    // When an images object exists, one picture per screen density is chosen;
                    // otherwise the single image path is used.
                    if (!splashscreen.optString("images", "null").equals("null")) {
                        //pictures for all dpis have been uploaded
                        JSONObject splashscreenImages = splashscreen.optJSONObject("images");

                        // Density is matched exactly: 1.0 gives mdpi, 1.5 hdpi, 2.0 xhdpi and 3.0
                        // xxhdpi, and every other value falls through to xxxhdpi, so a device at
                        // 2.625 or 4.0 gets the xxxhdpi picture.
                        if (AppSettings.density == 1.0) {
                            mGlobalPreferences.setSplashscreenImage("https://cms.example" + splashscreenImages.optString("mdpi"));
                        } else if (AppSettings.density == 1.5) {
                            mGlobalPreferences.setSplashscreenImage("https://cms.example" + splashscreenImages.optString("hdpi"));
                        } else if (AppSettings.density == 2.0) {
                            mGlobalPreferences.setSplashscreenImage("https://cms.example" + splashscreenImages.optString("xhdpi"));
                        } else if (AppSettings.density == 3.0) {
                            mGlobalPreferences.setSplashscreenImage("https://cms.example" + splashscreenImages.optString("xxhdpi"));
                        } else {
                            mGlobalPreferences.setSplashscreenImage("https://cms.example" + splashscreenImages.optString("xxxhdpi"));
                        }
                    } else {
                        mGlobalPreferences.setSplashscreenImage("https://cms.example" + splashscreen.optString("image"));
                    }
                } else {
                    mGlobalPreferences.setSplashscreenImage("null");
                }

                // Position falls back to the "null" marker when the section is missing or its key
                // is missing or JSON null.
                if (splashscreen != null && !splashscreen.optString("position", "null").equals("null")) {
                    mGlobalPreferences.setSplashscreenPosition(splashscreen.optString("position"), pConventionId);
                } else {
                    mGlobalPreferences.setSplashscreenPosition("null", pConventionId);
                }
            }

            JSONObject rankingObject = rootObject.optJSONObject("ranking");

            if(rankingObject != null) {
                // Each multiplier defaults to 1 when its key is missing; for example, a payload
                // holding only "scan": 3 stores 3 for scans and 1 for the six other actions.
                mGlobalPreferences.setRankingFavMulti(rankingObject.optInt("member_favorites", 1), pConventionId);
                mGlobalPreferences.setRankingRateEventMulti(rankingObject.optInt("rate_event", 1), pConventionId);
                mGlobalPreferences.setRankingWoiLikesMultiplier(rankingObject.optInt("wall_of_idea_like", 1), pConventionId);
                mGlobalPreferences.setRankingWoiPostMultiplier(rankingObject.optInt("wall_of_idea_post", 1), pConventionId);
                mGlobalPreferences.setRankingVotingMultiplier(rankingObject.optInt("voting", 1), pConventionId);
                mGlobalPreferences.setRankingQuestionMultiplier(rankingObject.optInt("question", 1), pConventionId);
                mGlobalPreferences.setRankingScanMultiplier(rankingObject.optInt("scan", 1), pConventionId);

                mGlobalPreferences.setMenuGamificationKey(rankingObject.optString("link"), pConventionId);

                mGlobalPreferences.setGamificationLink1Title(rankingObject.optString("link_1_title"), pConventionId);
                mGlobalPreferences.setGamificationLink1Target(rankingObject.optString("link_1_target"), pConventionId);
                mGlobalPreferences.setGamificationLink2Title(rankingObject.optString("link_2_title"), pConventionId);
                mGlobalPreferences.setGamificationLink2Target(rankingObject.optString("link_2_target"), pConventionId);

            } else {
                Log.e(TAG, "no ranking data found");
            }


            // Groups are imported only when both keys are present; has checks the keys, and the
            // null test drops values that are not arrays.
            if(rootObject.has("groups") && rootObject.has("group_is_in_group")) {
                JSONArray groupObject = rootObject.optJSONArray("groups");
                JSONArray groupRelations = rootObject.optJSONArray("group_is_in_group");
                if(groupRelations != null && groupObject != null){
                    new OfflineData().insertGroupFromConfig(groupObject, groupRelations);
                }
            }

            JSONObject localizationObject = rootObject.optJSONObject("localization");

            // Missing localization is reported as an error event, naming the convention when the
            // id is non-empty and not the string "null", and as global otherwise.
            if(localizationObject != null) {
                L.set(localizationObject, true, pConventionId);
            } else if(!pConventionId.isEmpty() && !pConventionId.equals("null")){
                Sentry.captureEvent(new Sentry.SentryEventBuilder().setMessage("missing localization for convention " + pConventionId).setLevel(Sentry.SentryEventLevel.ERROR));
            } else {
                Sentry.captureEvent(new Sentry.SentryEventBuilder().setMessage("missing global localization").setLevel(Sentry.SentryEventLevel.ERROR));
            }

            JSONObject brandingObject = rootObject.optJSONObject("branding");

            if(brandingObject != null) {
                // Branding flags default to true, unlike the feature flags above.
                mGlobalPreferences.setBrandingMeaLogoStart(brandingObject.optBoolean("mea_logo_start", true));
                mGlobalPreferences.setBrandingShowRealization(brandingObject.optBoolean("show_realization", true));
                mGlobalPreferences.setBrandingMeaFooter(brandingObject.optBoolean("mea_footer", true));
            }

            // getJSONObject throws when security is present but not an object, which ends parsing
            // at this point.
            if (rootObject.has("security") && rootObject.getJSONObject("security").has("password")) {
                GlobalPreferences.getInstance().setPasswordRegex(rootObject.getJSONObject("security").optString("password", ""));
            }

            //add whitelist
            if(rootObject.has("whitelist")){

                //delete old whitelist
                DatabaseController.getDaoSession()
                        .getWhiteListEntryDao().queryBuilder()
                        .buildDelete()
                        .executeDeleteWithoutDetachingEntities();

                // The old entries were already deleted before this parse, so if whitelist is not
                // an array, getJSONArray throws and the table stays empty. Each string becomes one
                // entry, so an array of two URLs inserts two rows in one transaction.
                JSONArray whitelist = rootObject.getJSONArray("whitelist");
                List<WhiteListEntry> whiteList = new ArrayList<>();
                for (int i = 0; i < whitelist.length(); i++) {
                    WhiteListEntry entry = new WhiteListEntry();
                    entry.setUrl(whitelist.getString(i));
                    whiteList.add(entry);
                }

                //insert!
                DatabaseController.getDaoSession()
                        .getWhiteListEntryDao()
                        .insertInTx(whiteList);
            }

            //scanner settings
            JSONObject scanner = rootObject.optJSONObject("scanner");
            if (scanner != null) {

                JSONArray objects = scanner.optJSONArray("objects");
                // The array is matched as JSON text, so any element containing the word counts:
                // ["persons","locations"] enables both and ["persons"] only persons. A missing or
                // empty array leaves both settings as they were.
                if (objects != null && objects.length() > 0) {
                    String objectsString = objects.toString();
                    mGlobalPreferences.setScannerObjectPersons(objectsString.contains("persons"), pConventionId);
                    mGlobalPreferences.setScannerObjectLocations(objectsString.contains("locations"), pConventionId);
                }

                // The info text is overwritten only when the key exists.
                if (scanner.has("info")) {
                    mGlobalPreferences.setScannerInfoText(scanner.optString("info", ""), pConventionId);
                }

                JSONArray types = scanner.optJSONArray("types");
                // Uses the same text match as above: ["qrcode"] enables QR codes and disables
                // beacons.
                if (types != null && types.length() > 0) {
                    String typesString = types.toString();
                    mGlobalPreferences.setScannerTypeQRCode(typesString.contains("qrcode"), pConventionId);
                    mGlobalPreferences.setScannerTypeBeacons(typesString.contains("beacon"), pConventionId);
                }
            }

            // ticket config
            JSONObject ticket = rootObject.optJSONObject("ticket");

            if (ticket != null){
                TicketDao ticketDao = DatabaseController.getDaoSession().getTicketDao();

                // try to load Ticket object
                Ticket ticketConf = new TicketQueries().getTicketConfiguration(pConventionId);
                // Reusing the loaded row keeps its key, so insertOrReplace below overwrites it;
                // only a freshly created Ticket is new.
                if (ticketConf == null){
                    // create new one if none is available
                    ticketConf = new Ticket();
                }

                ticketConf.setConvention_id(id);
                // Check-in falls back to person_id, and the lockscreen display falls back to
                // false.
                ticketConf.setCheckInIdentifier(ticket.optString("checkin_identifier", "person_id"));
                ticketConf.setLockSceenDisplay(ticket.optBoolean("lockscreen_display", false));
                // Start and end arrive in seconds and are stored in milliseconds, so 1500 becomes
                // 1500000; a missing key stores null rather than zero.
                ticketConf.setStart(ticket.has("start") ? ticket.optLong("start") * 1000 : null);
                ticketConf.setEnd(ticket.has("end") ? ticket.optLong("end") * 1000 : null);

                ticketDao.insertOrReplace(ticketConf);
            }

        } catch (JSONException e) {
        }

        // This runs after the try, so the sync screen is moved to full progress even when parsing
        // stopped early; instanceof already rejects a null fragment.
        MeaFragment currentFragment = ViewController.getCurrentFragment();
        if(currentFragment != null && currentFragment instanceof SyncConventionDataFragment){
            SyncConventionDataFragment appState = (SyncConventionDataFragment) currentFragment;
            appState.updateAppStructureProgress(100);
        }

        Log.b(TAG, "InsertConfiguration ElapsedTime = " + (System.currentTimeMillis() - time));
        // The figure is the time of the whole method. The count is 13 when both color sections
        // ran, 10 for appearance only and 3 for the global startscreen only.
        Log.b(TAG, "InsertColors ElapsedTime = " + (System.currentTimeMillis() - time) + " | Entities " + colorsList.size() );
    }

    /**
     * The color under the key, null when the key or its object is missing, so that MeaColor keeps
     * its fallback.
     */
    private static Integer parseColor(JSONObject pColors, String pKey) {
        // Color.parseColor throws IllegalArgumentException on a malformed value such as an empty
        // string; that is not a JSONException, so the callers' handlers do not catch it.
        return pColors != null && pColors.has(pKey) ? Color.parseColor(pColors.optString(pKey)) : null;
    }

    /**
     * Static, so setting it affects imports on every instance; nothing in this class sets it back.
     */
    public static void setCancelImport(boolean pSet){
        cancelImport = pSet;
    }

    /**
     * Reads the days array and hands it to insertDays with the current conference id; a missing
     * days key gives null, which insertDays skips.
     */
    public void insertDaysFromConfiguration (final String pJsonString, final Long pCurrentConferenceId){
        if(!cancelImport) {
            long time = System.currentTimeMillis();
            try {
                JSONObject rootObject = new JSONObject(pJsonString);
                JSONArray daysArray = rootObject.optJSONArray("days");

                insertDays(daysArray, pCurrentConferenceId);

            } catch (JSONException e) {
            }
            Log.b(TAG, "InsertDaysFromConfiguration ElapsedTime = " + (System.currentTimeMillis() - time));
        }
    }

    private void insertDays(JSONArray pDaysArray, Long pCurrentConferenceId) {
        // The cancel flag is checked again here, so a cancellation that arrives between parsing
        // and inserting still stops the write.
        if(!cancelImport  && pDaysArray != null) {
            insertJSONArray(pDaysArray
                    , mDaoSession.getDayDao()
                    , new ObjectInsert<Day>() {
                        @Override
                        public Day insert(List<Long> pNewPKList, JSONObject pDataObject) throws JSONException {
                            // Each incoming day_id is recorded in the list supplied by
                            // insertJSONArray before the entity is built.
                            pNewPKList.add(pDataObject.optLong("day_id"));

                            // convention_id is read as a string and parsed, so a missing or
                            // non-numeric value throws NumberFormatException, which the
                            // JSONException handler in the caller does not cover.
                            return new Day(pDataObject.optLong("day_id")
                                    , pDataObject.optString("day_date")
                                    , Long.parseLong(pDataObject.optString("convention_id")));
                        }
                    }
                    , new Comparable<Day>() {
                        @Override
                        public boolean equals(Day pNewObject, Day pExistingObject) {
                            // Two days count as the same when their date strings are equal,
                            // whatever their ids.
                            return pNewObject.getDay_date().equals(pExistingObject.getDay_date());
                        }
                    }
                    , pCurrentConferenceId);
        }
    }

    public void insertMenuFromConfiguration (final String pJsonString, final Long pCurrentConferenceId){
        if(!cancelImport) {
            long time = System.currentTimeMillis();
            try {
                JSONObject rootObject = new JSONObject(pJsonString);
                JSONObject menuObject = rootObject.optJSONObject("menu");
                // importMenu is evaluated first in this condition, so the menu is always imported.
                // The view is refreshed only when that import or the earlier configuration run
                // reported a change, the main menu is initialized, and the dashboard is on screen.
                if ((MenuData.getInstance().importMenu(menuObject, pCurrentConferenceId)
                        || mUpdateMenu)
                        && MainMenuFragment.isMainMenuFragmentInitialized()
                        && (ViewController.getCurrentFragment() instanceof DashboardFragment)) {
                    MainMenuFragment.getInstance().setUpdateWaitingFlag();
                    MainMenuFragment.getInstance().updateMenu();
                }
            } catch (JSONException e) {
            }
            Log.b(TAG, "InsertMenuFromConfiguration ElapsedTime = " + (System.currentTimeMillis() - time));
        }
    }



    public void insertDashboard (final String pJsonString, final Long pCurrentConferenceId){
        if(!cancelImport) {
            long time = System.currentTimeMillis();
            try {
                JSONObject rootObject = new JSONObject(pJsonString);
                // getJSONObject makes the dashboard section mandatory: without it a JSONException
                // ends the method before any colors or rows are written.
                JSONObject dashboard = rootObject.getJSONObject("dashboard");
                JSONObject dashboard_appearance = dashboard.optJSONObject("appearance");

                List<Colors> colorsList = new ArrayList<Colors>();
                ColorsDao colorsDao = getDaoSession().getColorsDao();
                // A missing appearance object makes parseColor return null for both colors, and
                // they are still written with null values.
                colorsList.add(new Colors(null, "dashboard_bg_color", parseColor(dashboard_appearance, "background_color"), pCurrentConferenceId));
                colorsList.add(new Colors(null, "dashboard_slider_text_color", parseColor(dashboard_appearance, "slider_text_color"), pCurrentConferenceId));

                colorsDao.insertOrReplaceInTx(colorsList);
                MeaColor.getInstance().updateDashboardColors();

                // Rows are imported after the colors, and the dashboard is then marked for update
                // under the id as text; a null id becomes the string "null".
                DashboardData.getInstance().importDashboard(dashboard.optJSONArray("rows"), pCurrentConferenceId);
                mGlobalPreferences.setDashboardNeedsUpdate(true, String.valueOf(pCurrentConferenceId));

            } catch (JSONException e) {
            }
            Log.b(TAG, "InsertDashboardFromConfiguration ElapsedTime = " + (System.currentTimeMillis() - time));
        }
    }

}
