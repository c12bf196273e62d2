package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

/**
 * Stand-in for the GCM client helper library (com.google.android.gcm): keeps the registration id
 * and the registered-on-server flag in SharedPreferences and sends the register / unregister
 * requests to the Google services package the way the library does. The answers come back as
 * REGISTRATION intents to the app's GCMBaseIntentService.
 */
public final class GCMRegistrar {
    static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";
    static final String GSF_PACKAGE = "com.google.android.gsf";
    static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
    static final String INTENT_TO_GCM_UNREGISTRATION = "com.google.android.c2dm.intent.UNREGISTER";

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(INTENT_TO_GCM_REGISTRATION);
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", appIntent(context));
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    public static void unregister(Context context) {
        Intent intent = new Intent(INTENT_TO_GCM_UNREGISTRATION);
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", appIntent(context));
        context.startService(intent);
    }

    /** The stored registration id, "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    /** Clears the id and the server flag; returns the old id. */
    static String clearRegistrationId(Context context) {
        String old = getRegistrationId(context);
        prefs(context).edit().remove(PROPERTY_REG_ID).remove(PROPERTY_ON_SERVER).apply();
        return old;
    }

    private static PendingIntent appIntent(Context context) {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        return PendingIntent.getBroadcast(context, 0, new Intent(), flags);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
