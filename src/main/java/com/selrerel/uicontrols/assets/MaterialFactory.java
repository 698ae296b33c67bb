package com.selrerel.uicontrols.assets;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.selrerel.androidclient.AssetManager;
import com.selrerel.common.BlurMaterial;
import com.selrerel.common.ColorMaterial;
import com.selrerel.common.Material;
import com.selrerel.shaders.BasicTextureShader;
import com.selrerel.shaders.BlurShader;
import com.selrerel.shaders.ColorShader;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.gearvrf.GVRAndroidResource;
import org.gearvrf.GVRContext;
import org.gearvrf.GVRMaterial;
import org.gearvrf.GVRTexture;

public class MaterialFactory {

    private static final String TAG = "MaterialFactory";

    /**
     * Type codes chosen by callers: GENERIC yields a Material on BasicTextureShader and
     * BLUR_ON_DISABLE a BlurMaterial on BlurShader. Any other value yields no material, and the
     * texture request is still issued.
     */
    public static final int MATERIAL_GENERIC = 0;
    public static final int MATERIAL_BLUR_ON_DISABLE = 1;

    /**
     * Placeholder shown until an asynchronously loaded texture arrives. It is null before init and
     * after destroy, and placeholder materials built then are given null as their main texture.
     */
    private static GVRTexture DEFAULT_TEXTURE;

    public static GVRMaterial getLocalTextureMaterial(GVRContext gvrContext, String localPath) throws FileNotFoundException {
        // Blocking load through the asset loader. Unlike the URI methods, this returns a plain
        // GVRMaterial rather than the project's Material type.
        GVRTexture texture = gvrContext.getAssetLoader().loadTexture(new GVRAndroidResource(localPath));
        GVRMaterial material = new GVRMaterial(gvrContext, BasicTextureShader.ID);
        material.setMainTexture(texture);
        return material;
    }

    public static Material getMaterialFromUri(GVRContext gvrContext, String source) throws IOException {
        return MaterialFactory.getMaterialFromUri(gvrContext, source, MATERIAL_GENERIC);
    }

    /**
     * Must run before any image, http or resource-id load, because those loads use the placeholder
     * this creates.
     */
    public static void init(GVRContext context) {
        DEFAULT_TEXTURE = new GVRTexture(context);
    }

    /**
     * Drops the placeholder reference, so later image, http or resource-id loads start with a null
     * texture.
     */
    public static void destroy() {
        DEFAULT_TEXTURE = null;
    }

    public static GVRTexture getDefaultTexture() {
        return DEFAULT_TEXTURE;
    }

