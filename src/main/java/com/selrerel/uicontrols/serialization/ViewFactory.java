/*
 * Builds View objects from JSON read from a disk file, an asset file or an already parsed object.
 * Every loader ends in loadViewUsingClassName, which reads the class to create from "type", merges
 * in any "template" asset, and then calls that class's (GVRContext, JsonObject) constructor
 * through reflection. Parsed asset JSON and parsed templates are kept in two static maps keyed by
 * asset path and guarded by one lock, so repeated loads skip reading and parsing. Templates are
 * handed out only as deep clones because merging writes into them. destroy empties both maps.
 */
package com.selrerel.uicontrols.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrerel.uicontrols.View;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.gearvrf.GVRContext;

/**
 * Provides a static way of loading a GearVR UI from a JSON file and caching unwanted duplication
 * of efforts when doing things such as loading from asset files. Also provides static methods to allow
 * constructing a View using a JSON file or object.
 */
public class ViewFactory
{
    /**
     * Single lock for both caches; the maps are plain HashMaps, so every read, write and clear
     * goes through it.
     */
    private static final Object sJsonCacheLock = new Object();
    /**
     * Asset path to its parsed tree for loadFromAssetFile; a hit is passed straight to view
     * construction without copying.
     */
    private static HashMap<String,JsonElement> sJsonCache = new HashMap<>();
    /**
     * Template asset path to its parsed tree; loadTemplateFile returns only deep clones of these,
     * so merges into the copy leave the stored tree as parsed.
     */
    private static HashMap<String,JsonElement> mTemplateCache = new HashMap<>();

    /**
     * Call this method while your application is being destroyed so our JSON caches are
     * cleared to allow garbage collection.
     */
    public static void destroy()
    {
        synchronized (sJsonCacheLock)
        {
            sJsonCache.clear();
            mTemplateCache.clear();
        }
    }

    /**
     * Loads and creates a View from a JSON file on disk.
     * @param context - owner
     * @param jsonFile - JSON file to load and create view from
     * @return - created View
     * @throws FileNotFoundException - if JSON file is not found
     */
    public static View loadFromFile(GVRContext context, String jsonFile) throws FileNotFoundException
    {
        // Opened before the try, so FileNotFoundException reaches the caller directly and there is
        // no stream to close yet.
        FileInputStream inputStream = new FileInputStream(jsonFile);
        View view;
        try
        {
            view = loadFromStream(context, inputStream);
        }
        finally
        {
            try
            {
                // Close errors are swallowed so they cannot replace the result or an exception
                // thrown by the load.
                inputStream.close();
            }
            catch (Exception e){}
        }

        return view;
    }

    /**
     * Loads and creates a View from a JSON file on disk with string macros.
     * @param context - owner
     * @param jsonFile - JSON file to load and create view from
     * @param macrosToReplace - macros mapped to their replacement text
     * @return - created View
     * @throws IOException - if JSON file is not found or cannot be read
     */
    public static View loadFromFileReplacingMacros(GVRContext context, String jsonFile, TreeMap<String,String> macrosToReplace) throws IOException
    {
        // Opened outside the try, so a missing file surfaces as FileNotFoundException, which is an
        // IOException.
        FileInputStream inputStream = new FileInputStream(jsonFile);
        View view;
        try
        {

        StringBuilder builder = new StringBuilder();

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = null;
        // Macros are matched within single lines only, so a key broken across a line break is left
        // as is.
        while ((line = reader.readLine()) != null)
        {
            // Keys are applied in the TreeMap's sorted order and each sees the output of earlier
            // ones; with {"$A"→"$B", "$B"→"x"} the line "$A" becomes "$B" and then "x".
            for (String key : macrosToReplace.keySet())
            {
                // The contains check only skips no-op calls; replace swaps every occurrence of the
                // key in the line.
                if(line.contains(key))
                {
                    line = line.replace(key, macrosToReplace.get(key));
                }
            }

            builder.append(line);
            // readLine strips line terminators, so a newline is put back; "\r\n" endings come out
            // as "\n", which JSON treats as whitespace.
            builder.append('\n');
        }

        // The rewritten text goes back into an in-memory stream so the same parsing path as the
        // other loaders can be reused.
        ByteArrayInputStream input = new ByteArrayInputStream(builder.toString().getBytes());

        view = loadFromStream(context, input);
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch (Exception e){}
        }

        return view;
    }

