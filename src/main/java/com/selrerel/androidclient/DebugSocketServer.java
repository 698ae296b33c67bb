/*
 * A debug console for the running scene: a background thread listens on loopback port 8081, reads
 * one line at a time from a single client and evaluates each line as script in the supplied
 * ScriptEngine on the framework thread, writing the result back as one line. The constructor
 * registers helper objects (Console, DebugHelper, EditorControls, SceneManager, CursorManager and
 * the GVRRenderData class) as script globals, so scripts can inspect and move views, highlight
 * picked views and control the movie player. The socket thread and the framework thread share
 * mEvalResult and mWaitingOnEval: the socket thread raises the flag, posts a ScriptEvalRunnable
 * and polls until the handler clears it. onDestroy stops both loops, closes the sockets and sets
 * each registered global to null.
 */
package com.selrerel.androidclient;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.opengl.GLES20;
import android.text.format.Formatter;
import android.util.Log;

import com.selrerel.common.CursorManager;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.assets.MaterialFactory;
import com.selrerel.uicontrols.serialization.ViewFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRMaterial;
import org.gearvrf.GVRMesh;
import org.gearvrf.GVRPicker;
import org.gearvrf.GVRRenderData;
import org.gearvrf.GVRSceneObject;
import org.gearvrf.GVRTransform;

public class DebugSocketServer {
    private static final String TAG = "DebugTerm";
    private GVRContext mContext;

    private ScriptEngine mJavascriptEngine;
    /**
     * Every name passed to addGlobal, kept so onDestroy can reset each one in the engine.
     */
    private HashSet<String> mGlobalKeys = new HashSet<>();

    /**
     * Volatile because the server thread reads it while onDestroy and the bind-failure path write
     * it.
     */
    volatile boolean mServerRunning = true;
    /**
     * Cleared at end of stream or by onDestroy; it ends both the per-client read loop and the wait
     * for an evaluation.
     */
    volatile boolean mClientRunning;

    public class Console {
        /**
         * Exposed to scripts as `console`; appending "" turns a null message into the text "null"
         * before it reaches Log.d.
         */
        public void log(String message) {
            Log.d(TAG, message + "");
        }
    }
    /**
     * One instance serves both as the `Debug` global and as the view lookup for
     * EditorControls.selectView.
     */
    private DebugSocketServer.DebugHelper mDebugInstance = new DebugSocketServer.DebugHelper();
    /**
     * Volatile so onDestroy, on another thread, sees the current socket and can close it to
     * unblock accept().
     */
    private volatile ServerSocket mServerSocket;
    private volatile Socket mClientSocket;
    private Thread mServerThread;
    /**
     * Result text of the last evaluation, written by the handler on the framework thread and read
     * by the server thread.
     */
    private volatile String mEvalResult;
    /**
     * Raised by the server thread before posting a script and lowered by the handler once the
     * result is stored.
     */
    private volatile boolean mWaitingOnEval;

    /**
     * Exposed to scripts as `EditorControls`; holds the current selection, its highlight overlay
     * and the pick-cycling state.
     */
    public class EditorControls {
        float lastPickDistance = 0f;
        View editorControlsLegend;
        boolean initialized = false;
        /**
         * Views hit by the previous pick, in picker order; compared against the next pick to step
         * through overlapping views.
         */
        private Stack<View> mSelectionStack = new Stack<View>();
        private GVRSceneObject mSelectionHighlight;
        View selectedView;
        /**
         * Stops a second selectCurrentPick from starting while the three GL-thread stages of an
         * earlier one are still pending.
         */
        private boolean mCurrentlyPicking = false;

        public EditorControls() {
        }

        public void init() {
            init(null);
        }
        /**
         * Loads and adds the legend only on the first call; later calls, including their
         * description, are ignored. The pick callbacks look up legend children, so init must run
         * before selectCurrentPick.
         */
        public void init(String controlDescription) {
            if (!initialized) {
                initialized = true;
                editorControlsLegend = ViewFactory.loadFromAssetFile(mContext, "views/editorControls/legend.aquino");
                setControlDescription(controlDescription);
                mContext.getMainScene().addSceneObject(editorControlsLegend);
            }
        }