    @Deprecated
    public static Material getMaterialFromUri(GVRContext gvrContext, String source, int type) throws IOException {
        // An unknown scheme or a source without "://" gives NONE. This method has no case for NONE
        // or HTTP, so both reach the default branch and return null.
        ResourceUri uri = getResourceUri(source);
        switch (uri.scheme) {
            case FILE:
                // Blocks until the file texture is loaded. The type argument is ignored on this
                // path.
                final GVRTexture gvrTexture = gvrContext.getAssetLoader().loadTexture(new GVRAndroidResource(uri.resourceDescription));
                final Material gvrMaterial = new Material(gvrContext, BasicTextureShader.ID);
                gvrMaterial.setMainTexture(gvrTexture);
                return gvrMaterial;
            case IMAGE:
                // getIdentifier returns 0 when no drawable by that name exists, and that 0 is
                // still passed to AssetManager.
                int resourceId = getResourceId(gvrContext, uri.resourceDescription, "drawable");
                Material material = null;

                switch (type) {
                    case MATERIAL_GENERIC:
                        material = new Material(gvrContext, BasicTextureShader.ID);
                        break;
                    case MATERIAL_BLUR_ON_DISABLE:
                        material = new BlurMaterial(gvrContext, BlurShader.ID);
                        break;
                    default:
                        break;
                }

                if (material != null) {
                    material.setMainTexture(DEFAULT_TEXTURE);
                }

                // The material is returned at once with the placeholder, and the callback swaps in
                // the loaded texture later. The request handle is discarded, so the caller cannot
                // track the load. With an unknown type, null is returned while the texture is
                // still requested.
                final Material targetMaterial = material;
                AssetManager.getInstance().getTextureForResourceId(gvrContext, resourceId, new AssetManager.AssetManagerClient() {
                    @Override
                    public void onAssetReady(Object o, Object o2) {
                        if (targetMaterial != null) {
                            targetMaterial.setMainTexture((GVRTexture) o2);
                        }
                    }

                    @Override
                    public void onAssetRequestFailure(Object o) {
                        // A failure is only logged, and the material keeps showing the
                        // placeholder.
                        Log.w(TAG, "Failed to load texture resource: " + o);
                    }

                    @Override
                    public void onAssetProgress(int i, int i1) {

                    }
                });
                return material;

            case IMAGEBLUR:
                int imageBlurResourceId = getResourceId(gvrContext, uri.resourceDescription, "drawable");
                // Resolves the drawable and loads it synchronously, always into a BlurMaterial
                // whatever the type argument is.
                GVRTexture brTexture = gvrContext.getAssetLoader().loadTexture(new GVRAndroidResource(gvrContext, imageBlurResourceId));
                BlurMaterial blurMaterial = new BlurMaterial(gvrContext, BlurShader.ID);
                blurMaterial.setMainTexture(brTexture);
                return blurMaterial;

            case COLOR:
                int length = uri.resourceDescription.length();
                // Only the '#RRGGBB' and '#AARRGGBB' forms are parsed as hex. Anything else, for
                // example 'accent' or '#FFF', is looked up as a color resource name.
                if(!uri.resourceDescription.startsWith("#") || !(length == 7 || length == 9)) {
                    final int color = getResourceId(gvrContext, uri.resourceDescription, "color");
                    return getColorMaterialFromResource(gvrContext, color);
                }
                int clr;
                try {
                    clr = Color.parseColor(uri.resourceDescription);
                } catch (NumberFormatException e) {
                    // -1 is 0xFFFFFFFF, which getColorMaterial turns into opaque white (1, 1, 1,
                    // 1).
                    clr = -1;
                    e.printStackTrace();
                }
                return getColorMaterial(gvrContext, clr);
            default:
                return null;
        }
    }

    public static AsyncMaterialResult getMaterialFromUriAsync(GVRContext gvrContext, String source) {
        return MaterialFactory.getMaterialFromUriAsync(gvrContext, source, MATERIAL_GENERIC);
    }

