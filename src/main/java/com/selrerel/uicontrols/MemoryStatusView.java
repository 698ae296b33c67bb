/*
 * Draws external-storage usage as a full-width background bar with three child bars laid end to
 * end from its left edge: used space, the size of the app's external cache directory (the nvr
 * amount), and a pending amount supplied by the caller. getStorageValues reads byte counts through
 * StatFs and a recursive directory walk. updateStorageData turns those counts into fractions of
 * the total and scales and positions each child bar. Nothing redraws by itself, so
 * updateStorageData must run after getStorageValues or addToPending. Bar colors are fixed at
 * construction, either from defaults or from JSON color resource names.
 */
package com.selrerel.uicontrols;

import android.os.Environment;
import android.os.StatFs;

import com.google.gson.JsonObject;
import com.selrerel.common.Color;
import com.selrerel.common.ColorMaterial;

import java.io.File;

import org.gearvrf.GVRContext;

public class MemoryStatusView extends View
{
    private static final String TAG = "MemoryStatusView";
    private long totalStorage;
    private long usedStorage;
    private long availStorage;
    private long nvrStorage;
    private long pendingStorage;
    private float percentAvail;
    private Color totalColor;
    private Color usedColor;
    private Color nvrColor;
    private Color pendingColor;

    private View usedStorageBar;
    private View nvrStorageBar;
    private View pendingStorageBar;
    private ColorMaterial usedColorMaterial;
    private ColorMaterial nvrColorMaterial;
    private ColorMaterial pendingColorMaterial;

    public MemoryStatusView(GVRContext gvrContext)
    {
        super(gvrContext);

        // Both calls must come before totalColor is read below.
        getStorageValues();
        setDefaultColors();

        enableRendering();
        getRenderData().getMaterial().setColor(totalColor.mR, totalColor.mG, totalColor.mB);

        // Each bar gets its own material and is added as a child, so its transform is relative to
        // this view.
        usedColorMaterial = new ColorMaterial(gvrContext);
        usedStorageBar = new View(gvrContext);
        usedStorageBar.enableRendering();
        addChildObject(usedStorageBar);
        usedStorageBar.getRenderData().setMaterial(usedColorMaterial);

        nvrColorMaterial = new ColorMaterial(gvrContext);
        nvrStorageBar = new View(gvrContext);
        nvrStorageBar.enableRendering();
        addChildObject(nvrStorageBar);
        nvrStorageBar.getRenderData().setMaterial(nvrColorMaterial);

        pendingColorMaterial = new ColorMaterial(gvrContext);
        pendingStorageBar = new View(gvrContext);
        pendingStorageBar.enableRendering();
        addChildObject(pendingStorageBar);
        pendingStorageBar.getRenderData().setMaterial(pendingColorMaterial);

    }

    public MemoryStatusView(GVRContext gvrContext, JsonObject jObj)
    {
        super(gvrContext, jObj);

        getStorageValues();
        setDefaultColors();

        if (jObj.has("backgroundColor"))
        {
            float[] bgcolor = new float[4];
            super.getBackgroundColor(bgcolor);
            totalColor.setValues(bgcolor);
        }
        // Example: a height of 0.2 gives bars of height 0.21.
        float barHeight = mHeight * 1.05f;

        // Unlike the other constructor, the bars here are not created but looked up among the
        // children built from the JSON layout.
        usedStorageBar = findChildByName("usedStorageBar");
        if (jObj.has("usedStorageColor"))
        {
            final String color = jObj.get("usedStorageColor").getAsString();
            int colorId = super.getResourceId(color, "color");
            // getResourceId returns 0 for an unknown name, and then the default color is kept.
            if (colorId != -1 && colorId != 0)
            {
                int fgColor = gvrContext.getContext().getColor(colorId);
                extractARGB(usedColor, fgColor);
            }
        }
        usedStorageBar.setBackgroundColor(usedColor.mR, usedColor.mG, usedColor.mB, usedColor.mA);
        // Bars start at full width; updateStorageData narrows them only through their X scale.
        usedStorageBar.setDimensions(getWidth(), barHeight);
        usedStorageBar.enableRendering();

        nvrStorageBar = findChildByName("nvrStorageBar");
        if (jObj.has("nvrStorageColor"))
        {
            final String color = jObj.get("nvrStorageColor").getAsString();
            int colorId = super.getResourceId(color, "color");
            if (colorId != -1 && colorId != 0)
            {
                int fgColor = gvrContext.getContext().getColor(colorId);
                extractARGB(nvrColor, fgColor);
            }
        }
        nvrStorageBar.setBackgroundColor(nvrColor.mR, nvrColor.mG, nvrColor.mB, nvrColor.mA);
        nvrStorageBar.setDimensions(getWidth(), barHeight);
        nvrStorageBar.enableRendering();

        pendingStorageBar = findChildByName("pendingStorageBar");
        if (jObj.has("pendingStorageColor"))
        {
            final String color = jObj.get("pendingStorageColor").getAsString();
            int colorId = super.getResourceId(color, "color");
            if (colorId != -1 && colorId != 0)
            {
                int fgColor = gvrContext.getContext().getColor(colorId);
                extractARGB(pendingColor, fgColor);
            }
        }
        pendingStorageBar.setBackgroundColor(pendingColor.mR, pendingColor.mG, pendingColor.mB, pendingColor.mA);
        pendingStorageBar.setDimensions(getWidth(), barHeight);
        pendingStorageBar.enableRendering();
    }

