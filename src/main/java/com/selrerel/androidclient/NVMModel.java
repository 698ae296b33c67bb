/*
 * Builds a GearVRf scene object from an .nvm file in two stages. decodeFromFile runs the native
 * parser, which writes texture images into a per-file cache directory. It sorts the parsed meshes
 * into left-eye, right-eye and shared maps and indexes the cached images by base name. load then
 * starts asynchronous texture loads and creates one textured child object per mesh except
 * "0_Sphere". It reports progress to an optional listener and returns a promise over the texture
 * loads. The animate methods fade the object and its direct children from zero to full opacity.
 */
package com.selrerel.androidclient;

import android.opengl.GLES20;
import android.util.Log;

import com.selrerel.nvmparser.NVMMeshData;
import com.selrerel.nvmparser.NVMParser;
import com.selrerel.shaders.TextureAndAlphaMaskShader;
import com.selrerel.uicontrols.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.gearvrf.GVRAndroidResource;
import org.gearvrf.GVRRenderData;
import org.gearvrf.GVRContext;
import org.gearvrf.GVRImage;
import org.gearvrf.GVRMaterial;
import org.gearvrf.GVRMesh;
import org.gearvrf.GVRSceneObject;
import org.gearvrf.GVRShaderId;
import org.gearvrf.GVRTexture;
import org.gearvrf.GVRTextureParameters;
import org.gearvrf.animation.GVRAnimation;
import org.gearvrf.animation.GVROnFinish;
import org.gearvrf.animation.GVROpacityAnimation;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MasterProgress;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.joml.Vector3f;

/**
 * The model itself has no mesh; visible geometry lives in child objects added by loadObject, while
 * the "0_Sphere" meshes stay only in the maps for the video getters.
 */
public class NVMModel extends GVRSceneObject {

    private static final String TAG = "NVMModel";
    String mFileName;    // Name of the .nvm file to render

    static {
        // Runs once, when the class is first initialized, so the native code behind NVMParser is
        // loaded before any parse call.
        System.loadLibrary("nvmparser-lib");
    }

    /**
     * Maps mesh names to GVRMesh instances
     */
    TreeMap<String, GVRMesh> mLeftEyeMeshes = new TreeMap<String, GVRMesh>();
    /**
     * Keys in the eye maps have the "_Left" or "_Right" suffix already stripped, so one logical
     * name can appear in both maps and load gives each map its own render mask.
     */
    TreeMap<String, GVRMesh> mRightEyeMeshes = new TreeMap<String, GVRMesh>();
    TreeMap<String, GVRMesh> mCommonMeshes = new TreeMap<String, GVRMesh>();

    /**
     * Maps texture names to texture file names
     */
    TreeMap<String, String> mTextureFiles = new TreeMap<String, String>();

    /**
     * Maps texture names to GVRTexture instances
     */
    TreeMap<String, GVRTexture> mTextures = new TreeMap<String, GVRTexture>();

    /**
     * Set at the start of the first load call, so later calls skip all work and return the same
     * promise.
     */
    boolean mIsLoaded = false;
    /**
     * Starts true and is cleared by loadObject whenever a textured mesh has no mask name or its
     * mask texture is absent; nothing sets it back to true.
     */
    boolean mHasAlphaMask = true;
    /**
     * Filled from the parser's camera position; getEyeOffset returns this same object, so callers
     * that modify it change the model's value.
     */
    Vector3f mEyeOffset = new Vector3f(0, 0, 0);

    // determines type of shader to use
    boolean mIsVerticalStereo = false;

    public boolean mUsePositionalTracking = false;

    /**
     * Shared by all instances and created on the first load call of any model, using that model's
     * vertical-stereo flag.
     */
    public static GVRShaderId sTextureAlphaMask;

    //Async loading
    private Promise<MultipleResults, OneReject, MasterProgress> mAsyncLoadPromise;

    private OnNVMLoadingListener mLoadingListener;

    public NVMModel(GVRContext gvrContext) {
        // Create the scene object with no mesh or material
        super(gvrContext, 0, 0);
    }

