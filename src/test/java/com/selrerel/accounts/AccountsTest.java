/*
 * Robolectric tests of the account menu, account login and creation, logout and league-pass and
 * TV-provider logins, all driven through Host as a user would. Each test launches the app, either
 * through startToHome or directly, and keeps it in the host field until close runs after the test.
 * Any stored user is written to preferences with loggedInBefore before the launch. Text is typed
 * key by key on the on-screen keyboard, using the key layout in KEYS. Results are checked in three
 * places: the app's shared preferences, the request lines the server recorded, and the server's
 * account store.
 */
package com.selrerel.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;

import com.selrerel.androidclient.R;
import com.selrerel.serverapi.UserManager;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.TextButtonView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.views.OnboardView;

import org.gearvrf.GVRSceneObject;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/** Jobs 19-23: the account menu, logging in and out, vendor logins. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * The four rows of the keyboard's default lower-case page, so a character's row and column
     * give the key name; for example '@' is row 2, column 9, key "key29". Upper-case letters and
     * symbols found only on the other page cannot be typed.
     */
    private static final String[] KEYS = {"1234567890", "qwertyuiop", "asdfghjkl@", "zxcvbnm._-"};
    /**
     * Set by every test, either in startToHome or by a direct launch, and closed after each test.
     */
    private Host host;

    @After
    public void close() {
        host.close();
    }

    /**
     * Dismisses the first screen with its clear button and then cancels the screen that follows,
     * which leaves the app on home.
     */
    private void startToHome() throws Exception {
        host = Host.launch(null);
        host.click(host.await("clearButton", 20000));
        host.click(need("cancelButton"));
    }

    /**
     * The same preference file the app uses, found by the resource string, so tests can seed it
     * and read back what the app stored.
     */
    private static SharedPreferences prefs() {
        Context c = RuntimeEnvironment.getApplication();
        return c.getSharedPreferences(c.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** A user who logged in at an earlier start, as the app stores one. */
    private static void loggedInBefore(String user, String password) {
        // commit writes synchronously, so the user is stored before Host.launch reads the
        // preferences.
        prefs().edit().putString("UserName", user).putString("UserPass_" + user, password).commit();
    }

    /**
     * Image URL form the app uses for a drawable resource; the id of the active or default account
     * icon decides which state is expected.
     */
    private static String active(boolean on) {
        return "resourceId://" + (on ? R.drawable.ic_account_active : R.drawable.ic_account_default);
    }

    private static String activeLarge(boolean on) {
        return "resourceId://" + (on ? R.drawable.ic_account_active_lrg : R.drawable.ic_account_default_lrg);
    }

    /**
     * Views are read on the GL thread through host.onGl.
     */
    private String image(String parent, String name) {
        return host.onGl(() -> ((ImageView) host.find(parent).findChildByName(name)).getCurrentImageUrl());
    }

    private String text(String name) {
        return host.onGl(() -> ((TextView) host.find(name)).getText());
    }

    /**
     * Substring match over the recorded request lines, which include the method, for example "GET
     * /account/logout".
     */
    private boolean requested(String part) {
        return host.server.getRequests().stream().anyMatch(r -> r.contains(part));
    }

    /** Taps the message box's button after waiting for the box with that title. */
    private void answer(String title, String button) {
        assertTrue(host.screen().toString(), host.waitFor(() -> shows(title), 10000));
        host.click(need(button));
    }

    private View need(String name) {
        // Waits up to 10 s and fails with a dump of the screen when the view never appears.
        View v = host.await(name, 10000);
        assertNotNull(name + " in " + host.screen(), v);
        return v;
    }

    /** Gazes at the key and taps, as a typist does (no lingering). */
    private void press(View v) {
        host.gazeAt(v);
        host.tap();
    }

    /** Opens the keyboard from the field, types the text key by key ('\b': the delete key) and confirms it. */
    private void enter(String field, String text) {
        host.click(need(field));
        // Waits for the keyboard to appear before typing starts.
        need("doneKey");
        for (char c : text.toCharArray()) {
            // Delete is pressed, and '\b' is then looked for in KEYS without a match, so no second
            // key is pressed.
            if (c == '\b') {
                press(host.find("deleteKey"));
            }
            // The first row containing the character wins. A character found in no row is skipped
            // silently.
            for (int row = 0; row < KEYS.length; row++) {
                int column = KEYS[row].indexOf(c);
                if (column >= 0) {
                    press(host.find("key" + row + column));
                    break;
                }
            }
        }
        // DONE pops the keyboard and hands the whole text to the field's listener.
        press(host.find("doneKey"));
    }

    private boolean shows(String text) {
        return host.screen().stream().anyMatch(l -> l.contains(text));
    }

    @Test
    public void accountMenuShowsTheUserAndTheVendorLinkFromTheServerAndOpensItsViews() throws Exception {
        loggedInBefore("fan@example.com", "secret3");
        startToHome();
        host.click(need("SandwichMenu"));
        need("selrerelAccountButton");
        assertTrue(host.waitFor(() -> "fan@example.com".equals(text("userNameLabel")), 5000));
        // The league-pass icon turns active only after the app has asked the server for the user's
        // vendors, hence the longer wait.
        assertTrue(host.waitFor(() -> active(true).equals(image("nbaLeaguePassButton", "buttonImage")), 10000));
        assertEquals(active(true), image("selrerelAccountButton", "buttonImage"));
        assertTrue(requested("/users/logged-in-vendors?username=fan%40example.com"));

        host.click(need("nbaLeaguePassButton"));
        need("nbaButton");
        assertTrue(host.waitFor(() -> activeLarge(true).equals(image("ThirdPartyAccessOptionsView", "nbaLoginIcon")), 10000));
        assertEquals(activeLarge(false), image("ThirdPartyAccessOptionsView", "tvLoginIcon"));
        host.key(KeyEvent.KEYCODE_BACK);
        host.click(need("manageDownloadsButton"));
        need("DownloadManagerView");
    }

    @Test
    public void wrongPasswordIsNotFoundThenTheRightOneLogsInForLaterRequests() throws Exception {
        startToHome();
        host.click(need("SandwichMenu"));
        host.click(need("selrerelAccountButton"));
        host.click(need("alreadyMember"));
        enter("emailTextButton", "viewer@example.com");
        enter("passwordTextButton", "secret9");
        host.click(need("createAccount"));
        answer("Account not found", "button2"); // try again
        // The failed login leaves UserName unset or at the guest value; the "guest2" default
        // covers both cases.
        assertEquals("guest2", prefs().getString("UserName", "guest2"));

        // The field still holds "secret9", so delete followed by '1' makes it "secret1", the
        // password later checked in preferences and in the token request.
        enter("passwordTextButton", "\b1"); // the keyboard starts from the text typed before
        host.click(need("createAccount"));
        assertTrue(host.waitFor(() -> "viewer@example.com".equals(prefs().getString("UserName", null)), 10000));
        assertEquals("secret1", prefs().getString("UserPass_viewer@example.com", null));
        assertTrue(prefs().getBoolean(OnboardView.TUTORIAL_SHOWN_TO_USER, false)); // the login keeps the app's other settings
        assertTrue(requested("/account/oid/token?grant_type=password&username=viewer%40example.com&password=secret1"));
        // the menu, opened again, shows the user and asks for the user's vendors under that name
        host.key(KeyEvent.KEYCODE_BACK);
        host.click(need("SandwichMenu"));
        assertTrue(host.waitFor(() -> "viewer@example.com".equals(text("userNameLabel")), 10000));
        assertTrue(host.waitFor(() -> requested("/users/logged-in-vendors?username=viewer%40example.com"), 10000));
    }

    @Test
    public void createAccountRefusesAMalformedEmailAndAShortPassword() throws Exception {
        startToHome();
        host.click(need("SandwichMenu"));
        host.click(need("selrerelAccountButton"));
        // "ab@cd" has no dot after the '@' and is rejected, so the password field never appears
        // and no lookup request is made.
        enter("emailTextButton", "ab@cd");
        assertEquals("Invalid email address", text("emailStatusText"));
        assertNull(host.find("passwordTextButton"));
        assertFalse(requested("/account/lookup"));

        enter("emailTextButton", ".ef"); // the keyboard starts from the text typed before
        assertTrue(host.waitFor(() -> requested("/account/lookup?email=ab%40cd.ef"), 10000));
        // Three characters is below the six-character minimum, so the create button stays hidden.
        enter("passwordTextButton", "abc");
        assertEquals("Password must be at least 6 characters", text("passwordStatusText"));
        assertNull(host.find("createAccount"));

        // "abc" followed by "def" gives "abcdef", six characters, which is the password the server
        // stores.
        enter("passwordTextButton", "def");
        host.click(need("createAccount"));
        assertTrue(host.waitFor(() -> shows("You're good to go!"), 10000)); // a timed box
        assertTrue(host.server.getAccounts().has("ab@cd.ef"));
        assertEquals("abcdef", host.server.getAccounts().getUser("ab@cd.ef").password);
        assertEquals("ab@cd.ef", prefs().getString("UserName", null));
    }

    @Test
    public void unverifiedAccountResendsTheVerificationResetsThePasswordAndShowsTheVerifyBox() throws Exception {
        startToHome();
        host.click(need("SandwichMenu"));
        host.click(need("selrerelAccountButton"));
        host.click(need("alreadyMember"));
        enter("emailTextButton", "newbie@example.com");
        // For an account that is not yet verified, the already-member button turns into a
        // resend-verification button once the email is entered.
        assertTrue(host.waitFor(() -> "Resend verification email".equalsIgnoreCase(
                ((TextButtonView) host.find("alreadyMember")).getText()), 10000));
        host.click(need("alreadyMember"));
        assertTrue(host.waitFor(() -> shows("Verification email sent"), 10000));
        assertEquals("[newbie@example.com]", host.server.getAccounts().getActivationsSent().toString());

        host.click(need("forgotPasswordTextButton"));
        answer("Forgot", "button2");
        assertTrue(host.waitFor(() -> shows("Password reset email sent"), 10000));
        assertEquals("[newbie@example.com]", host.server.getAccounts().getResetsSent().toString());

        enter("passwordTextButton", "secret2");
        host.click(need("createAccount"));
        answer("Your email address is not verified yet.", "button2"); // continue
        // The first activation was sent by the explicit resend above; continuing from the
        // not-verified box sends a second one.
        assertTrue(host.waitFor(() -> host.server.getAccounts().getActivationsSent().size() == 2, 5000)); // the silent resend
        assertEquals("newbie@example.com", prefs().getString("UserName", null));
    }

    @Test
    public void legacyAccountIsUpdatedWithANewPassword() throws Exception {
        startToHome();
        host.click(need("SandwichMenu"));
        host.click(need("selrerelAccountButton"));
        enter("emailTextButton", "legacy@example.com");
        assertTrue(host.waitFor(() -> requested("/account/lookup?email=legacy%40example.com"), 10000));
        enter("passwordTextButton", "newpass1");
        host.click(need("createAccount"));
        assertTrue(host.waitFor(() -> shows("Account created"), 10000)); // a timed box
        assertTrue(host.server.getAccounts().getUser("legacy@example.com").passwordSet);
        assertEquals("newpass1", host.server.getAccounts().getUser("legacy@example.com").password);
        assertEquals("legacy@example.com", prefs().getString("UserName", null));
    }

    @Test
    public void forcedLoginPlaysTheSizzleReelThenTheLoginThenHome() throws Exception {
        host = Host.launch(null);
        // The config is set after launch but before the first screen is cleared, so force_login is
        // already present when the app goes on to the sizzle reel and the login.
        host.server.setConfig("force_login", new com.google.gson.JsonPrimitive("true"));
        host.click(host.await("clearButton", 20000));
        need("SkipSizzleView");
        View email = host.await("emailTextButton", 30000);
        assertNotNull(host.screen().toString(), email);
        // With login forced, home's top bar stays absent until the login succeeds.
        assertNull(host.find("TopBarView"));
        host.click(need("alreadyMember"));
        enter("emailTextButton", "viewer@example.com");
        enter("passwordTextButton", "secret1");
        host.click(need("createAccount"));
        assertNotNull(host.await("TopBarView", 15000));
        assertNull(host.find("SelreRelLoginUpdateView"));
        assertEquals("viewer@example.com", prefs().getString("UserName", null));
    }

    @Test
    public void logOutOfTheLeaguePassThenOfTheAccount() throws Exception {
        loggedInBefore("fan@example.com", "secret3");
        startToHome();
        host.click(need("SandwichMenu"));
        host.click(need("nbaLeaguePassButton"));
        assertTrue(host.waitFor(() -> activeLarge(true).equals(image("ThirdPartyAccessOptionsView", "nbaLoginIcon")), 10000));
        host.click(need("nbaButton"));
        answer("Log out of league pass", "button2");
        answer("You have logged out of your league pass account.", "button2");
        // Linking happens on the server, so the test waits until the user has no links left there.
        assertTrue(host.waitFor(() -> host.server.getAccounts().linksOf("fan@example.com", null).isEmpty(), 10000));
        assertEquals(activeLarge(false), image("ThirdPartyAccessOptionsView", "nbaLoginIcon"));

        host.key(KeyEvent.KEYCODE_BACK);
        host.click(need("selrerelAccountButton"));
        answer("Log out of SelreRel?", "button2");
        answer("Logged out", "button2");
        // Logging out stores the guest user name rather than removing the key, which is why the
        // default here is null.
        assertEquals("guest2", prefs().getString("UserName", null));
        assertTrue(requested("GET /account/logout"));
        assertEquals("", text("userNameLabel"));
        assertTrue(host.waitFor(() -> active(false).equals(image("selrerelAccountButton", "buttonImage")), 5000));
    }

    @Test
    public void leaguePassLoginAsAGuestMakesAnAccountAndTheLinkOutlivesARestart() throws Exception {
        startToHome();
        host.click(need("SandwichMenu"));
        host.click(need("nbaLeaguePassButton"));
        host.click(need("nbaButton"));
        enter("userNameText", "pass@league.example");
        enter("passwordText", "courtside");
        host.click(need("loginButton"));
        assertTrue(host.screen().toString(), host.waitFor(() -> host.find("ThirdPartyLoginView") == null, 15000));
        String user = prefs().getString("UserName", "");
        // A league-pass login with no account creates a guest account on the server, whose name
        // has a fixed prefix and suffix; the link is recorded for that user and this device's id.
        assertTrue(user, user.startsWith("guest_") && user.endsWith("@guest-accounts.example"));
        assertEquals("[nba_web]", host.server.getAccounts().linksOf(user, host.activity.getAppInfo().getDeviceId()).toString());
        assertTrue(UserManager.getInstance().userHasValidTokenForProvider(user, "nba"));

        host.close();
        // A fresh launch reads the stored user and the vendor claim from preferences.
        host = Host.launch(null); // the stored user and the vendor claim are read back at the start
        assertEquals(user, UserManager.getInstance().getLoggedInUser());
        assertTrue(UserManager.getInstance().userHasValidTokenForProvider(user, "nba"));
    }

    @Test
    public void tvProviderLoginShowsTheCodeAndClosesOnceTheServerLinksIt() throws Exception {
        startToHome();
        host.click(need("SandwichMenu"));
        host.click(need("nbaLeaguePassButton"));
        host.click(need("tvButton"));
        need("ThirdPartyTVLoginView");
        assertTrue(host.waitFor(() -> host.server.getAccounts().getRegCodes().size() == 1, 10000));
        String code = host.server.getAccounts().getRegCodes().keySet().iterator().next();
        assertTrue(host.waitFor(() -> code.equals(text("activationCode")), 5000));
        String user = prefs().getString("UserName", "");
        assertTrue(user, user.startsWith("appguest_"));

        host.server.getAccounts().linkRegCode(code);
        // the view polls every 5 s and closes after the sleep that follows the linked answer: up to 10 s
        assertTrue(host.waitFor(() -> host.find("ThirdPartyTVLoginView") == null, 25000));
        assertTrue(requested("/regCode-check/" + code));
        assertTrue(host.waitFor(() -> activeLarge(true).equals(image("ThirdPartyAccessOptionsView", "tvLoginIcon")), 10000));
    }

    private void openProtectedReplay(String access) throws Exception {
        host = Host.launch(new Intent(Host.launcher()).setData(Uri.parse("selrerel://selrerel.example/x/experience/classic-finals-replay")));
        // The catalogue entry's access status is changed after launch but before the first screen
        // is cleared, so the play button meets the state under test.
        host.server.getCatalogue().find("classic-finals-replay").getAsJsonObject("vendorContent").addProperty("accessStatus", access);
        host.click(host.await("clearButton", 20000));
        host.click(need("PlayButton"));
    }

    @Test
    public void protectedReplayOffersTheAccessOptionsAndPlaysOnceLinked() throws Exception {
        loggedInBefore("viewer@example.com", "secret1");
        openProtectedReplay("not_authenticated");
        host.click(need("tvButton"));
        need("ThirdPartyTVLoginView");
        assertTrue(host.waitFor(() -> host.server.getAccounts().getRegCodes().size() == 1, 10000));
        host.server.getAccounts().linkRegCode(host.server.getAccounts().getRegCodes().keySet().iterator().next());
        assertTrue(host.screen().toString(), host.waitFor(() -> host.find("PlaybackControls") != null, 30000));
        assertTrue(requested("GET /contents/e00000000000000000000207"));
    }

    @Test
    public void deniedReplayShowsTheBoxWhoseGoToSiteLeavesVr() throws Exception {
        loggedInBefore("viewer@example.com", "secret1");
        openProtectedReplay("denied");
        answer("Account and pass required", "button2");
        assertTrue(host.waitFor(() -> {
            // Robolectric's shadow records the activity the app starts, here the view of the
            // subscribe page outside VR.
            Intent next = shadowOf(host.activity).peekNextStartedActivity();
            return next != null && Uri.parse("https://league.example/subscribe").equals(next.getData());
        }, 10000));
    }
}
