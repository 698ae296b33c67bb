package com.selrerel.uicontrols;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRMaterial;
import org.gearvrf.GVRRenderData;
import org.gearvrf.GVRTexture;
import org.gearvrf.scene_objects.GVRTextViewSceneObject;

/**
 * Generic view of text that can be resized/repositioned; its text size
 * can also be adjusted.
 * <br>
 * <b>NOTE:</b> TextView uses GVRTextViewSceneObject as its
 * representation within a scene graph. See {@link GVRTextViewSceneObject}
 * for more details.
 *
 * @see GVRTextViewSceneObject
 */
public class TextView extends View {

    private static final String mDefaultTypeface = "fonts/MuseoSans_700.otf";
    private static final float TARGET_DENSITY = 4.0f;
    private static final float FONT_SIZE_MULTIPLIER = 4.0f;
    private static final int DEFAULT_FONT_SIZE = 12;
    /**
     * Keyed by asset path; held across all instances until cleared.
     */
    private static HashMap<String, Typeface> sTypefaceCache = new HashMap<String, Typeface>();
    GVRTextViewSceneObject mTextView = null;
    private static int HINT_TEXT_COLOR = Color.argb(52, 255, 255, 255);
    private float mBlurRadius = 0.1f;
    private BlurMaskFilter.Blur mBlurStyle = BlurMaskFilter.Blur.NORMAL;
    private String mHintText = "";
    boolean mIsShowingHintText = false;
    int mTextColor = Color.argb(255, 255, 255, 255);
    private boolean mUpdateInProgress = false;

    /**
     * remove the cached typefaces and return them to bitmap memory
     */
    public static void clearTypefaceCache()
    {
        synchronized (sTypefaceCache)
        {
            sTypefaceCache.clear();
        }
    }