    /**
     * Returns a model even when parsing fails or throws; the maps then stay empty and load builds
     * no children.
     */
    static NVMModel decodeFromFile(GVRContext ctx, String filename)
    {
        NVMModel nvmModel = new NVMModel(ctx);
        nvmModel.mFileName = filename;

        try
        {
            String nvmCacheDirectory = ctx.getContext().getFilesDir() + "/nvmTextureCache";
            // Example: "/sdcard/tour.nvm" gives "/sdcard/tour", so the cache subdirectory becomes
            // ".../nvmTextureCache/tour" under the app's files directory. A name without a dot
            // makes substring throw, which the catch below turns into an empty model.
            String justFilename = filename.substring(0, filename.lastIndexOf('.'));
            //Make a subdirectory unique to this NVM
            String nvmTextureCacheDirectory = nvmCacheDirectory + "/" + new File(justFilename).getName();
            // mkdirs also creates the parent cache directory; its result is not checked.
            new File(nvmTextureCacheDirectory).mkdirs();

            NVMParser parser = new NVMParser();
            // The parser writes extracted texture images into the cache directory; everything
            // below runs only when parse returns true.
            if(parser.parse(filename, nvmTextureCacheDirectory))
            {
                for(NVMMeshData meshData : parser.getMeshes())
                {
                    String name = meshData.getName();

                    GVRMesh mesh = new GVRMesh(ctx);
                    mesh.setIndices(meshData.getIndices());
                    mesh.setVertices(meshData.getVertices());
                    mesh.setNormals(meshData.getNormals());
                    mesh.setTexCoords(meshData.getTexCoords());

                    // Example: "Dome_Left" is stored as "Dome" in the left map; names with neither
                    // suffix go to the shared map. replace removes every occurrence of the suffix
                    // text, not only the trailing one.
                    if(name.endsWith("_Left"))
                    {
                        name = name.replace("_Left", "");
                        nvmModel.mLeftEyeMeshes.put(name, mesh);
                    }
                    else if(name.endsWith("_Right"))
                    {
                        name = name.replace("_Right", "");
                        nvmModel.mRightEyeMeshes.put(name, mesh);
                    }
                    else
                        nvmModel.mCommonMeshes.put(name, mesh);
                }

                // Read as x, y, z, so the returned array needs at least three elements.
                float[] cameraPosition = parser.getCameraPosition();
                nvmModel.mEyeOffset.set(cameraPosition[0], cameraPosition[1], cameraPosition[2]);

                File dir = new File(nvmTextureCacheDirectory);
                // Lists the whole cache directory, so images left from an earlier parse of a file
                // with the same base name are picked up too.
                File[] files = dir.listFiles();

                for(int textureContinue = 0; textureContinue < files.length; textureContinue++)
                {
                    File f = files[textureContinue];
                    String s = f.getAbsolutePath();

                    //Only jpg, tga and png files are treated as textures
                    if(s.endsWith(".jpg") || s.endsWith(".tga") || s.endsWith(".png"))
                    {
                        // Example: ".../tour/bg120.jpg" yields key "bg120"; a later file with the
                        // same base name but another extension replaces the earlier entry.
                        String texName = s.substring(s.lastIndexOf('/') + 1, s.length());

                        texName = texName.substring(0, texName.lastIndexOf('.'));
                        nvmModel.mTextureFiles.put(texName, s);
                    }
                }

                nvmModel.mIsVerticalStereo = parser.isVerticalStereo();

                nvmModel.mUsePositionalTracking = parser.usePositionalTracking();

            }
        }
        catch (Exception e)
        {
            // Errors are only printed; the partly filled model is still returned.
            e.printStackTrace();
        }

        return nvmModel;
    }

    public Vector3f getEyeOffset()
    {
        return mEyeOffset;
    }

    public boolean hasAlphaMask()
    {
        return mHasAlphaMask;
    }

    /**
     * Returns null for unknown names, and for every name before load has run.
     */
    public GVRTexture getTexture(String textureName)
    {
        if(mTextures.containsKey(textureName))
            return mTextures.get(textureName);

        return null;
    }

