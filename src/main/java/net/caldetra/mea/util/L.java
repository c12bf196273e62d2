package net.caldetra.mea.util;

import android.content.res.Configuration;
import android.os.Build;

import com.torverex.sentry.Sentry;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.fragments.MainMenuFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two static lookup tables built lazily from localization JSON stored in GlobalPreferences: one
 * for the current convention, one global. Entries are keyed by the hashCode of a lower-cased path,
 * and a lookup with no entry returns its input unchanged.
 */
public class L {
	/** the mLocalization hashmap that contains the localization - not null if already parsed */
	private static HashMap<Integer, String> mLocalization;
	/**
	 * Built from the global localization data. It is null until parsed and again after
	 * resetGlobalLocalization().
	 */
	private static HashMap<Integer, String> mGlobalLocalization;
    private static volatile String currentLanguage;

	/**
	 * Selects which stored JSON initialize() reads and which map set() fills. get() and
	 * getGlobal() set it just before initialize(); a convention's import and changeLanguage()
	 * set it to the convention map, and a global import fills the map chosen by the last of these.
	 */
	private static boolean sIsGlobalRequest;

	private static final String TAG = L.class.getSimpleName();

	public static void resetLocalization() {
		Log.e(TAG, "resetLocalization");
		// Only the convention map is cleared; the next get() parses it again from preferences.
		mLocalization = null;
	}

	public static void resetGlobalLocalization(){
		mGlobalLocalization = null;
	}
	
	/**
	 * returns the string as localization  - if this is possible  - or the string unchanged
	 */
	public static String get(String string){
		if (mLocalization == null){
			sIsGlobalRequest = false;
			initialize();
		}
		// This must match the keys made by parse(): lower-cased segments joined by "//". For
		// example "Menu//Agenda" becomes "menu//agenda". Distinct paths with equal hashCode share
		// one entry.
		int key = string.toLowerCase().hashCode();
		// The map stays null when the stored data is empty or parsing failed, and then every call
		// runs initialize() again.
		return (mLocalization == null || !mLocalization.containsKey(key))?  string : mLocalization.get(key);
	}


	public static String getGlobal(String string){
		if (mGlobalLocalization == null){
			sIsGlobalRequest = true;
			initialize();
		}
		int key = string.toLowerCase().hashCode();
		return (mGlobalLocalization == null || !mGlobalLocalization.containsKey(key))

		? 	string : mGlobalLocalization.get(key);

	}


	/** initialize the mLocalization HashMap (parsing it from the json file), call set() */
	public static void initialize() {
		long start = System.currentTimeMillis();

		// The global data's language and formats are saved for the global configuration ("").
		String conventionId = sIsGlobalRequest ? "" : GlobalPreferences.getInstance().getCurrentConventionString();
		// Only the map selected by sIsGlobalRequest is parsed, and only while it is still null.
		try {
			/** --- Initialize the Convention Specific Localization --- */
			if((mLocalization == null && !sIsGlobalRequest) || (mGlobalLocalization == null && sIsGlobalRequest)) {
				/** Read the localization file and parse it into a convention json object */
				GlobalPreferences preferences = GlobalPreferences.getInstance();
				String localizationData ="";
				if(!sIsGlobalRequest) {
					localizationData = preferences.getLocalizationData();
				} else {
					localizationData = preferences.getGlobalLocalizationData();
				}

				// Empty stored data leaves the map null, so lookups return their input unchanged.
				if (!localizationData.isEmpty()) {
					JSONObject localization  = new JSONObject(localizationData);

					/** Set the current language to the phone language - or the default language */
					String currentLanguage = "";
					// Upper-cased because language keys are matched exactly; a device language of
					// "de" is looked up as "DE".
					String phoneLanguage = java.util.Locale.getDefault().getLanguage().toUpperCase();
					if(containsLanguageKey(localization, phoneLanguage)) {
						currentLanguage = phoneLanguage;
					} else {
						// This may return "" when no entry has is_default true. getJSONObject("")
						// then throws, the exception is caught below, and the map stays null.
						currentLanguage = getDefaultLanguageKey(localization);
					}

					Log.b(TAG, "*** Current Phone Language: '" + currentLanguage + "' ***");

					/** Save the current language */
					preferences.setCurrentLanguage(currentLanguage, conventionId);

					/** --- Set the date/time format to the format of the prefered language - if nothing is parsed, set to DMY/24 ---
					 *  --- Get the date format of the current language --- */
					String dateFormat = localization.getJSONObject(currentLanguage.toUpperCase()).optString("date_format", "DMY");
					String timeFormat = localization.getJSONObject(currentLanguage.toUpperCase()).optString("time_format", "24");

					/** Set the date and time format globally */
					preferences.setDateFormat(dateFormat, conventionId);
					preferences.setTimeFormat(timeFormat, conventionId);

					/** Overwrite the Resource Locale before set() */
					overwriteResourceLocale(currentLanguage);

					/** --- create the hashmap --- */
					set(localization, false, conventionId);
				}
			}
		} catch (Exception e) {
		}

		// Logged even when parsing failed.
		Log.b(TAG, "*** Language Initialize Time = " + (System.currentTimeMillis() - start) + " ***");
	}

