package net.caldetra.mea.constants;

/** Intent actions of the app. */
public class IntentDefinitions {
    public static class Push {
        /** Broadcast of a push received while the app is in the foreground (extras push_id, convention id, type). */
        public static final String ACTION = "net.caldetra.mea.PUSH";
    }
}