    public void getStorageValues()
    {
        // A re-read discards anything accumulated through addToPending.
        pendingStorage = 0;
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());

        totalStorage = stat.getTotalBytes();
        availStorage = stat.getAvailableBytes();
        // Example: 16 GB available of 64 GB gives 0.25. With a zero total, float division yields
        // NaN or infinity rather than throwing.
        percentAvail = (float)availStorage * 1.0f / ((float)totalStorage * 1.0f);
        nvrStorage = directorySize(getGVRContext().getContext().getExternalCacheDir());
        // Cache bytes are taken out of the used count so the used and nvr bars do not cover the
        // same bytes. Example: 64 total, 16 available, 2 cache gives 46 used.
        usedStorage = totalStorage - availStorage - nvrStorage;
    }

    public float getPercentAvail()
    {
        return percentAvail;
    }

    /**
     * Sums file lengths depth first, recursing into every entry that is not a plain file. A null
     * directory, or one whose listFiles returns null, counts as 0.
     */
    private long directorySize(File dir)
    {
        long nextSize = 0;
        File[] fileList = dir == null ? null : dir.listFiles();
        if (fileList == null)
        {
            return nextSize;
        }
        for (File f: fileList)
        {
            if (f.isFile())
            {
                nextSize += f.length();
            }
            else
            {
                nextSize += directorySize(f);
            }
        }
        return nextSize;
    }

    private void setDefaultColors()
    {
        totalColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);  // white
        usedColor = new Color(0.31f, 0.31f, 0.62f, 1.0f);  // light purple
        nvrColor = new Color(0.19f, 0.7f, 0.9f, 1.0f);  // light blue
        pendingColor = new Color(0.19f, 0.7f, 0.9f, 0.5f);  // light blue
    }

    /**
     * Unpacks an Android 0xAARRGGBB int into 0..1 floats. Masking with 0xFF drops the sign bits
     * the arithmetic shift copies in. Example: 0x80FF0000 gives A≈0.502, R=1, G=0, B=0.
     */
    private void extractARGB(Color dest, int source)
    {
        dest.mA = ((float) ((source >> 24) & 0xFF)) / 255.0f;
        dest.mR = ((float) ((source >> 16) & 0xFF)) / 255.0f;
        dest.mG = ((float) ((source >> 8) & 0xFF)) / 255.0f;
        dest.mB = ((float) ((source >> 0) & 0xFF)) / 255.0f;
    }

    /**
     * Only accumulates; the bar does not change until updateStorageData is called.
     */
    public void addToPending(long upAmount)
    {
        pendingStorage += upAmount;
    }

    public void updateStorageData()
    {
        float percentUsed = (float)usedStorage * 1.0f / ((float)totalStorage * 1.0f);
        // A zero or negative fraction is raised to 1e-6, so the bar gets a near-zero width
        // instead.
        if (percentUsed <= 0.000001f)
        {
            percentUsed = 0.000001f;
        }
        // A bar scaled by p about its centre is p*W wide. Centring it at (p-1)*W/2 puts its left
        // edge at -W/2. Example: W=2, p=0.25 gives -0.75, so the bar spans -1 to -0.5.
        float barOriginX = (percentUsed - 1.0f) * (getWidth() * 0.5f);
        usedStorageBar.getTransform().setScaleX(percentUsed);
        usedStorageBar.getTransform().setPositionX(barOriginX);

        float percentNvr = (float)nvrStorage * 1.0f / ((float)totalStorage * 1.0f);
        if (percentNvr <= 0.000001f)
        {
            percentNvr = 0.000001f;
        }
        // Shifted right by the used bar's width so it starts where that bar ends. Example: W=2,
        // used 0.25, nvr 0.1 gives -0.9+0.5=-0.4, spanning -0.5 to -0.3.
        barOriginX = (percentNvr - 1.0f) * (getWidth() * 0.5f) + mWidth * percentUsed;
        // Hidden by default. It is shown only when the fraction is above twice the 1e-6 floor,
        // which means the real value was not clamped.
        nvrStorageBar.getTransform().setScaleX(0.0f);
        if (percentNvr > 0.000002f)
        {
            nvrStorageBar.getTransform().setScaleX(percentNvr);
            nvrStorageBar.getTransform().setPositionX(barOriginX);
        }

        float percentPending = (float)pendingStorage * 1.0f / ((float)totalStorage * 1.0f);
        if (percentPending <= 0.000001f)
        {
            percentPending = 0.000001f;
        }
        // Offset by both earlier bars' widths so pending follows the nvr bar.
        barOriginX = (percentPending - 1.0f) * (getWidth() * 0.5f) + percentUsed * mWidth +
                                    percentNvr * mWidth;
        pendingStorageBar.getTransform().setScaleX(0.0f);
        if (percentPending > 0.000002f)
        {
            pendingStorageBar.getTransform().setScaleX(percentPending);
            pendingStorageBar.getTransform().setPositionX(barOriginX);
        }
    }
}