	/** set a new localization and rebuild the mLocalization hashmap (parsing it from the json file)
	 * @param localization json, that contains the localization
	 * @param isImport is it a new import or just a change of the current language?
	 * @param conventionId the id of the corresponding convention */
	public static void set(JSONObject localization, boolean isImport, String conventionId) {
		long start = System.currentTimeMillis();
		// Any exception before the assignment below leaves the previous map in place. This
		// includes a missing language object or a missing "language_contents".
		try {
			/** Get a reference to the GlobalPrefernces Class - filed with the needed elements */
			GlobalPreferences preferences = GlobalPreferences.getInstance();

			/** Set the current language to the phone language - or the default language */
			// Without an import the caller (initialize() or changeLanguage()) has just saved the
			// language to use.
			String currentLanguage = isImport ? "" : preferences.getLanguage(conventionId);
			String phoneLanguage = java.util.Locale.getDefault().getLanguage().toUpperCase();
			if(containsLanguageKey(localization, currentLanguage)) {
				// keep the saved language
			} else if(containsLanguageKey(localization, phoneLanguage)) {
				currentLanguage = phoneLanguage;
			} else {
				currentLanguage = getDefaultLanguageKey(localization);
			}

			/** Save the current language */
			preferences.setCurrentLanguage(currentLanguage, conventionId);

			/** --- Set the date/time format to the format of the prefered language - if nothing is parsed, set to DMY/24 ---
			 *  --- Get the date format of the current language --- */
			String dateFormat = localization.getJSONObject(currentLanguage.toUpperCase()).optString("date_format", "DMY");
			String timeFormat = localization.getJSONObject(currentLanguage.toUpperCase()).optString("time_format", "24");

			/** Set the date and time format globally */
			preferences.setDateFormat(dateFormat, conventionId);
			preferences.setTimeFormat(timeFormat, conventionId);

			/** --- Parse the hashmap with the right key: the current language --- */
			/** get the jsonobject for the current language to run the parsing recursive */

			/** get the raw localization mLocalization without all the other not needed information */
			JSONObject currentLocalization = localization
					.optJSONObject(currentLanguage)
					.optJSONObject("language_contents");

			// The table is filled in a fresh map and assigned only when complete, so lookups never
			// see a half-built table.
			HashMap<Integer, String> localizationHashMap = new HashMap<Integer, String>();

			// The empty prefix makes top-level keys appear without a leading "//".
			parse(localizationHashMap, currentLocalization, "");		

			// The target map is chosen by sIsGlobalRequest, not by a parameter. A convention's
			// import fills the convention map.
			if(isImport && !conventionId.isEmpty()) {
				sIsGlobalRequest = false;
			}
			if(!sIsGlobalRequest) {
				// Format.initialize() runs only when the convention map is replaced.
				mLocalization = localizationHashMap;

				/** set the format - so that we do not need to get it via json */
				Format.initialize();
			} else {
				mGlobalLocalization = localizationHashMap;
			}

			/** --- set it globally --- */
			if(isImport) {
				// Only imports persist the JSON. initialize() and changeLanguage() read it back
				// from preferences.
				preferences.setLocalizationData(localization.toString(), conventionId);

				// The menu is refreshed only with an active convention and an existing menu
				// fragment.
				if(!preferences.getCurrentConventionString().isEmpty() && MainMenuFragment.isMainMenuFragmentInitialized()) {
					/** set the resume flag */
					MainMenuFragment.getInstance().setUpdateWaitingFlag();
					MainMenuFragment.getInstance().updateMenu();
				}
			}
		} catch(Exception e) {
		}

		Log.b(TAG, "*** Set Language Data Time = " + (System.currentTimeMillis() - start) + " ***");
	}