    /**
     * Only direct children are faded, not deeper descendants, and objects without render data are
     * skipped. Opacity is zeroed first so nothing shows at full opacity before the two-second
     * animation to 1 begins.
     */
    public void animateIn()
    {
        if(getRenderData() != null)
            getRenderData().getMaterial().setOpacity(0);

        Iterator<GVRSceneObject> it = this.children().iterator();
        while (it.hasNext()){
            GVRSceneObject child = it.next();
            if (child.getRenderData() != null)
                child.getRenderData().getMaterial().setOpacity(0);
        }

        //fade in the top level object and all its children
        if(getRenderData() != null)
            new GVROpacityAnimation(this, 2f, 1f).start(getGVRContext().getAnimationEngine());

        it = this.children().iterator();
        while (it.hasNext()){
            GVRSceneObject child = it.next();
            if (child.getRenderData() != null)
                new GVROpacityAnimation(child, 2f, 1f).start(getGVRContext().getAnimationEngine());
        }
    }

    /**
     * Same fade as animateIn, but opacities are zeroed before attaching to the parent so the model
     * never appears at full opacity in the view.
     */
    public void addToViewAnimated(View parent)
    {
        if(getRenderData() != null)
            getRenderData().getMaterial().setOpacity(0);

        Iterator<GVRSceneObject> it = this.children().iterator();
        while (it.hasNext()){
            GVRSceneObject child = it.next();
            if (child.getRenderData() != null)
                child.getRenderData().getMaterial().setOpacity(0);
        }


        parent.addChildObject(this);

        //fade in the top level object and all its children
        if(getRenderData() != null)
            new GVROpacityAnimation(this, 2f, 1f).start(getGVRContext().getAnimationEngine());

        it = this.children().iterator();
        while (it.hasNext()){
            GVRSceneObject child = it.next();
            if (child.getRenderData() != null)
                new GVROpacityAnimation(child, 2f, 1f).start(getGVRContext().getAnimationEngine());
        }

    }

    /**
     * onFinish is attached only to the top-level animation, so it runs only when this object has
     * render data. It is not tied to the children's fades, which run for the same two seconds.
     */
    public void addToViewAnimated(GVRSceneObject parent, final Runnable onFinish)
    {
        if(getRenderData() != null)
            getRenderData().getMaterial().setOpacity(0);

        Iterator<GVRSceneObject> it = this.children().iterator();
        while (it.hasNext()){
            GVRSceneObject child = it.next();
            if (child.getRenderData() != null)
                child.getRenderData().getMaterial().setOpacity(0);
        }


        parent.addChildObject(this);

        //fade in the top level object and all its children
        if(getRenderData() != null) {
            GVROpacityAnimation tempAnim = new GVROpacityAnimation(this, 2f, 1f);
            if(onFinish != null)
                tempAnim.setOnFinish(new GVROnFinish() {
                    @Override
                    public void finished(GVRAnimation gvrAnimation) {
                        onFinish.run();
                    }
                });
            tempAnim.start(getGVRContext().getAnimationEngine());
        }

        it = this.children().iterator();
        while (it.hasNext()){
            GVRSceneObject child = it.next();
            if (child.getRenderData() != null)
                new GVROpacityAnimation(child, 2f, 1f).start(getGVRContext().getAnimationEngine());
        }
    }

    /**
     * This is the parser's "0_Sphere_Left" mesh after suffix stripping, or null when the file has
     * none.
     */
    public GVRMesh getLeftVideoMesh()
    {
        return mLeftEyeMeshes.get("0_Sphere");
    }

    public GVRMesh getCommonVideoMesh()
    {
        return mCommonMeshes.get("0_Sphere");
    }

    /**
     * Get the right eye video mesh.
     */
    public GVRMesh getRightVideoMesh()
    {
        return mRightEyeMeshes.get("0_Sphere");
    }

    public void setNVMLoadingListener(OnNVMLoadingListener loadingListener) {
        mLoadingListener = loadingListener;
    }

