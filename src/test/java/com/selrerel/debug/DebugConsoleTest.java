package com.selrerel.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrerel.androidclient.R;
import com.selrerel.serverapi.SelreRelServerProxy;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;

import org.gearvrf.GVRSceneObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.Host;

/** Jobs 36-37: the remote script console on 127.0.0.1:8081 and the debug menu it opens. */
@RunWith(RobolectricTestRunner.class)
public class DebugConsoleTest {
    private Host host;
    /**
     * The one console connection of the test, with its line writer and reader; null when not
     * connected.
     */
    private Socket socket;
    private PrintWriter out;
    private BufferedReader in;

    @After
    public void close() throws Exception {
        host.close(); // first: the console stops listening, then ends with its client
        // Only set once a connection was opened.
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Anything accepting a connection on the port means it is taken; any I/O failure means free.
     * The probe connection is closed at once.
     */
    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", 8081)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Starts the app once the console port is free and connects to its console. The port is fixed: an app
     *  tested in another JVM at the same time may hold it, then this one starts again (at most 3 times). */
    private void startAndConnect() throws Exception {
        // Loops until a return or a throw on the third attempt; attempt counts from 1.
        for (int attempt = 1; ; attempt++) {
            // Waits up to 60 s, polling every 200 ms, for the port to be free, then launches
            // whether or not it is.
            for (long end = System.currentTimeMillis() + 60000; listening() && System.currentTimeMillis() < end; ) {
                Thread.sleep(200);
            }
            host = Host.launch(null);
            host.click(host.await("clearButton", 20000));
            View later = host.await("cancelButton", 10000);
            assertNotNull(host.screen().toString(), later);
            host.click(later);
            assertNotNull(host.await("TopBarView", 10000));
            // The camera rig owner's string identifies this app's scene; the console must answer
            // the same text.
            String mine = host.onGl(() -> host.gvr().getMainScene().getMainCameraRig().getOwnerObject().toString());
            try {
                socket = new Socket("127.0.0.1", 8081);
                // Autoflush on, so each println reaches the console at once.
                out = new PrintWriter(socket.getOutputStream(), true);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String answer = ask("String(Debug.getCameraRig())");
                // On the third attempt the assertion runs even on a mismatch, failing with the
                // message instead of retrying.
                if (mine.equals(answer) || attempt == 3) {
                    assertEquals("the console of another app answers", mine, answer);
                    return;
                }
            } catch (java.io.IOException e) {
                // Connection errors are retried, except on the last attempt.
                if (attempt == 3) throw e;
            }
            // Before retrying, the app is shut down and the socket dropped so the next attempt
            // starts clean.
            host.close();
            prefs().edit().clear().commit(); // the next start is a first start again (onboarding, hero dialog)
            if (socket != null) socket.close();
            socket = null;
        }
    }

    /** Sends one line and gives the answer's lines (up to the echo of a marker), pumping meanwhile. */
    private String ask(String line) {
        // The blocking reads run on another thread so the test thread can pump the app, which must
        // run for the console to answer. The marker line is a script whose value is "--end--",
        // ending the answer: "1 + 1" yields the lines ["2"], joined as "2". A closed stream also
        // ends it.
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try {
                out.println(line);
                out.println("'--end--'");
                List<String> lines = new ArrayList<>();
                for (String l = in.readLine(); l != null && !l.equals("--end--"); l = in.readLine()) {
                    lines.add(l);
                }
                return String.join("\n", lines);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        // Fails after 10 s without an answer; join rethrows a read error wrapped in an unchecked
        // exception.
        assertTrue("no answer to " + line, host.waitFor(answer::isDone, 10000));
        return answer.join();
    }

    /**
     * Read on the GL thread as x, y, x scale and yaw, the values the editor test changes.
     */
    private float[] position(String name) {
        return host.onGl(() -> {
            View v = host.find(name);
            return new float[]{v.getTransform().getPositionX(), v.getTransform().getPositionY(),
                    v.getTransform().getScaleX(), v.getTransform().getRotationYaw()};
        });
    }

    @Test
    public void consoleRunsDebugAndEditorControlsLines() throws Exception {
        startAndConnect();

        // another computer, at this machine's network address, finds no console
        InetAddress network = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
        assertNotNull("this machine has no network address", network);
        // Connecting on the first non-loopback IPv4 address must be refused, showing the console
        // listens on loopback only.
        try (Socket other = new Socket(network, 8081)) {
            fail("the console answers on " + network);
        } catch (ConnectException expected) {
        }

        assertEquals("2", ask("1 + 1"));
        assertEquals("TopBarView", ask("Debug.getView('TopBarView').getName()"));
        assertEquals("undefined", ask("console.log('hello from the console')"));
        ask("Debug.setCameraPosition(0, 1.5, 0)");
        // The script's camera position reaches the main camera rig.
        assertEquals(1.5f, host.onGl(() -> host.gvr().getMainScene().getMainCameraRig().getTransform().getPositionY()), 1e-4);

        // the editor: legend shown, a view selected, dumped and moved
        ask("EditorControls.init('nudge: arrows')");
        TextView legend = (TextView) host.await("controlsText", 5000);
        assertEquals("nudge: arrows", legend.getText());
        ask("EditorControls.selectView('TopBarView')");
        String dump = ask("EditorControls.dumpView()");
        // The dump begins with the selected view in brackets and nests children one tab deeper per
        // level.
        assertTrue(dump, dump.startsWith("[TopBarView] w: "));
        assertTrue(dump, dump.contains("\t[TopleftButtonHolder]") && dump.contains("\t\t[SandwichMenu]"));
        float[] before = position("TopBarView");
        ask("EditorControls.nudgeView(0.5, 0.25, 0)");
        ask("EditorControls.scaleView(1, 1, 1)");
        ask("EditorControls.rotateView(30, 0, 1, 0)");
        float[] after = position("TopBarView");
        // nudgeView adds to position and scaleView adds to the scale, so x scale rises by 1;
        // rotateView changes the yaw.
        assertEquals(before[0] + 0.5f, after[0], 1e-4);
        assertEquals(before[1] + 0.25f, after[1], 1e-4);
        assertEquals(before[2] + 1f, after[2], 1e-4);
        assertNotEquals(before[3], after[3], 1e-4);
        ask("EditorControls.highlightSceneObject(sel)");
        // Highlighting adds exactly one child that is not a View.
        assertEquals(1L, (long) host.onGl(() -> host.find("TopBarView").getChildren().stream()
                .filter(c -> !(c instanceof View)).count()));

        // a script error answers with its message, and the console goes on
        assertTrue(ask("noSuchThing.call()").contains("noSuchThing"));
        // A later line still runs after the script error.
        assertEquals("3", ask("1 + 2"));

        // the app's end closes the client's connection too
        host.close();
        // The timeout keeps a hang from blocking; a null from readLine means the app closed the
        // connection.
        socket.setSoTimeout(5000);
        assertNull(in.readLine());
    }

    private static SharedPreferences prefs() {
        Context c = RuntimeEnvironment.getApplication();
        // The app's preference file, whose name comes from the app's string resource.
        return c.getSharedPreferences(c.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** The row of the debug menu's server list whose label is that environment. */
    private View row(String environment) {
        return host.onGl(() -> {
            // Each server list child is a row whose ButtonText label names an environment; null
            // when no label matches.
            for (GVRSceneObject o : host.find("DebugMenuServerList").getChildren()) {
                View label = ((View) o).findChildByName("ButtonText");
                if (label instanceof TextView && environment.equals(((TextView) label).getText())) {
                    return (View) o;
                }
            }
            return null;
        });
    }

    @Test
    public void debugMenuFromTheConsoleSwitchesTheEnvironment() throws Exception {
        startAndConnect();
        // Loads the debug menu view from its asset file into the current scene through Java
        // packages reachable from the script.
        ask("var S = Packages.com.selrerel.androidclient.SceneManager.getCurrentScene();"
                + " S.addViewToScene(Packages.com.selrerel.uicontrols.serialization.ViewFactory"
                + ".loadFromAssetFile(S.getGVRContext(), 'views/DebugMenu.aquino'))");

        TextView info = (TextView) host.await("debugText", 5000);
        assertNotNull(host.screen().toString(), info);
        assertTrue(info.getText(), info.getText().contains("App Version: ")
                && info.getText().contains("Target Environment: prod"));
        // The menu lists seven environments.
        assertEquals(7, (int) host.onGl(() -> host.find("DebugMenuServerList").getChildren().size()));

        host.click(row("qa"));
        // Choosing a row stores the environment name and a server URL override in the preferences.
        assertTrue(host.waitFor(() -> "qa".equals(prefs().getString("current_environment", null)), 5000));
        assertEquals("https://qa-api.company.example",
                prefs().getString(SelreRelServerProxy.SERVER_URL_OVERRIDE_PREF, null));

        host.click(host.await("restartButton", 5000));
        // The restart button finishes the activity.
        assertTrue(host.waitFor(() -> host.activity.isFinishing(), 5000));
    }
}