	/** change the language to the one with the passed key
	 * @param key the key of the new set language
	 * @param conventionId the id of the corresponding convention */
	public static void changeLanguage(String key, String conventionId){
		long start = System.currentTimeMillis();
		// Empty or invalid stored data makes the JSONObject constructor throw; the exception is
		// caught and nothing changes.
		try {
			/** Get a access to the GlobalPrefernces - filed with the needed elements */
			GlobalPreferences preferences = GlobalPreferences.getInstance();

			/** Set the current language to the passed key (only if a json object with this key exists) */
			JSONObject localization = new JSONObject(preferences.getLocalizationData());

			// The key must equal a top-level key exactly, e.g. "EN". Any other key leaves
			// everything unchanged.
			if(containsLanguageKey(localization, key)) {
				/** Save the current language */
				preferences.setCurrentLanguage(key, conventionId);

				/** --- create the hashmap --- (the convention map, whose data was read above) */
				sIsGlobalRequest = false;
				set(localization, false, conventionId);
			}
		} catch(Exception e) {
		}

		Log.b(TAG, "*** Change Language To: " + key +" | Time = " + (System.currentTimeMillis() - start) + " ***");
	}

	/**
	 * parses a loc-file into a set of keys like view-titles and values like the German title of this view, recursive
	 *
	 * @param localizationHM
	 *            a hashtable, that should be filled with key-string - value-string pairs
	 * @param localization
	 *            a json object, containing the current localization of the app
	 * @param superPath
	 *            the result of the superior layer for better identification of the views
	 */
	private static void parse(HashMap<Integer, String> localizationHM, JSONObject localization, String superPath) {

		/** get the names of the keys as an array */
		JSONArray keyList = localization.names();

		// names() returns null for an object without keys, so an empty "language_contents" throws
		// here. set() catches it and keeps its old map.
		int length = keyList.length();

		for (int iForKeyList = 0; iForKeyList < length; iForKeyList++) { // iterate through the list of keys

			String key = (String) keyList.opt(iForKeyList); // get the key as a string

			Object value = localization.opt(key); // receives the value - maybe

			// For example, key "Agenda" under superPath "menu" gives "menu//agenda".
			String path = updatePath(superPath, key);

			// 0 means a nested object, which recurses with the longer path. 1 means a string leaf,
			// which is stored. -1 covers numbers, booleans, arrays and JSON null, which are
			// skipped.
			switch (determineKindOfJSON(value)) {
				case 0: // e.g. convention
					parse(localizationHM, (JSONObject) value, path);
					break;

				case 1: // e.g. convention-TAB
					String valueS = (String) value;
					putKeyValue(localizationHM, path, valueS);
					break;

				case -1:
					break;
			}
		}
	}

	/**
	 * Only the new key is lower-cased; superPath is already lower-case from earlier calls, so the
	 * whole path is. ("", "Menu") gives "menu", and ("menu", "Agenda") gives "menu//agenda".
	 */
	private static String updatePath(String path, String key) {
		// update the appendix, to shrink the length of the hash-key-string
		if (path.isEmpty())
			return key.toLowerCase();
		else
			return path + "//" + key.toLowerCase();
	}

	/**
	 * Only the hash is kept. A later path with the same hash overwrites the earlier value.
	 */
	private static void putKeyValue(HashMap<Integer, String> hashMap, String key, String objectS) {
		int keyhashcode = key.hashCode();

		hashMap.put(keyhashcode, objectS);
	}