    /**
     * Primitives and nulls are returned as they are, while arrays and objects are rebuilt
     * recursively, so adding or replacing members at any depth of the copy leaves the source tree
     * unchanged.
     */
    public static JsonElement deepClone(JsonElement jsonElement)
    {
        if (jsonElement.isJsonPrimitive() || jsonElement.isJsonNull())
        {
            return jsonElement;
        }
        else if (jsonElement.isJsonArray())
        {
            JsonArray clonedArray = new JsonArray();

            for (JsonElement element : jsonElement.getAsJsonArray())
            {
                clonedArray.add(deepClone(element));
            }

            return clonedArray;
        }
        else if (jsonElement.isJsonObject())
        {
            JsonObject clonedObj = new JsonObject();

            for (Map.Entry<String,JsonElement> entry : jsonElement.getAsJsonObject().entrySet())
            {
                clonedObj.add(entry.getKey(), deepClone(entry.getValue()));
            }

            return clonedObj;
        }
        else
        {
            // Reached only for a JsonElement subclass that is none of the four gson kinds.
            throw new IllegalArgumentException("JsonElement type " + jsonElement.getClass().getName());
        }
    }

    /**
     * Returns a private copy of the parsed template asset, reading and parsing the file only when
     * the path is not yet cached; an IOException yields null.
     */
    public static JsonElement loadTemplateFile(GVRContext context, String assetFile)
    {
        InputStream inputStream = null;
        try
        {
            JsonElement cachedTemplate;
            // The lock is held only for the lookup, so two threads missing at once may both parse
            // the file and the later put wins.
            synchronized (sJsonCacheLock)
            {
                cachedTemplate = mTemplateCache.get(assetFile);
            }
            if (cachedTemplate != null)
            {
                // The clone is needed because the caller merges element members into the returned
                // tree.
                return deepClone(cachedTemplate);
            }

            inputStream = context.getContext().getAssets().open(assetFile);
            // Malformed JSON throws gson's unchecked JsonSyntaxException, which is not caught here
            // and reaches the caller.
            JsonElement jsonElement = new JsonParser().parse(new BufferedReader(new InputStreamReader(inputStream, "UTF-8")));
            if (jsonElement == null)
            {
                return null;
            };

            synchronized (sJsonCacheLock)
            {
                mTemplateCache.put(assetFile, jsonElement);
            }

            return deepClone(jsonElement);
        }
        catch (IOException e)
        {
            // Nothing is cached on failure, so the next call for the same path tries the asset
            // again.
            e.printStackTrace();
            return null;
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Loads and creates a View from a JSON file stored in the assets folder.
     * @param context - owner
     * @param assetFile - JSON asset file to load from
     * @return - View created
     */
    public static View loadFromAssetFile(GVRContext context, String assetFile)
    {
        View view;

        JsonElement cachedJson;
        synchronized (sJsonCacheLock)
        {
            cachedJson = sJsonCache.get(assetFile);
        }
        if (cachedJson != null)
        {
            // The cached tree is used directly, not cloned, so every view built from this asset
            // reads the same JSON objects.
            return loadViewFromJson(context, cachedJson);
        }
        else
        {
            InputStream inputStream = null;
            try
            {
                inputStream = context.getContext().getAssets().open(assetFile);
                JsonElement jsonElement = getJsonFromStream(inputStream);

                synchronized (sJsonCacheLock)
                {
                    // The tree is cached before the view is built, so it stays cached even if
                    // construction later fails.
                    sJsonCache.put(assetFile, jsonElement);
                }

                view = loadViewFromJson(context, jsonElement);
            }
            catch (IOException e)
            {
                // Only failures to open or read the asset are caught here, and they produce a null
                // view.
                e.printStackTrace();
                view = null;
            }
            finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception e)
                    {
                        //  do nothing
                    }
                }
            }
        }