    public static AsyncMaterialResult getMaterialFromUriAsync(GVRContext gvrContext, String source, int type) {
        // Both fields stay null unless a branch sets them, so a NONE scheme returns a result with
        // no material and no request.
        AsyncMaterialResult ret = new AsyncMaterialResult();
        ResourceUri uri = getResourceUri(source);
        // imageblur is rewritten to the image path with the blur type, which overrides whatever
        // type the caller passed.
        if (uri.scheme == Scheme.IMAGEBLUR) {
            uri.scheme = Scheme.IMAGE;
            type = MATERIAL_BLUR_ON_DISABLE;
        }

        switch (uri.scheme) {
            case FILE:
                // The texture comes straight from AssetManager, so no request is recorded for the
                // caller.
                GVRTexture texture = AssetManager.getInstance().getTextureForLocalFile(uri.resourceDescription);

                Material material = null;
                switch (type) {
                    case MATERIAL_GENERIC:
                        material = new Material(gvrContext, BasicTextureShader.ID);
                        break;
                    case MATERIAL_BLUR_ON_DISABLE:
                        material = new BlurMaterial(gvrContext, BlurShader.ID);
                        break;
                    default:
                        break;
                }
                if (material != null) {
                    material.setMainTexture(texture);
                }
                ret.material = material;
                return ret;
            case IMAGE:
                int resourceId = getResourceId(gvrContext, uri.resourceDescription, "drawable");
                Material targetMaterial = null;
                switch (type) {
                    case MATERIAL_GENERIC:
                        targetMaterial = new Material(gvrContext, BasicTextureShader.ID);
                        break;
                    case MATERIAL_BLUR_ON_DISABLE:
                        targetMaterial = new BlurMaterial(gvrContext, BlurShader.ID);
                        break;
                    default:
                        break;
                }

                if (targetMaterial != null) {
                    targetMaterial.setMainTexture(DEFAULT_TEXTURE);
                }
                // The result keeps the request handle so the caller can track the load while the
                // placeholder shows.
                ret.material = targetMaterial;
                final Material finalTargetMaterial = targetMaterial;
                ret.request = AssetManager.getInstance().getTextureForResourceId(gvrContext, resourceId, new AssetManager.AssetManagerClient() {
                    @Override
                    public void onAssetReady(Object o, Object o2) {
                        if (finalTargetMaterial != null) {
                            finalTargetMaterial.setMainTexture((GVRTexture) o2);
                        }
                    }

                    @Override
                    public void onAssetRequestFailure(Object o) {
                        Log.w(TAG, "Failed to load texture resource: " + o);
                    }

                    @Override
                    public void onAssetProgress(int i, int i1) {

                    }
                });
                return ret;

            case COLOR:
                int length = uri.resourceDescription.length();
                if (!uri.resourceDescription.startsWith("#") || !(length == 7 || length == 9)) {
                    int color = getResourceId(gvrContext, uri.resourceDescription, "color");
                    ret.material = getColorMaterialFromResource(gvrContext, color);
                } else {
                    int clr;
                    try {
                        clr = Color.parseColor(uri.resourceDescription);
                    } catch (NumberFormatException e) {
                        clr = -1;
                        e.printStackTrace();
                    }

                    ret.material = getColorMaterial(gvrContext, clr);
                }
                // Colours need no loading, so the request is set to null explicitly.
                ret.request = null;
                return ret;
            case HTTP:
                Material mat = null;
                switch (type) {
                    case MATERIAL_GENERIC:
                        mat = new Material(gvrContext, BasicTextureShader.ID);
                        break;
                    case MATERIAL_BLUR_ON_DISABLE:
                        mat = new BlurMaterial(gvrContext, BlurShader.ID);
                        break;
                    default:
                        break;
                }
                if (mat != null) {
                    mat.setMainTexture(DEFAULT_TEXTURE);
                }

                final Material httpMaterial = mat;
                // Passes the full source with its scheme, not the stripped description held in
                // uri, so the loader gets a complete http or https address.
                ret.request = AssetManager.getInstance().getTextureForUrl(gvrContext, source, new AssetManager.AssetManagerClient() {
                    @Override
                    public void onAssetReady(Object o, Object o2) {
                        if (httpMaterial != null) {
                            httpMaterial.setMainTexture((GVRTexture) o2);
                        }
                    }

                    @Override
                    public void onAssetRequestFailure(Object o) {
                        Log.w(TAG, "Failed to load texture resource: " + o);
                    }

                    @Override
                    public void onAssetProgress(int i, int i1) {

                    }
                });
                ret.material = mat;
                return ret;
            default:
                return ret;
        }
    }

    public static AsyncMaterialResult getMaterialFromUriAsync(GVRContext gvrContext, int resourceId) {
        return MaterialFactory.getMaterialFromUriAsync(gvrContext, resourceId, MATERIAL_GENERIC);
    }

    /**
     * Same flow as the IMAGE branch of the string variant, but for a drawable id already known, so
     * no name lookup takes place.
     */
    public static AsyncMaterialResult getMaterialFromUriAsync(GVRContext gvrContext, int resourceId, int type) {
        AsyncMaterialResult ret = new AsyncMaterialResult();
        Material targetMaterial = null;
        switch (type) {
            case MATERIAL_GENERIC:
                targetMaterial = new Material(gvrContext, BasicTextureShader.ID);
                break;
            case MATERIAL_BLUR_ON_DISABLE:
                targetMaterial = new BlurMaterial(gvrContext, BlurShader.ID);
                break;
            default:
                break;
        }

        if (targetMaterial != null) {
            targetMaterial.setMainTexture(DEFAULT_TEXTURE);
        }

        ret.material = targetMaterial;
        final Material finalTargetMaterial = targetMaterial;
        ret.request = AssetManager.getInstance().getTextureForResourceId(gvrContext, resourceId, new AssetManager.AssetManagerClient() {
            @Override
            public void onAssetReady(Object o, Object o2) {
                if (finalTargetMaterial != null) {
                    finalTargetMaterial.setMainTexture((GVRTexture) o2);
                }
            }

            @Override
            public void onAssetRequestFailure(Object o) {
                Log.w(TAG, "Failed to load texture resource: " + o);
            }

            @Override
            public void onAssetProgress(int i, int i1) {

            }
        });
        return ret;
    }