	/**
	 * declare the type of the object for parse recursively
	 */
	private static int determineKindOfJSON(final Object o) {
		// JSONObject.NULL is neither String nor JSONObject, so it maps to -1 like a Java null.
		if (o != null) {
			// is it jsonstring
			if (o instanceof String)
				return 1;

			// is it JSONObject for more recursion
			else if (o instanceof JSONObject)
				return 0;
			else
				return -1;

		}
		return -1;
	}

	/** returns if there is a language entry with the passed key in the passed json object
	 * @param localization the json that contains the localization
	 * @param key the key that identifies the wanted language (e.g. 'EN')
	 * @return true if a language entry with the passed key is available in the json, otherwise false */
	private static boolean containsLanguageKey(JSONObject localization, String key) {
		// An empty key, e.g. a missing default language, is never found.
		if(!key.isEmpty()) {
			/** Flag that contains if a lanaguage string object was found */
			boolean success = false;

			/** get all keys in the json */
			JSONArray languageKeys = localization.names();
			int languagesKeysLength = languageKeys.length();

			for(int IndexForKeys = 0; IndexForKeys < languagesKeysLength; IndexForKeys++) {
				/** get the current keys */
				String currentLanguageKey = languageKeys.optString(IndexForKeys);

				// The comparison is case-sensitive; callers upper-case the device language first.
				if(currentLanguageKey.equals(key)) {
					/** the searched language entry was found */
					success = true;
					break;
				}
			}
			return success;
		} else {
			return false;
		}
	}

	/** get the key of the default language within the json object
	 * @param localization the json that contains the localization
	 * @return a string that contains the key of the default language - empty if no default language is marked */
	private static String getDefaultLanguageKey(JSONObject localization) throws Exception {
		/** the default language key - empty if nothing was found */
		String defaultKey = "";

		/** get all keys in the json */
		JSONArray languageKeys = localization.names();
		int keyLength = languageKeys.length();

		// Every top-level value must be an object holding a boolean "is_default". Otherwise
		// getJSONObject or getBoolean throws to the caller. The first true entry wins.
		for(int IndexForKeys = 0; IndexForKeys < keyLength; IndexForKeys++) {
			/** get the current keys */
			String currentLanguageKey = languageKeys.getString(IndexForKeys);

			/** get the isDefault key and test if this is a default language object */
			if(localization.getJSONObject(currentLanguageKey).getBoolean("is_default")) {
				defaultKey = currentLanguageKey;
				break;
			}
		}

		// With no default marked, an error is reported to Sentry and "" is returned.
		if(defaultKey.isEmpty()) {			
			Sentry.captureEvent(new Sentry.SentryEventBuilder()	
			.setMessage("Missing Localization: no default language provided!")
			.setLevel(Sentry.SentryEventLevel.ERROR));
		}

		// Log.e writes nothing, so this line produces no output.
		Log.e(TAG, "*** Phone Language Not Found, Use Default: '" + defaultKey + "' ***");
		return defaultKey;
	}

	private static void showHashMap(HashMap<Integer, String> hashMap){

		for (Map.Entry<Integer, String> pairs : hashMap.entrySet()) {
			Log.d(TAG, "Key: " + String.valueOf(pairs.getKey()) + " | Value: " + pairs.getValue());
		}

	}

	public static void resetCacheLanguage() {
		mLocalization = null;
	}

	private static void overwriteResourceLocale(String currentLanguage) {
		/** --- overwrite the resource locale to the same language than the localization to avoid localization errors (e.g. May instead of Mai) --- */
		BasicActivity activity = Controller.getInstance().getCurrentActivity();
		// The locale is left unchanged when there is no current activity or it is already
		// destroyed.
		if(activity != null && !activity.isDestroyed()) {
			Configuration config = activity.getResources().getConfiguration();
			Locale locale = config.locale;

			// Only "DE" (de_DE) and "EN" (language-only "en") are mapped; other languages keep the
			// current resource locale.
			if(currentLanguage.equals("DE")){
				locale = Locale.GERMANY;
			}
			if(currentLanguage.equals("EN")){
				locale = Locale.ENGLISH;
			}

			// Configuration.setLocale exists from API 17; older versions assign the field
			// directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				config.setLocale(locale);
			} else {
				config.locale = locale;
			}

			// Null metrics keep the current display metrics.
			activity.getResources().updateConfiguration(config, null);
		}
	}
}