    /**
     * The update is sent to gl thread and we can therefore safely change the text object's text.
     * When the text is synchronized on the gl thread we also clear the {@link #mUpdateInProgress} lock
     */
    private Runnable mUpdateTextRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (TextView.this) {
                // Cleared before refresh so that an update() arriving while refresh runs schedules
                // another pass instead of being dropped.
                mUpdateInProgress = false;
            }
            mTextView.refresh();
        }
    };

    /**
     * Construct a Text object at a specified width and height with some
     * default text.
     * Uses parent/child transformation hierarchies to simplify resize/reposition.
     *
     * @param gvrContext The GVR context
     * @param width Width of this TextView.
     * @param height Height of this TextView.
     * @param text Text to display.
     */
    public TextView(GVRContext gvrContext, float width, float height, String text)
    {
        super(gvrContext, width, height);

        mTextView = new GVRTextViewSceneObject(gvrContext, width, height, text);
        mTextView.getRenderData().setAlphaBlend(true);
        mTextView.getRenderData().setRenderingOrder(GVRRenderData.GVRRenderingOrder.TRANSPARENT);
        addChildObject(mTextView);
    }

    /**
     * Construct a TextView from a JSON layout description.
     */
    public TextView(GVRContext gvrContext, JsonObject object)  {
        super (gvrContext, object);
        mTextView = new GVRTextViewSceneObject(gvrContext, getWidth(), getHeight(), "");
        boolean doBlur = false;
        int gravity = 0;

        mTextView.getRenderData().setAlphaBlend(true);
        // With refresh frequency NONE the text is redrawn only when update() posts
        // mUpdateTextRunnable, so every setter that changes the text must call update().
        mTextView.setRefreshFrequency(GVRTextViewSceneObject.IntervalFrequency.NONE);
        mTextView.getRenderData().setRenderingOrder(GVRRenderData.GVRRenderingOrder.TRANSPARENT);

        String text = object.has("text") ? object.get("text").getAsString() : "";
        float size = object.has("fontSize") ? object.get("fontSize").getAsFloat() : DEFAULT_FONT_SIZE;

        if (object.has("gravity"))
        {
            JsonArray gravs = object.get("gravity").getAsJsonArray();

            // Entries are OR-ed together, so ["top", "left"] gives TOP | LEFT; unknown names are
            // ignored.
            for (int x = 0; x < gravs.size(); ++x)
            {
                String str = gravs.get(x).getAsString();
                switch (str)
                {
                    case "top":
                        gravity |= Gravity.TOP;
                        break;
                    case "left":
                        gravity |= Gravity.LEFT;
                        break;
                    case "bottom":
                        gravity |= Gravity.BOTTOM;
                        break;
                    case "right":
                        gravity |= Gravity.RIGHT;
                        break;
                    case "center_horizontal":
                        gravity |= Gravity.CENTER_HORIZONTAL;
                        break;
                    case "center_vertical":
                        gravity |= Gravity.CENTER_VERTICAL;
                        break;
                    case "center":
                        gravity |= Gravity.CENTER;
                        break;
                    default:
                        break;
                }
            }
        }
        // When no known gravity was given, the text object keeps its own default.
        if (gravity != 0)
        {
            mTextView.setGravity(gravity);
        }
        String typeface = mDefaultTypeface;
        Typeface face = null;
        if (object.has("typeface"))
        {
            typeface = object.get("typeface").getAsString();
        }

        if (object.has("blurStyle"))
        {
            doBlur = true;
            String blurStyle = object.get("blurStyle").getAsString();
            switch (blurStyle)
            {
                case "normal":
                    mBlurStyle = BlurMaskFilter.Blur.NORMAL;
                    break;
                case "solid":
                    mBlurStyle = BlurMaskFilter.Blur.SOLID;
                    break;
                case "outter":
                    mBlurStyle = BlurMaskFilter.Blur.OUTER;
                    break;
                case "inner":
                    mBlurStyle = BlurMaskFilter.Blur.INNER;
                    break;
            }
        }
        if (object.has("blurRadius"))
        {
            mBlurRadius = object.get("blurRadius").getAsFloat();
        }
        if (object.has("hintText"))
        {
            mHintText = object.get("hintText").getAsString();
        }
        // Blur is applied only when "blurStyle" is present; "blurRadius" alone changes nothing. An
        // unrecognised style name still blurs, using NORMAL.
        if (doBlur)
        {
            mTextView.applyBlurMaskFilter(mBlurStyle, mBlurRadius);
        }
        // The cache is static and shared by every TextView, so lookup and insert happen under one
        // lock; each asset path is loaded once until clearTypefaceCache() runs.
        synchronized (sTypefaceCache)
        {
            face = sTypefaceCache.get(typeface);
            if (face == null)
            {
                face = Typeface.createFromAsset(getGVRContext().getContext().getAssets(), typeface);
                sTypefaceCache.put(typeface, face);
            }
        }
        mTextView.setTypeface(face);
        setText(text);
        // Unit 0 means the size is in pixels, so a fontSize of 12 becomes 48 px.
        mTextView.setTextSize(0, size * FONT_SIZE_MULTIPLIER);

        JsonElement json = object.get("textColor");

        if (json != null)
        {
            String dat = json.getAsString();
            // "textColor" is the name of a color resource looked up by name, not a literal color
            // value.
            int color = getResourceId(dat, "color");
            if (color != -1 && color != 0) {
                mTextColor = getGVRContext().getContext().getResources().getColor(color);
                setTextColor(mTextColor);
            }
        }
        addChildObject(mTextView);
        // Schedules the first draw, since automatic refresh is switched off above.
        update();
    }

    public Typeface getTypeface() { return mTextView.getTypeface(); }

    /**
     * Call this to enable the "..." ellipsizer.
     * @param mode
     */
    public void enableEllipsize(int mode)
    {
        mTextView.enableEllipsize(mode);

    }
    /**
     * Set the order in which the surfaces are rendered. This function
     * calls {@link GVRRenderData#setRenderingOrder(int)} on the text object
     * and then on this view.
     *
     * @param renderOrder the rendering order.
     */
    @Override
    public void setRenderOrder(int renderOrder)
    {
        // mTextView is null until the constructor assigns it after super(), so only the view
        // itself is updated in that case.
        if (mTextView != null) {
            // At or past the transparent order, the text is blended and drawn without depth
            // testing.
            if (renderOrder >= GVRRenderData.GVRRenderingOrder.TRANSPARENT) {
                mTextView.getRenderData().setAlphaBlend(true);
                mTextView.getRenderData().setDepthTest(false);
            }
            mTextView.getRenderData().setRenderingOrder(renderOrder);
        }
        super.setRenderOrder(renderOrder);
    }

    /**
     * Call this to make a new version of the text become visible.
     * We use sync to be sure the {@link #mUpdateInProgress} lock is safe since
     * this method will be called from our owner's thread whereas the {@link #mUpdateTextRunnable}
     * is called from the gl-thread
     */
    public void update()
    {
        synchronized (this)
        {
            // Calls made before the gl thread runs the pending refresh collapse into that one
            // refresh, so several setters in a row cost a single redraw.
            if (!mUpdateInProgress)
            {
                mUpdateInProgress = true;
                getGVRContext().runOnGlThread(mUpdateTextRunnable);
            }
        }
    }

    /**
     * Set the text size for the string; the size is scaled by {@link #FONT_SIZE_MULTIPLIER}
     * and applied in pixels.
     *
     * @param size Logical size of text
     */
    public void setTextSize(float size)
    {
        mTextView.setTextSize(0, size * FONT_SIZE_MULTIPLIER);
        update();
    }

    /**
     * Get the text size of the underlying text object.
     *
     * @return Text size scalar value
     */
    public float getTextSize()
    {
        return mTextView.getTextSize();
    }

    /**
     * Get the current text length
     * Returns the measured width of the text string using the current typeface and size
     * Return 0.0f if the string length is less than 1
     *
     * @return float value representing the render width of the string
     */
    public float getTextLength()
    {
        // Empty text returns 0 without building a Paint.
        if (mTextView.getTextString().length() < 1)
        {
            return 0.0f;
        }
        String text = mTextView.getTextString();
        // A new Paint is built on each call, copying the current typeface and size, so the width
        // matches what is rendered.
        Paint p = new Paint();
        p.setTypeface(mTextView.getTypeface());
        float textSize = mTextView.getTextSize();
        p.setTextSize(textSize);
        float width = p.measureText(text, 0, text.length());

        return width;
    }

    /**
     * Set the {@link Gravity} for the text in this {@link TextView}.
     * <p>
     * Calling this method will trigger an update of the text object.
     *
     * @param gravity
     *            The alignment of the text inside the canvas.
     * @see #setText(String)
     */
    public void setGravity(int gravity) {
        mTextView.setGravity(gravity);
        update();
    }
    
    /**
     * Set the text color as a color value in {@code ARGB 0xAARRGGBB} format.
     * <p>
     * While the hint text is shown, the color is only stored and applied
     * once real text is set.
     *
     * @param textColor
     *            Color value in {@code ARGB 0xAARRGGBB} format.
     * @see #setText(String)
     */
    public void setTextColor(int textColor) {
        this.mTextColor = textColor;
        // While the hint is shown the color is only stored; setText() applies it once real text
        // replaces the hint.
        if (!mIsShowingHintText) {
            mTextView.setTextColor(textColor);
            update();
        }
    }
    
    /**
     * Set the text to display. If the text is empty and a hint text is set,
     * the hint text is shown instead.
     *
     * @param text
     *            The text to draw on the canvas surface.
     */    
    public void setText(String text) 
    {
        // When the text is null or empty and a hint exists, the hint is shown in the fixed
        // translucent hint color, with alpha 52.
        if ((text == null || text.isEmpty()) && ! mHintText.isEmpty())
        {
            mTextView.setTextColor(HINT_TEXT_COLOR);
            mTextView.setText(mHintText);
            mIsShowingHintText = true;
        }
        else
        {
            mTextView.setText(text);
            // The stored color is restored only when leaving hint mode, because the hint overwrote
            // the text object's color.
            if (mIsShowingHintText)
            {
                mTextView.setTextColor(mTextColor);
                mIsShowingHintText = false;
            }
        }
        update();
        
    }

    /**
     * Returns the string the TextView is displaying.
     *
     * @return the string or empty if hint text was being shown instead.
     */
    public String getText() 
    {
        if (!mIsShowingHintText)
        {
            return mTextView.getTextString();
        }
        // While the hint is showing the hint string is never returned, so callers see an empty
        // field.
        return "";
   }

    public GVRTexture getTexture() {
        return mTextView != null ? mTextView.getRenderData().getMaterial().getMainTexture() : null;
    }
    
    public GVRMaterial getMaterial() {
        return mTextView != null ? mTextView.getRenderData().getMaterial() : null;
    }
}