        /**
         * A null string shows as empty text; nothing happens if the legend is not loaded or has no
         * child named controlsText.
         */
        public void setControlDescription(String string) {
            TextView textView = null;
            if (editorControlsLegend != null) {
                textView = (TextView) editorControlsLegend.findChildByName("controlsText");
            }

            if (textView != null) {
                textView.setText(string == null? "" : string);
            }
        }

        /**
         * Also binds the view to the script variable `sel`; an unknown name yields null, which
         * clears both `sel` and the selection.
         */
        public void selectView(String viewName) {
            View view = mDebugInstance.getView(viewName);
            mJavascriptEngine.put("sel", view);
            selectedView = view;
        }

        public void clearHighlight() {
            // The overlay is detached through its parent, so it must still be attached when this
            // runs.
            if (mSelectionHighlight != null) {
                mSelectionHighlight.getParent().removeChildObject(mSelectionHighlight);
                mSelectionHighlight = null;
            }
        }

        /**
         * Reuses the target's own mesh when it has render data, so the overlay matches its shape;
         * otherwise builds a quad from the View's size, using 0.2 for any non-positive side or for
         * non-View objects. Example: a View 0 wide and 0.5 high gets a 0.2 x 0.5 quad.
         */
        public void highlightSceneObject(GVRSceneObject targetView) {
            clearHighlight();
            GVRMesh mesh;
            if (targetView.getRenderData() != null) {
                mesh = targetView.getRenderData().getMesh();
            } else {
                float width, height;
                if (targetView instanceof View) {
                    View view = (View) targetView;
                    width = view.getWidth() > 0 ? view.getWidth() : .2f;
                    height = view.getHeight() > 0 ? view.getHeight() : .2f;
                } else {
                    width = .2f;
                    height = .2f;
                    Log.d(TAG, "Warning: Could not determine '" + targetView.getName() + "' GVRSceneObject's width or height");
                }
                mesh = mContext.createQuad(width, height);
            }
            mSelectionHighlight = new GVRSceneObject(mContext);
            GVRRenderData renderData = new GVRRenderData(mContext);
            renderData.setMesh(mesh);
            // Blending, no depth test and a high rendering order make the yellow tint draw
            // semi-transparently over the target even where other geometry is in front.
            renderData.setAlphaBlend(true);
            renderData.setAlphaBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            renderData.setDepthTest(false);
            renderData.setRenderingOrder(5000);

            mSelectionHighlight.attachComponent(renderData);

            // If the colour material fails to load, the error is printed and the overlay stays
            // attached without that material.
            try {
                GVRMaterial material = MaterialFactory.getMaterialFromUri(mContext, "color://#55FFFF00");
                renderData.setMaterial(material);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Added as a child so the overlay follows the target's transform as it is nudged,
            // scaled or rotated.
            targetView.addChildObject(mSelectionHighlight);
        }

        /**
         * Returns a text tree of the selected view and its View descendants, or a message when
         * nothing is selected.
         */
        public String dumpView() {
            if (selectedView != null) {
                StringBuilder builder = new StringBuilder();
                StringBuilder indent = new StringBuilder();
                stringifyView(selectedView, builder, indent);
                return builder.toString();
            } else {
                return "No View Selected";
            }
        }

        /**
         * Writes one line per view with name, size, position, scale and pitch/yaw/roll, then
         * recurses; non-View children are skipped along with everything below them. Example: a
         * root with one View child gives two lines, the second starting with one tab.
         */
        private void stringifyView(View currentView, StringBuilder stringBuilder, StringBuilder indent) {
            if (currentView != null) {
                stringBuilder
                        .append(indent.toString())
                        .append('[')
                        .append(currentView.getName())
                        .append("] ")
                        .append("w: ")
                        .append(currentView.getWidth())
                        .append(", ")
                        .append("h: ")
                        .append(currentView.getHeight())
                        .append(" ")
                        .append("pos: [")
                        .append(currentView.getTransform().getPositionX())
                        .append(", ")
                        .append(currentView.getTransform().getPositionY())
                        .append(", ")
                        .append(currentView.getTransform().getPositionZ())
                        .append("] ")
                        .append(" scale: [")
                        .append(currentView.getTransform().getScaleX())
                        .append(", ")
                        .append(currentView.getTransform().getScaleY())
                        .append(", ")
                        .append(currentView.getTransform().getScaleZ())
                        .append("] ")
                        .append(" rot: [")
                        .append(currentView.getTransform().getRotationPitch())
                        .append(", ")
                        .append(currentView.getTransform().getRotationYaw())
                        .append(", ")
                        .append(currentView.getTransform().getRotationRoll())
                        .append("] ")
                        .append('\n');

                // Each level gets its own copy of the indent plus one tab, so siblings share a
                // depth and the caller's indent is left unchanged.
                StringBuilder childIndent = new StringBuilder(indent);
                childIndent.append('\t');
                for (GVRSceneObject child : currentView.getChildren()) {
                    if (child instanceof View) {
                        stringifyView((View) child, stringBuilder, childIndent);
                    }
                }
            }
        }

        /**
         * Returns at once, with "" or a busy message; the selection happens later on the GL thread
         * in three stages: enable interaction and move the cursor now, read the picks two frames
         * later, restore state three frames later. A script must query the selection in a later
         * line.
         */
        public String selectCurrentPick() {
            if (mCurrentlyPicking) {
                return "Currently processing a pick event...";
            } else {
                mCurrentlyPicking = true;
            }
            // Maps each View to whether it had a collider before the pick, so the final stage can
            // restore its interaction setting.
            final HashMap<View, Boolean> allObjects = new HashMap<View, Boolean>();

            // Cleared immediately, so until the pick stage runs the helpers that act on the
            // selection do nothing.
            selectedView = null;

            mContext.runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    clearHighlight();

                    // Temporarily make every view pickable, remembering whether it had a collider
                    SceneManager.getCurrentScene().getRootNode().forAllDescendants(new GVRSceneObject.SceneVisitor() {
                        @Override
                        public boolean visit(GVRSceneObject sceneObject) {
                            if ((sceneObject instanceof View) && !allObjects.containsKey(sceneObject)) {
                                allObjects.put((View) sceneObject, sceneObject.getCollider() != null);
                                ((View) sceneObject).setUserInteractionEnabled(true);
                            }

                            return true;
                        }
                    });
                    // The cursor's depth is saved here and restored in the final stage after being
                    // set to 0.1 for the pick.
                    final float z = CursorManager.getInstance().getCurrentCursor().getTransform().getPositionZ();
                    CursorManager.getInstance().getCurrentCursor().getTransform().setPositionZ(0.1f);
                    mContext.runOnGlThreadPostRender(2, new Runnable() {
                        @Override
                        public void run() {
                            GVRPicker.GVRPickedObject[] pickedObjects = CursorManager.getInstance().getPickedObjects();
                            GVRPicker.GVRPickedObject pickedObject = null;

                            if (pickedObjects != null) {
                                // Walks the new hits alongside the previous stack and takes the
                                // first View hit that differs from the view at the same position.
                                // Example: previous stack [A], hits [A, B]: A matches, B has no
                                // counterpart, so B is picked and the stack becomes [A, B].
                                Stack<View> currentSelectionStack = mSelectionStack;
                                mSelectionStack = new Stack<View>();

                                // Repeated picks on the same spot step deeper through the overlapping views
                                Iterator<View> i = currentSelectionStack.iterator();

                                boolean first = true;
                                for (GVRPicker.GVRPickedObject candidate : pickedObjects) {
                                    if (candidate.getHitObject() instanceof View) {
                                        mSelectionStack.push((View) candidate.getHitObject());
                                        if (first && (!i.hasNext() || (candidate.getHitObject() != i.next()))) {
                                            first = false;
                                            pickedObject = candidate;
                                            break;
                                        }
                                    }
                                }

                                // Every hit matched the previous stack, so selection restarts at
                                // the first View hit; with hits [A, B] repeated picks thus
                                // alternate A, B, A.
                                if (pickedObject == null) {

                                    mSelectionStack.clear();
                                    for (GVRPicker.GVRPickedObject candidate : pickedObjects) {
                                        if (candidate.getHitObject() instanceof View) {
                                            mSelectionStack.push((View) candidate.getHitObject());
                                            pickedObject = candidate;
                                            break;
                                        }
                                    }

                                }
                            }

                            // The legend label is updated either way, which requires init to have
                            // loaded a legend with a selectedView child.
                            if (pickedObject != null) {
                                selectedView = (View) pickedObject.getHitObject();
                                highlightSceneObject(selectedView);
                                ((TextView) editorControlsLegend.findChildByName("selectedView")).setText("Selected View: " + selectedView.getName());
                            } else {
                                ((TextView) editorControlsLegend.findChildByName("selectedView")).setText("Selected View: -None-");
                                lastPickDistance = 0f;
                            }

                        }
                    });
                    // One frame after the pick is read: restores each recorded View's interaction
                    // flag, releases the picking guard and puts the cursor back at its saved
                    // depth.
                    mContext.runOnGlThreadPostRender(3, new Runnable() {
                        @Override
                        public void run() {
                            SceneManager.getCurrentScene().getRootNode().forAllDescendants(new GVRSceneObject.SceneVisitor() {

                                @Override
                                public boolean visit(GVRSceneObject sceneObject) {
                                    if ((sceneObject instanceof View) && allObjects.containsKey(sceneObject)) {
                                        ((View) sceneObject).setUserInteractionEnabled(allObjects.get(sceneObject));
                                    }

                                    return true;
                                }
                            });
                            mCurrentlyPicking = false;
                            CursorManager.getInstance().getCurrentCursor().getTransform().setPositionZ(z);

                        }
                    });

                }
            });
            return "";
        }

        /**
         * Returns the first View hit farther than minDistance in the given order, or null when the
         * array is null or no hit qualifies.
         */
        private GVRPicker.GVRPickedObject getPickedObjectWithMinDistance(GVRPicker.GVRPickedObject[] pickedObjects, float minDistance) {
            GVRPicker.GVRPickedObject pickedObject = null;
            if (pickedObjects != null) {
                for (GVRPicker.GVRPickedObject candidate : pickedObjects) {
                    if (candidate.getHitObject() instanceof View && candidate.getHitDistance() > minDistance) {
                        pickedObject = candidate;
                        break;
                    }
                }
            }
            return pickedObject;
        }

        /**
         * Adds the offsets to the current position; does nothing without a selection.
         */
        public void nudgeView(float x, float y, float z) {
            if (selectedView != null) {
                GVRTransform transform = selectedView.getTransform();
                transform.setPosition(
                        transform.getPositionX() + x,
                        transform.getPositionY() + y,
                        transform.getPositionZ() + z);

            }
        }

        /**
         * Adds to the scale rather than multiplying: scale 1 with x = 0.1 becomes 1.1.
         */
        public void scaleView(float x, float y, float z) {
            if (selectedView != null) {
                GVRTransform transform = selectedView.getTransform();
                transform.setScale(
                        transform.getScaleX() + x,
                        transform.getScaleY() + y,
                        transform.getScaleZ() + z);
            }
        }

        public void rotateView(float angle, float x, float y, float z) {
            if (selectedView != null) {
                selectedView.getTransform().rotateByAxis(angle, x, y, z);
            }
        }

        /**
         * Changes only the width, keeping the current height; adjustHeight below mirrors this.
         */
        public void adjustWidth(float dw) {
            if (selectedView != null) {
                float width = selectedView.getWidth();
                selectedView.setDimensions(width + dw, selectedView.getHeight());
            }
        }

        public void adjustHeight(float dh) {
            if (selectedView != null) {
                float height = selectedView.getHeight();
                selectedView.setDimensions(selectedView.getWidth(), height + dh);
            }
        }

        /**
         * Offsets the main camera rig; setCameraPosition below sets it absolutely.
         */
        public void adjustCameraPosition(float x, float y, float z) {
            GVRTransform transform = mContext.getMainScene().getMainCameraRig().getTransform();
            transform.setPosition(
                    transform.getPositionX() + x,
                    transform.getPositionY() + y,
                    transform.getPositionZ() + z
            );
        }

        public void setCameraPosition(float x, float y, float z) {
            GVRTransform transform = mContext.getMainScene().getMainCameraRig().getTransform();
            transform.setPosition(x, y, z);
        }
    }

    /**
     * Callback through which ScriptEvalRunnable hands the evaluation's text back to the server
     * thread.
     */
    interface ScriptOnResponseHandler {
        public void onComplete(String result);
    }


    /**
     * Registers the script globals, starts the server thread and logs the device's Wi-Fi address;
     * the engine stays in use until onDestroy.
     */
    public DebugSocketServer(Activity activity, GVRContext context, ScriptEngine javascriptEngine) {
        mContext = context;
        mJavascriptEngine = javascriptEngine;

        addGlobal("console", new Console());
        addGlobal("SceneManager", SceneManager.getInstance());
        addGlobal("CursorManager", CursorManager.getInstance());
        addGlobal("Debug", mDebugInstance);
        addGlobal("GVRRenderData", GVRRenderData.class);
        addGlobal("EditorControls", new EditorControls());


        // The server needs its own thread because accept() and readLine() block.
        mServerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runServer();
            }
        });

        mServerThread.start();

        // Only logged; the server binds to the loopback address, not to this one.
        WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        Log.d(TAG, "Current IP: " + ip);

    }

    /**
     * Recording the key lets onDestroy reset it later.
     */
    private void addGlobal(String key, Object object) {
        mGlobalKeys.add(key);
        mJavascriptEngine.put(key, object);
    }

    /**
     * Flags are lowered first so both loops exit; interrupting ends a sleep, closing the client
     * socket unblocks readLine and closing the server socket unblocks accept.
     */
    public void onDestroy() {
        mServerRunning = false;
        mClientRunning = false;
        mServerThread.interrupt();
        // A local copy so the null check and close act on the same socket even if the server
        // thread replaces it.
        Socket clientSocket = mClientSocket;
        if (clientSocket != null) {
            try {
                clientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Each global is set to null so the engine drops its references to these helpers and the
        // scene.
        Iterator<String> i = mGlobalKeys.iterator();
        while (i.hasNext()) {
            mJavascriptEngine.put(i.next(), null);
        }
        mGlobalKeys.clear();
        mContext = null;
        mJavascriptEngine = null;

    }

    private void runServer() {
        // The result is stored before the flag is lowered; with both fields volatile, the server
        // thread that sees the flag down also sees the result.
        ScriptOnResponseHandler responseHandler = new ScriptOnResponseHandler() {
            @Override
            public void onComplete(String result) {
                mEvalResult = result;
                mWaitingOnEval = false;
            }
        };


        // Each pass binds a fresh server socket, serves one client until it disconnects, then
        // closes everything and binds again.
        while (mServerRunning) {
            Socket socket = null;
            PrintWriter out = null;
            BufferedReader in = null;
            try {
                // this device only; a computer reaches it through "adb forward tcp:8081 tcp:8081"
                mServerSocket = new ServerSocket(8081, 50, InetAddress.getLoopbackAddress());
                socket = mServerSocket.accept();
                mClientSocket = socket;
                out = new PrintWriter(socket.getOutputStream(), true);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                mClientRunning = true;
                Log.d(TAG,"Client Connected.");

                // Each received line is evaluated as script on the framework thread and the result sent back
                while (mClientRunning && mServerRunning) {
                    String path = null;
                    try {
                        path = in.readLine();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // readLine returns null at end of stream, and a read exception also leaves
                    // path null, so either ends this client.
                    if (path == null) {
                        mClientRunning = false;
                        continue;
                    }

                    Log.d(TAG, "Eval: " + path);
                    // Raised before posting so the handler cannot lower it before the wait begins.
                    mWaitingOnEval = true;
                    mContext.runOnTheFrameworkThread(new ScriptEvalRunnable(path, responseHandler));
                    // Polls every 50 ms; leaving because the client flag dropped means mEvalResult
                    // may still hold an earlier result.
                    while (mWaitingOnEval && mClientRunning) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // println writes a null result as the text "null".
                    out.println(mEvalResult);
                }
            } catch (BindException e1) {
                Log.e(TAG, "Failed to start debug socket server.");
                e1.printStackTrace();
                mServerRunning = false;
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                // Streams or sockets that were never created are null here; the resulting
                // exceptions are swallowed so the remaining closes still run.
                try {
                    in.close();
                }catch (Exception e) {}
                try {
                    out.close();
                }catch (Exception e) {}

                try {
                    socket.close();
                }catch (Exception e) {
                }
                try {
                    mServerSocket.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Exposed to scripts as `Debug`; every lookup goes through the current scene.
     */
    public class DebugHelper {
        public View getView(String viewName) {

            return SceneManager.getCurrentScene().findViewByName(viewName);
        }

        public GVRSceneObject getCameraRig() {
            return mContext.getMainScene().getMainCameraRig().getOwnerObject();
        }

        public void setCameraPosition(float x, float y, float z) {
            GVRTransform transform = mContext.getMainScene().getMainCameraRig().getTransform();
            transform.setPosition(x, y, z);
        }

        /**
         * Requires the first child of the current scene's root node to be a MoviePlayerView;
         * otherwise the cast throws.
         */
        public MoviePlayerView getCurrentMoviePlayerView() {
            return ((MoviePlayerView) SceneManager.getCurrentScene().getRootNode().getChildByIndex(0));
        }
        /**
         * Seeks to five seconds before the end.
         */
        public void skipToEnd() {
            seekTo(-5000);
        }

        // Negative values seek relative to the end of the movie
        public void seekTo(long millis) {
            // Example: seekTo(-5000) on a 60000 ms movie adds the duration and seeks to 55000 ms.
            MoviePlayerView playerView = getCurrentMoviePlayerView();
            if (millis < 0) {
                millis += playerView.getMoviePlayer().getDuration();
            }
            playerView.getMoviePlayer().seekTo((int) millis);
        }

        public void resume() {
            getCurrentMoviePlayerView().resume();
        }

        public void pause() {
            getCurrentMoviePlayerView().pause();
        }
    }


    /**
     * Runs on the framework thread; a ScriptException reports its message and a RuntimeException
     * its toString, so the waiting server thread gets text back in those cases.
     */
    private class ScriptEvalRunnable implements Runnable {
        String evalString;
        ScriptOnResponseHandler handler;

        public ScriptEvalRunnable(String eval, ScriptOnResponseHandler onComplete) {
            this.evalString = eval;
            this.handler = onComplete;
        }

        @Override
        public void run() {
            try {
                Object result = mJavascriptEngine.eval(evalString);
                handler.onComplete(result != null ? result.toString(): null);
            } catch (ScriptException e) {
                e.printStackTrace();
                Log.d(TAG, e.getMessage());
                handler.onComplete(e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                handler.onComplete(e.toString());
            }
        }
    }
}
