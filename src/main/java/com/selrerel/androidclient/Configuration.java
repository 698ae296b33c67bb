/*
 * Holds app-wide settings as mutable static fields with built-in defaults, some of which
 * updateConfig overwrites from a key-to-value map. Each field that is read from the map has a
 * private key constant beside it. The continuous-play fields have no key here and keep their
 * defaults. Values are applied in a fixed order inside one try block, so a value that fails to
 * parse stops the update and leaves the later fields at their previous values.
 */
package com.selrerel.androidclient;

import java.util.HashMap;

public class Configuration {

    public static boolean ALLOW_OFFLINE_MODE = true;
    private static final String ALLOW_OFFLINE_MODE_KEY = "allow_offline_mode";

    /**
     * Count read from the preroll_intermission key; doubles are rounded up, so 2.3 becomes 3.
     */
    public static int PRE_ROLL_INTERMISSION_COUNT = 2;
    private static final String PRE_ROLL_INTERMISSION_KEY = "preroll_intermission";

    public static boolean FPS_FIX_ENABLED = true;
    private static final String FPS_FIX_ENABLED_KEY = "use_fps_fix";

    public static boolean KILL_PROCESS_ON_EXIT = false;
    private static final String KILL_PROCESS_ON_EXIT_KEY = "kill_process_on_exit";

    public static boolean ABTEST_ENABLED = false;
    /**
     * This flag is fed from the force_login key, not from a key named after the flag.
     */
    private static final String ABTEST_ENABLED_KEY = "force_login";

    /**
     * Holds a slug, not a full URL; a String under sizzle_reel replaces it unchanged.
     */
    public static String SIZZLE_REEL_URL = "what-is-selrerel";
    private static final String SIZZLE_REEL_SLUG_KEY = "sizzle_reel";

    public static boolean SHOW_ADVERTS = false;
    private static final String SHOW_ADVERTS_KEY = "show_adverts";

    public static boolean CONTINUOUS_PLAY_ENABLED = true;
    /**
     * Channel values run from 0 to 1 and are computed in float, so 50/255.0f is about 0.196.
     */
    public static float CONTINUOUS_PLAY_COLOR_RED = 50/255.0f;
    public static float CONTINUOUS_PLAY_COLOR_GREEN = 60/255.0f;
    public static float CONTINUOUS_PLAY_COLOR_BLUE = 70/255.0f;
    public static int CONTINUOUS_PLAY_TRIGGER_TIME = 10;
    public static boolean CONTINUOUS_PLAY_FADE_ENABLED = false;
    public static int CONTINUOUS_PLAY_FADE_START_TIME = 6;
    public static int CONTINUOUS_PLAY_FADE_END_TIME = 2;
    public static boolean CONTINUOUS_PLAY_MOVE_WITH_PLAYBACK_CONTROLS = false;
    public static int CONTINUOUS_PLAY_MAX_OVERLAP = 5;
    public static int CONTINUOUS_PLAY_COUNTDOWN_TIME = 10;


    /**
     * A null map leaves every field unchanged. Keys that are missing, or that hold a value of
     * another type, are skipped, so a Boolean true for a flag is ignored and only Strings count.
     * Boolean.parseBoolean yields true only for "true" in any letter case, so "yes" or "1" sets
     * the flag to false.
     */
    public static void updateConfig(HashMap<String, Object> configuration) {
        if (null == configuration) {
            return;
        }

        try {
            if (configuration.containsKey(PRE_ROLL_INTERMISSION_KEY)) {
                Object valueObject = configuration.get(PRE_ROLL_INTERMISSION_KEY);
                if (valueObject instanceof Double) {
                    // Ceiling first, then the int cast: 1.2 gives 2, and -0.5 gives 0.
                    PRE_ROLL_INTERMISSION_COUNT = (int)Math.ceil((double)valueObject);
                } else if (valueObject instanceof String) {
                    String valueString = (String)valueObject;
                    // A non-numeric string such as "two" throws NumberFormatException, and the
                    // catch below then skips every flag after this one.
                    PRE_ROLL_INTERMISSION_COUNT = Integer.parseInt(valueString, 10);
                }
            }
            if (configuration.containsKey(FPS_FIX_ENABLED_KEY)) {
                Object valueObject = configuration.get(FPS_FIX_ENABLED_KEY);
                if (valueObject instanceof String) {
                    FPS_FIX_ENABLED = Boolean.parseBoolean((String)valueObject);
                }
            }
            if (configuration.containsKey(ALLOW_OFFLINE_MODE_KEY)) {
                Object valueObject = configuration.get(ALLOW_OFFLINE_MODE_KEY);
                if (valueObject instanceof String) {
                    ALLOW_OFFLINE_MODE = Boolean.parseBoolean((String)valueObject);
                }
            }
            if (configuration.containsKey(KILL_PROCESS_ON_EXIT_KEY)) {
                Object valueObject = configuration.get(KILL_PROCESS_ON_EXIT_KEY);
                if (valueObject instanceof String) {
                    KILL_PROCESS_ON_EXIT = Boolean.parseBoolean((String)valueObject);
                }
            }
            if (configuration.containsKey(ABTEST_ENABLED_KEY)) {
                Object valueObject = configuration.get(ABTEST_ENABLED_KEY);
                if (valueObject instanceof String) {
                    ABTEST_ENABLED = Boolean.parseBoolean((String)valueObject);
                }
            }
            if (configuration.containsKey(SIZZLE_REEL_SLUG_KEY)) {
                Object valueObject = configuration.get(SIZZLE_REEL_SLUG_KEY);
                if (valueObject instanceof String) {
                    SIZZLE_REEL_URL = (String)valueObject;
                }
            }
            if (configuration.containsKey(SHOW_ADVERTS_KEY)) {
                Object valueObject = configuration.get(SHOW_ADVERTS_KEY);
                if (valueObject instanceof String) {
                    SHOW_ADVERTS = Boolean.parseBoolean((String)valueObject);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