    public static Material getColorMaterialFromResource(GVRContext gvrContext, int colorId) {
        int color;

        // An id of 0 is what getResourceId returns for an unknown name or a failed lookup, so that
        // case falls back to opaque white.
        if (colorId != 0) {
            color = ContextCompat.getColor(gvrContext.getContext(), colorId);
        } else {
            color = Color.WHITE;
            Log.d(TAG, "Could not find color: " + colorId);
        }

        return MaterialFactory.getColorMaterial(gvrContext, color);
    }

    /**
     * Splits a packed ARGB int into floats from 0 to 1. For example, 0x80FF0000 gives r=1, g=0,
     * b=0 and a=128/255≈0.50. The & 0xff masks off the sign bits that >> copies in for negative
     * colours.
     */
    public static Material getColorMaterial(GVRContext gvrContext, int color) {
        float r = ((color >> 16) & 0xff) / 255.0f;
        float g = ((color >> 8) & 0xff) / 255.0f;
        float b = (color & 0xff) / 255.0f;
        float a = ((color >> 24) & 0xff) / 255.0f;


        return MaterialFactory.getColorMaterial(gvrContext, r, g, b, a);
    }

    public static Material getColorMaterial(GVRContext gvrContext, float r, float g, float b, float a) {
        ColorMaterial mat = new ColorMaterial(gvrContext, ColorShader.ID);
        mat.setColor(r, g, b, a);
        return mat;

    }

    private static ResourceUri getResourceUri(String value) {
        int pos = value.indexOf("://");
        if (pos != -1) {
            String scheme = value.substring(0, pos);
            switch (scheme) {
                case "file":
                    return new ResourceUri(Scheme.FILE, value.substring(pos + 3));
                case "image":
                    return new ResourceUri(Scheme.IMAGE, value.substring(pos + 3));
                case "imageblur":
                    return new ResourceUri(Scheme.IMAGEBLUR, value.substring(pos + 3));
                case "color":
                    return new ResourceUri(Scheme.COLOR, value.substring(pos + 3));
                case "http":
                case "https":
                    return new ResourceUri(Scheme.HTTP, value.substring(pos + 3));
                default:
                    return new ResourceUri(Scheme.NONE, null);
            }
        } else {
            return new ResourceUri(Scheme.NONE, null);
        }
    }

    /**
     * Any exception is printed and mapped to 0, the same value getIdentifier returns for a missing
     * name, so callers check a single 'not found' value.
     */
    public static int getResourceId(GVRContext gvrContext, String resourceDescription, String resourceType) {
        try {
            return gvrContext.getContext().getResources().getIdentifier(resourceDescription, resourceType, gvrContext.getContext().getPackageName());
        } catch (Exception error) {
            error.printStackTrace();
            return 0;
        }
    }

    /**
     * Parsed form of a source string. Its fields are mutable because getMaterialFromUriAsync
     * rewrites the scheme.
     */
    private static class ResourceUri {
        Scheme scheme;
        String resourceDescription;

        ResourceUri(Scheme scheme, String resourceDescription) {
            this.scheme = scheme;
            this.resourceDescription = resourceDescription;
        }
    }

    private enum Scheme {
        NONE, IMAGE, IMAGEBLUR, COLOR, FILE, HTTP
    }

    /**
     * Returned by the async methods. material is null for an unknown type or scheme, and request
     * is null for file, colour and unknown sources.
     */
    public static class AsyncMaterialResult {
        public Material material;
        public AssetManager.Request request;
    }


}