        return view;
    }

    /**
     * Overlays source onto dest. A member named "child/prop" is held back as an override for the
     * child of dest named "child"; other members replace dest's member of the same name, except
     * "children", whose arrays are joined with source entries first. Example: source
     * {"children":[A],"btn/text":"Hi"} onto dest {"children":[btn]} gives children [A, btn], and
     * btn gets text "Hi".
     */
    private static void mergeJsonObjects(JsonObject source, JsonObject dest)
    {
        Set<Map.Entry<String,JsonElement>> sourceMembers = source.entrySet();
        TreeMap<String,ArrayList<Map.Entry<String,JsonElement>>> overrides = new TreeMap<>();

        for (Map.Entry<String,JsonElement> member : sourceMembers)
        {
            String name = member.getKey();
            JsonElement member2 = member.getValue();

            if (name.contains("/"))
            {
                // Splits at the first slash, so "a/b/c" targets child "a" with member name "b/c".
                String nameOfElementToOverride = name.substring(0, name.indexOf("/"));
                ArrayList<Map.Entry<String, JsonElement>> overridesForTheseElement;

                if (overrides.containsKey(nameOfElementToOverride))
                {
                    overridesForTheseElement = overrides.get(nameOfElementToOverride);
                }
                else
                {
                    overridesForTheseElement = new ArrayList<>();
                    overrides.put(nameOfElementToOverride, overridesForTheseElement);
                }

                overridesForTheseElement.add(member);
            }
            else
            {
                if (name.equals("children"))
                {
                    if (dest.has("children"))
                    {
                        JsonArray unionedChildren = new JsonArray();

                        // A non-array children value in source is dropped here, and dest keeps
                        // only its own children.
                        if (member2.isJsonArray())
                        {
                            unionedChildren.addAll(member2.getAsJsonArray());
                        }

                        unionedChildren.addAll(dest.getAsJsonArray("children"));

                        dest.add(name, unionedChildren);
                    }
                    else
                    {
                        // When dest has no children, source's value is taken as is, even if it is
                        // not an array.
                        dest.add(name, member2);
                    }
                }
                else
                {
                    dest.add(name, member2);
                }
            }
        }

        // Overrides are applied only after every member is copied, so they reach children that
        // came from either side; overrides naming no child are dropped.
        JsonElement childrenElement = dest.get("children");
        if (childrenElement != null)
        {
            // children must be an array of objects that each have a string "name"; otherwise gson
            // or a null lookup throws.
            for (JsonElement child : childrenElement.getAsJsonArray())
            {
                JsonObject childObject = child.getAsJsonObject();
                String name = childObject.get("name").getAsString();

                if (overrides.containsKey(name))
                {
                    for (Map.Entry<String, JsonElement> entry : overrides.get(name))
                    {
                        // The override replaces any member of that name on the child; children
                        // taken from source are the same objects, not copies, so source's tree
                        // changes too.
                        childObject.add(entry.getKey().substring(entry.getKey().indexOf("/") + 1), entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Loads and creates a View using a JSON object provided.
     * @param context - owner
     * @param className - class name of View type being created
     * @param element - JSON object to apply properties from
     * @return - created View
     */
    public static View loadViewUsingClassName(GVRContext context, String className, JsonObject element)
    {
        JsonElement template;
        View view;
        try
        {
            // The element's own members take precedence over the template's members, since the
            // template is the merge destination.
            template = element.get("template");
            if (template != null)
            {
                try {
                    // Any failure, such as a missing asset returning null, malformed JSON or a
                    // child without a name, is printed, and the view is built from the unmerged
                    // element.
                    JsonElement templateElement = loadTemplateFile(context, template.getAsString());
                    JsonObject templateJsonObject = templateElement.getAsJsonObject();
                    mergeJsonObjects(element, templateJsonObject);
                    // The template clone now holds the merged result and replaces element for
                    // construction.
                    element = templateJsonObject;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Class<?> viewClass = null;
            try
            {
                // Unqualified names try com.selrerel.views first, then com.selrerel.uicontrols.
                // Qualified names are used as given; if they fail here, the second forName throws
                // ClassNotFoundException, which is caught below.
                viewClass = Class.forName(!className.contains(".") ? "com.selrerel.views." + className : className);
            }
            catch (ClassNotFoundException e)
            {
                //  do nothing
            }
            if (viewClass == null)
            {
                viewClass = Class.forName(!className.contains(".") ? "com.selrerel.uicontrols." + className : className);
            }

            if (viewClass != null)
            {
                // getConstructor finds only public constructors, so the class must declare a
                // public (GVRContext, JsonObject) constructor.
                Constructor constructor = viewClass.getConstructor(new Class[] {GVRContext.class, JsonObject.class });
                constructor.setAccessible(true);

                // An exception thrown inside the constructor arrives wrapped in
                // InvocationTargetException and is caught below; a class that is not a View throws
                // ClassCastException, which is not caught.
                view = (View)constructor.newInstance(context, element);
            }
            else
            {
                view = null;
            }
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException | InvocationTargetException e)
        {
            // Reflection failures are printed and turned into a null view rather than thrown.
            e.printStackTrace();
            view = null;
        }

        return view;
    }

    /**
     * Decodes the stream as UTF-8; any failure, including malformed JSON, is printed and gives
     * null.
     */
    private static JsonElement getJsonFromStream(InputStream inputStream)
    {
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            return new JsonParser().parse(reader);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private static View loadFromStream(GVRContext context, InputStream inputStream)
    {
        JsonElement jsonElement = getJsonFromStream(inputStream);
        return loadViewFromJson(context, jsonElement);
    }

    /**
     * The root must be a JSON object with a string "type" holding an unqualified or fully
     * qualified class name; otherwise gson or a null lookup throws.
     */
    private static View loadViewFromJson(GVRContext context, JsonElement jsonElement)
    {
        JsonObject jsonObject = jsonElement.getAsJsonObject();

        String className = jsonObject.get("type").getAsString();
        return loadViewUsingClassName(context, className, jsonObject);
    }
}