    /**
     * Load the textures and meshes for this model. Textures are loaded asynchronously;
     * the returned promise resolves once all of them are loaded.
     */
    public Promise<MultipleResults, OneReject, MasterProgress> load() {

        // Built once per process from the vertical-stereo flag of the first model to call load.
        if(sTextureAlphaMask == null)
        {
            sTextureAlphaMask = new GVRShaderId(TextureAndAlphaMaskShader.getShader(mIsVerticalStereo));
        }

        // A repeat call reports full progress and returns the promise from the first call.
        if (mIsLoaded) {
            updateLoadingProgress(1.0f);
            return mAsyncLoadPromise;
        }

        mIsLoaded = true;
        ArrayList<DeferredObject<Void, Void, Void>> deferredList = new ArrayList<>();

        try {
            int progress = 0;
            //Load textures  First (async)
            Set<String> textureSet = mTextureFiles.keySet();
            //Load mesh data second
            Set<String> leftMeshSet = mLeftEyeMeshes.keySet();
            Set<String> rightMeshSet = mRightEyeMeshes.keySet();
            Set<String> commonMeshSet = mCommonMeshes.keySet();

            GVRTexture tex;
            // Progress counts each texture request and each mesh, including "0_Sphere" meshes that
            // get no child. Example: 3 textures and 2 meshes give steps 0.2, 0.4, 0.6, 0.8, 1.0.
            int totalItemsForLoading = textureSet.size() + leftMeshSet.size() + rightMeshSet.size() + commonMeshSet.size();

            // Textures are requested before any mesh so that loadObject can find them in
            // mTextures.
            for (String texName : textureSet) {
                String textureFile = mTextureFiles.get(texName);
                AsyncTexturePromise texPromise = new AsyncTexturePromise(textureFile);
                deferredList.add(texPromise.getPromise());
                GVRTextureParameters texParams = new GVRTextureParameters(getGVRContext());
                texParams.setMinFilterType(GVRTextureParameters.TextureFilterType.GL_LINEAR);
                // loadTexture returns the GVRTexture at once; image data arrives later through
                // texPromise, which resolves or rejects the matching deferred.
                tex = getGVRContext().getAssetLoader().loadTexture(new GVRAndroidResource(textureFile), texPromise, texParams, 0, 0);
                // Stored before loading finishes so loadObject can bind textures and masks right
                // away.
                mTextures.put(texName, tex);
                progress++;
                updateLoadingProgress((float)progress / (float)totalItemsForLoading);
            }
            // render masks: 1 = left eye, 2 = right eye, 3 = both eyes
            for (String meshName : leftMeshSet) {
                loadObject(meshName, mLeftEyeMeshes.get(meshName), 1);
                progress++;
                updateLoadingProgress((float)progress / (float)totalItemsForLoading);
            }
            for (String meshName : rightMeshSet) {
                loadObject(meshName, mRightEyeMeshes.get(meshName), 2);
                progress++;
                updateLoadingProgress((float)progress / (float)totalItemsForLoading);
            }
            for (String meshName : commonMeshSet) {
                loadObject(meshName, mCommonMeshes.get(meshName), 3);
                progress++;
                updateLoadingProgress((float)progress / (float)totalItemsForLoading);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //resolves when all of the textures are loaded
        DeferredObject[] array = deferredList.toArray(new DeferredObject[0]);
        // when combines all texture deferreds: it resolves after every texture has loaded and
        // rejects on the first failure. An exception above still reaches this line with the
        // deferreds collected so far.
        mAsyncLoadPromise = ((MainActivity)getGVRContext().getActivity().getMain()).getDeferredManager().when(array);
        return mAsyncLoadPromise;
    }

    private void updateLoadingProgress(float progress) {
        if (mLoadingListener != null) {
            mLoadingListener.updateProgress(progress);
        }
    }

    /**
     * Builds one child per mesh, picking texture, optional alpha mask and draw order from the
     * lowercased name.
     */
    private void loadObject(String objectName, GVRMesh mesh, int renderTargetMask) {
        try {
            int renderingOrderOffset = 0;
            // Names not listed below use their lowercased name as texture key with no mask, e.g.
            // "Floor" looks up "floor".
            String textureName = objectName.toLowerCase();
            String maskTextureName = null;
            GVRSceneObject object;
            // assign the correct mask and texture because they may not match
            switch (textureName) {
                case "120_sphere":
                    maskTextureName = "mask120";
                    textureName = "bg120";
                    renderingOrderOffset = 1;
                    break;
                case "240_sphere":
                    maskTextureName = "mask240";
                    textureName = "bg240";
                    renderingOrderOffset = 2;
                    break;
                case "sky":
                    renderingOrderOffset = 3;
                    maskTextureName = "sky.mask";
                    break;
                case "ground":
                    maskTextureName = "ground.mask";
                    renderingOrderOffset = 4;
                    break;
            }

            // Exact, case-sensitive comparison, so only "0_Sphere" is skipped; that mesh is
            // reached through the video getters instead.
            if (objectName.compareTo("0_Sphere") != 0) {    // Skip the 1st sphere
                GVRTexture tex = mTextures.get(textureName);

                // The stereo shaders choose horizontal or vertical layout; the mask shader
                // replaces them only when a mask texture exists.
                GVRShaderId shader = GVRMaterial.GVRShaderType.UnlitHorizontalStereo.ID;

                if (mIsVerticalStereo)
                    shader = GVRMaterial.GVRShaderType.UnlitVerticalStereo.ID;

                if(maskTextureName != null)
                {
                    GVRTexture maskTexture = getTexture(maskTextureName);
                    try
                    {
                        if (maskTexture != null)
                        {
                            shader = sTextureAlphaMask;
                        }
                        else
                        {
                            // Clearing the name makes the material below skip the mask texture and
                            // opacity uniform.
                            maskTextureName = null;
                            mHasAlphaMask = false;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        maskTextureName = null;
                        mHasAlphaMask = false;
                    }
                }
                else
                {
                    mHasAlphaMask = false;
                }

                // tex is null when no cached image matched the texture name.
                object = new GVRSceneObject(getGVRContext(), mesh, tex);
                object.setName("NVM_" + objectName);

                GVRMaterial material = new GVRMaterial(getGVRContext(), shader);

                if (maskTextureName != null) {
                    material.setTexture("a_texture", getTexture(maskTextureName));
                    material.setFloat("u_opacity", 1);
                }

                material.setMainTexture(tex);

                object.getRenderData().setCastShadows(false);
                object.getRenderData().setAlphaBlend(true);
                // GL_ONE as the source factor expects colors already multiplied by alpha.
                object.getRenderData().setAlphaBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                object.getRenderData().setMaterial(material);
                object.getRenderData().setRenderMask(renderTargetMask);
                // The offsets put the 120 and 240 spheres, sky and ground in a fixed order just
                // after the background queue.
                object.getRenderData().setRenderingOrder(GVRRenderData.GVRRenderingOrder.BACKGROUND + renderingOrderOffset);
                object.getTransform().setScale(1, 1, 1);
                this.addChildObject(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bridges GearVRf's texture callback to a jdeferred object: loaded resolves it, failed logs
     * the file and rejects it, and stillWanted always returns true.
     */
    private static class AsyncTexturePromise implements GVRAndroidResource.TextureCallback {

        private String mFilename;
        private DeferredObject<Void, Void, Void> mDeferred;

        private AsyncTexturePromise(String filename) {
            mFilename = filename;
            mDeferred = new DeferredObject<>();
        }

        @Override
        public void loaded(GVRImage image, GVRAndroidResource androidResource) {
            mDeferred.resolve(null);
        }

        @Override
        public void failed(Throwable t, GVRAndroidResource androidResource) {
            Log.e(TAG, "Failed to load NVM async resource: " + mFilename);
            t.printStackTrace();
            mDeferred.reject(null);
        }

        public DeferredObject<Void, Void, Void> getPromise() {
            return mDeferred;
        }

        @Override
        public boolean stillWanted(GVRAndroidResource resource) {
            return true;
        }
    }

    /**
     * Called synchronously during load with fractions above 0 up to 1, and with exactly 1.0 on
     * repeat calls.
     */
    public interface OnNVMLoadingListener {
        void updateProgress(float progress);
    }
}
