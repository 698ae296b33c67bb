// Stand-in for the GearVR framework: loads textures (decoded to bitmaps) and meshes (Wavefront OBJ).
package org.gearvrf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GVRAssetLoader {
    private final GVRContext mContext;

    GVRAssetLoader(GVRContext gvrContext) {
        mContext = gvrContext;
    }

    /** A texture with the decoded image; an empty texture if the resource cannot be decoded. */
    public GVRTexture loadTexture(GVRAndroidResource resource) {
        // The image is decoded on the calling thread before this returns, whereas GearVRf returns
        // the texture at once and fills it in when a background load finishes.
        GVRTexture texture = new GVRTexture(mContext);
        try {
            texture.setImage(decode(resource));
        } catch (IOException | RuntimeException e) {
            android.util.Log.w("GVRAssetLoader", "cannot load texture " + resource, e);
        }
        return texture;
    }

    /** Decodes now and reports to callback, which always hears either loaded or failed. */
    public GVRTexture loadTexture(GVRAndroidResource resource, GVRAndroidResource.TextureCallback callback,
                                  GVRTextureParameters parameters, int priority, int quality) {
        // The parameters, priority and quality are ignored, stillWanted is never asked, and the
        // callback runs on the calling thread; the framework loads in the background and calls
        // back from there.
        GVRTexture texture = new GVRTexture(mContext);
        GVRImage image;
        try {
            image = decode(resource);
        } catch (IOException | RuntimeException e) {
            callback.failed(e, resource);
            return texture;
        }
        texture.setImage(image);
        callback.loaded(image, resource);
        return texture;
    }

    private GVRImage decode(GVRAndroidResource resource) throws IOException {
        Bitmap bitmap;
        try (InputStream in = resource.openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + resource);
        }
        return new GVRBitmapTexture(mContext, bitmap);
    }

    /** Reads a Wavefront OBJ mesh: its vertex positions and faces (fanned into triangles). */
    public GVRMesh loadMesh(GVRAndroidResource resource) throws IOException {
        List<Float> vertices = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(resource.openStream()))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("v") && f.length >= 4) {
                    for (int i = 1; i <= 3; i++) vertices.add(Float.parseFloat(f[i]));
                } else if (f[0].equals("f") && f.length >= 4) {
                    int[] face = new int[f.length - 1];
                    for (int i = 1; i < f.length; i++) {
                        int index = Integer.parseInt(f[i].split("/")[0]);
                        face[i - 1] = index < 0 ? vertices.size() / 3 + index : index - 1;
                    }
                    for (int i = 1; i + 1 < face.length; i++) {
                        indices.add(face[0]);
                        indices.add(face[i]);
                        indices.add(face[i + 1]);
                    }
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException("bad mesh " + resource, e);
        }
        if (vertices.isEmpty()) {
            throw new IOException("no vertices in " + resource);
        }
        float[] v = new float[vertices.size()];
        for (int i = 0; i < v.length; i++) v[i] = vertices.get(i);
        char[] idx = new char[indices.size()];
        for (int i = 0; i < idx.length; i++) idx[i] = (char) (int) indices.get(i);
        GVRMesh mesh = new GVRMesh(mContext);
        mesh.setVertices(v);
        mesh.setIndices(idx);
        return mesh;
    }
}
