package com.selrerel.launch;

import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;

import standin.Host;

/** What a user does in these tests, beyond Host's gaze, tap and back. */
final class Act {
    private Act() {}

    /** Waits until the enabled view of that name shows that text (case aside); prints the screen if it never does. */
    static boolean shows(Host h, String name, String text, long ms) {
        boolean ok = h.waitFor(() -> {
            View v = h.find(name);
            return v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText());
        }, ms);
        if (!ok) System.out.println(String.join("\n", h.screen()));
        return ok;
    }
}
