/*
 * Keeps one shared manager of channel and per-channel experience caches, tells registered
 * observers when the data set changes, and saves or restores those caches through a binary cache
 * file. On restore it first builds a downloads channel from a separate download manifest, keeping
 * only entries whose video file still exists, then appends the channels read from the cache file.
 * A sideload channel is built from media and model files found in given folders and merged into
 * the same caches. init must run before getInstance returns anything but null, and onDestroy drops
 * the instance and its caches. getNextExperience walks a list in a cycle for auto-play, skipping
 * entries that cannot be played directly.
 */
package com.selrerel.serverapi;

import android.util.Log;

import com.selrerel.androidclient.AssetManager;
import com.selrerel.androidclient.DownloadExperience;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class ExperienceManager
{
	private final static String TAG = "ExperienceManager";
	/**
	 * Fixed 24-character id of the downloads channel that readCacheData builds; it is also the key
	 * of that channel's experiences in the experience map.
	 */
	public final static String OFFLINE_CHANNEL_ID = "000000000000000000000000";
	public final static String OFFLINE_CHANNEL_NAME = "Downloads";
	public final static String OFFLINE_CHANNEL_THUMBNAIL = "thumb_cat_download";
	/**
	 * Same length as the downloads id; readSideloadData builds sideload experience ids from a
	 * prefix of it, and cacheData never writes this channel.
	 */
	public final static String SIDELOAD_CHANNEL_ID = "000000000000000000000001";
	public final static String SIDELOAD_NAME = "Demo";
	public final static String SIDELOAD_DIR = "nvrsideload";
	public final static String SIDELOAD_CHANNEL_THUMBNAIL = "thumb_cat_sideload";

	/**
	 * Page sizes passed to the channel array and to every experience array this class creates.
	 */
	private final int CHANNEL_CACHING_PAGE_SIZE = 9;
	private final int EXPERIENCE_CACHING_PAGE_SIZE = 12;

	public static final String CACHE_FILE = "expcache.dat";
	
	/**
	 * Static, so its value outlives onDestroy and init; setOfflineMode locks on it.
	 */
	private static Boolean offlineMode = false;
	/**
	 * Set by readCacheData and readSideloadData, and read together by hasOfflineContnet.
	 */
	private static boolean hasDownloads;
	private static boolean hasSideloads;
	
	// singleton members
	private static ExperienceManager mInstance;
	
	/**
	 * Only cleared in revertToGuestUser.
	 */
	private ArrayList<Experience> mCurrentItems;
	
	// observer list
	private ArrayList<MediaSetChangeObserver> mObservers;
	
	private CachedChannelArray mChannelsCache;
	/**
	 * Copy of the channel list taken by backupChannelsCache; cacheData writes it when the live
	 * channel cache is empty.
	 */
	private CachedChannelArray mChannelsCacheCopy;
	/**
	 * Experience arrays keyed by the string given to getExperiencesForChannel; cacheData and
	 * readCacheData key them by channel id.
	 */
	private TreeMap<String, CachedExperienceArray> mChannelExperiencesCache;
	
	/**
	 * Map a sideload file's base name (text before its last dot) to the file. They are not cleared
	 * between folders or calls, so a base name can pair with files recorded from an earlier
	 * folder.
	 */
	HashMap<String, File> sl_pngMap;
	HashMap<String, File> sl_nvmMap;
	HashMap<String, File> sl_mp4Map;
	
	/**
	 * Distinct base names seen in the sideload folder being scanned, cleared for each folder.
	 */
	Vector<String>  sl_fileNames;	
	
	/**
	 * Replaces any existing instance, dropping its caches and observers.
	 */
	public static void init()
	{
		mInstance = new ExperienceManager();
	}
	
	/**
	 * Needs a prior init, since it dereferences the instance; afterwards getInstance returns null
	 * until init runs again.
	 */
	public static void onDestroy()
	{
		mInstance.mChannelsCache = null;
		mInstance.mChannelsCacheCopy = null;
		mInstance.mObservers = null;
		mInstance.mChannelExperiencesCache = null;
		mInstance = null;
	}
	
	public static ExperienceManager getInstance()
	{
		return mInstance;
	}
	
	private ExperienceManager()
	{
		mCurrentItems = new ArrayList<Experience>();
		mObservers =  new ArrayList<MediaSetChangeObserver>();
		mChannelsCache = new CachedChannelArray(CHANNEL_CACHING_PAGE_SIZE);
		mChannelsCacheCopy = new CachedChannelArray(CHANNEL_CACHING_PAGE_SIZE);
		mChannelExperiencesCache = new TreeMap<String, CachedExperienceArray>();
		
		sl_pngMap = new HashMap<String, File>(); // *:Demo_5.png
		sl_nvmMap = new HashMap<String, File>(); // *:Demo_5.nvm
		sl_mp4Map = new HashMap<String, File>(); // *:Demo_5.mp4 or Demo_5.nvr
		sl_fileNames = new  Vector<String>();
	}
			
	public CachedChannelArray getChannelCache() 
	{
		return mChannelsCache;
	}
	
	/**
	 * Skipped in offline mode so the copy keeps the last online channel list. The copy is cleared
	 * first, so an empty live cache leaves an empty copy.
	 */
	public void backupChannelsCache()
	{
		if (offlineMode) return;
		mChannelsCacheCopy.clear();
		
		if (mChannelsCache.count() == 0) return;
		
		for (ChannelExperience ce : mChannelsCache)
		{
			// Each channel is copied into a fresh object rather than sharing the one in the live
			// cache.
			ChannelExperience ceb = new ChannelExperience();
			ceb.copyExperience(ce);
			mChannelsCacheCopy.add(ceb);
		}
	}
		
	/**
	 * Creates an empty array on the first request for a key, so it never returns null.
	 */
	public CachedExperienceArray getExperiencesForChannel(String channelSlug)
	{
		if (mChannelExperiencesCache.containsKey(channelSlug) == false)
		{
			mChannelExperiencesCache.put(channelSlug, new CachedExperienceArray(channelSlug, EXPERIENCE_CACHING_PAGE_SIZE));
		}
		
		return mChannelExperiencesCache.get(channelSlug);
	}
	
	public void hardRefresh()
	{
		mChannelsCache.hardRefresh();
		
		for (Map.Entry<String, CachedExperienceArray> entry : mChannelExperiencesCache.entrySet())
		{
			entry.getValue().hardRefresh();
		}
	}
	
	/**
	 * A new observer is notified at once, under the lock, so it starts with the current state;
	 * adding the same observer again does nothing.
	 */
	public void addMediaSetObserver(MediaSetChangeObserver obs)
	{
		synchronized (mObservers)
		{
			if(!mObservers.contains(obs))
			{
				mObservers.add(obs);
				obs.onDataSetChanged(this);
			}
		}
	}
	
	public void removeMediaSetObserver(MediaSetChangeObserver obs)
	{
		synchronized (mObservers)
		{
			if (mObservers.contains(obs))
				mObservers.remove(obs);
		}
	}
	
	
    public void revertToGuestUser()
    {
    	UserManager.getInstance().revertToGuestUser();
    	mCurrentItems.clear();
    }

	
	/**
	 * The observer list is iterated directly, so an observer must not add or remove observers from
	 * inside onDataSetChanged.
	 */
	public void triggerOnSetChange()
	{
		synchronized (mObservers)
		{
			for (MediaSetChangeObserver s : mObservers)
			{
				s.onDataSetChanged(this);
			}
		}
	}
	
	/**
	 * Only experiences that need third-party authentication are reset; null slots in the cached
	 * arrays are skipped.
	 */
	public void resetAccessStatus ()
	{
		Log.i(TAG, "resetting Access status ");
		Collection<CachedExperienceArray> values = mChannelExperiencesCache.values ();
		Iterator<CachedExperienceArray> it_values =values.iterator();
		
		
		while (it_values.hasNext())
		{
			Iterator<Experience> it_experiences = it_values.next (). iterator ();
			
			while (it_experiences.hasNext()) 
			{
				Experience currentExperience = it_experiences.next();
				
				if (currentExperience != null)
				{
					if (currentExperience.getNeedsThirdPartyAuthentication()) 
					{
						currentExperience.resetAccessStatus();
						Log.i(TAG, "resetting access status for " 
								+ currentExperience.getName ());
					}
				}
			}
		}
	}
	

    /**
     * Goes through the singleton, not this object. It returns null if either slug is null or the
     * experience is not in that channel's array.
     */
    public Experience findExperience (String channelSlug, String experienceSlug)
	{
    	if (null == experienceSlug || null == channelSlug) return null;
		CachedExperienceArray cea = ExperienceManager.getInstance().getExperiencesForChannel(channelSlug);
		if (null == cea) return null;
		return cea.getExperienceById(experienceSlug);
	}
    
	/**
	 * The starting experience doubles as the stop marker, so a full loop back to it yields null.
	 */
	public static Experience getNextExperience(Experience current, ArrayList<Experience> unSortedArray) {
		return getNextExperience(current, unSortedArray, current);
	}
	
	// can return null if it doesnt have an object
    private static Experience getNextExperience(Experience current, ArrayList<Experience> unSortedArray, Experience firstKickOff) {
    	
    	// Finds current by id, then takes the next entry in cyclic order and recurses past entries
    	// that need third-party auth, have no URL on their first video, have additional
    	// restrictions or are live. Example: list [A,B,C], current B, C live: C is skipped,
    	// recursion from C gives index (2+1)%3=0, so A is returned. If current is not in the list,
    	// entry 0 is returned unfiltered; an empty list then throws IndexOutOfBoundsException.
    	Experience nextExp = null;
    	if(current == null || unSortedArray == null) {
    		//nextExp remains null
    	}
    	else {
	    	int index =-1;
	    	for(int i=0; i < unSortedArray.size(); ++i) {
	    		if(unSortedArray.get(i).getId().contentEquals(current.getId())) {
	    			index = i;
	    			break;
	    		}
	    	}
	    	if(index != -1) {
	    		// The modulo wraps the last index back to 0.
	    		nextExp = unSortedArray.get( ( index+1 ) % unSortedArray.size());
	    		if(nextExp == null || nextExp.getId().contentEquals(firstKickOff.getId())) {
	    			// completed loop
	    			nextExp = null;
	    		}
	    		else if(nextExp.getNeedsThirdPartyAuthentication() || nextExp.getVideos().get(0).mUrl == null || nextExp.hasAdditionalRestrictions() || nextExp.isLive()) {
	    			// Each skipped entry adds one recursion level. The video check needs at least
	    			// one video on every candidate.
	    			nextExp = getNextExperience(nextExp,unSortedArray,firstKickOff);
	    		}
	    	}
	    	else {
	    		nextExp = unSortedArray.get( 0 );
	    	}
    	}
    	return nextExp;
    }

    /**
     * The auth and restriction checks mostly repeat the filtering in getNextExperience; they
     * matter when current is not in the list, where entry 0 comes back unfiltered.
     */
    public static boolean isNextExperienceValid(Experience current, ArrayList<Experience> unSortedArray) {
    	
    	boolean validExp = false;
    	Experience nextExp = getNextExperience(current, unSortedArray, current);
    	
    	if(nextExp != null && !nextExp.getNeedsThirdPartyAuthentication() && !nextExp.hasAdditionalRestrictions())
    		validExp = true;
    	
    	return validExp;
    }
    
    /**
     * Preview content is left alone. Otherwise the status is set to not_authenticated when the
     * logged-in user has no valid token for the vendor, and this method never sets it back.
     */
    public static void refreshExperienceStatusBasedOnToken(Experience currentExp) {
    	
    	if(currentExp.getNeedsThirdPartyAuthentication()) {
    		UserManager um = UserManager.getInstance();
    		VendorContent vc = currentExp.getVendorContent();
    		if(!vc.getAccessStatus().contentEquals("preview")) {
    	    	if(!um.userHasValidTokenForProvider(um.getLoggedInUser(),vc.getVendorId())) {
    	    		currentExp.getVendorContent().setAccessStatus("not_authenticated");
    	    	}
    		}
    	}
    }
    
	/**
	 * The channel cache always follows the new mode, but experience arrays are switched only into
	 * offline mode, never back out. The values are copied into a list before the loop.
	 */
	public void setOfflineMode(boolean mode)
	{
		synchronized (offlineMode)
		{
			offlineMode = mode;
			mChannelsCache.setOfflineMode(mode);
			if (!offlineMode) return;
			
			ArrayList<CachedExperienceArray> cea = new ArrayList<CachedExperienceArray>(mChannelExperiencesCache.values());
			
			for (CachedExperienceArray e : cea)
			{
				e.setOfflineMode(true);
			}
		}
	}
	
	public boolean isOffline()
	{
		return offlineMode;
	}
	
	
	/**
	 * Works on copies taken under locks, then drops the sideload channel and channels with no
	 * cached experiences before writing. Layout: channel count, then for each channel its data, a
	 * slot count and, per slot, a present flag followed by the experience data. Failures are only
	 * logged, and it returns true in every case.
	 */
	public boolean cacheData(final String rootDir)
	{
		File file = new File(rootDir + "/" + CACHE_FILE);

		TreeMap<String, CachedExperienceArray> cachev;

		synchronized (mChannelExperiencesCache)
		{
			// TreeMap.clone is shallow, so removing keys from cachev leaves the live map alone
			// while the arrays themselves are shared.
			cachev = (TreeMap<String, CachedExperienceArray>) mChannelExperiencesCache.clone();
		}

		CachedChannelArray cc;

		if (mChannelsCache.count() != 0)
		{
			synchronized (mChannelsCache)
			{
				cc = (CachedChannelArray) mChannelsCache.clone();
			}
		}
		else
		{
			synchronized (mChannelsCacheCopy)
			{
				cc = (CachedChannelArray) mChannelsCacheCopy.clone();
			}
		}
		
		int ccc = cc.size();
		
		// the sideload channel is never written to the cache
		boolean sl_channel = false;
		// The loop stops after the first sideload channel it removes; that channel's experiences
		// are dropped from the map copy as well.
		for(int i = 0; sl_channel == false && i < ccc;i++)
		{
			ChannelExperience ch = cc.get(i);
			if(ch != null )
			{
				if(ch.getId().compareTo(SIDELOAD_CHANNEL_ID) == 0)
				{
					cachev.remove(SIDELOAD_CHANNEL_ID);	
					cc.remove(i);
					sl_channel = true;
				}
			}
		}
		
		// drop channels that have no cached experiences
		for(int i = cc.size()-1; i >= 0; i--)
		{
			// The loop runs backwards so removing index i does not shift entries not yet visited.
			ChannelExperience aChannel = cc.get(i);
			// a page placeholder is dropped too, as it has nothing to write
			if(aChannel == null)
			{
				cc.remove(i);
			}
			else
			{
    			CachedExperienceArray b = cachev.get(aChannel.getId());
    			if(null == b)	
    			{
    				cc.remove(i);
    			}
			}
		}


		// Taken after filtering so the count written matches the channels that follow.
		int size = cc.size();	

		
		FileOutputStream writer = null;
		try
		{ 
			writer = new FileOutputStream(file, false);
					
			DataOutputStream data = new DataOutputStream(writer);
			data.writeInt(size);
			
			for (int i = 0; i < size; i++)
			{
				ChannelExperience ch = cc.get(i);	
				
				ch.toData(data);
				CachedExperienceArray b = cachev.get(ch.getId());
				
				// Never null here, because the loop above removed channels with no entry in
				// cachev.
				int ccc1 = b.size();				
				data.writeInt(ccc1);
				
				for (int j = 0; j < ccc1; j++)
				{
					Experience p = b.get(j);
					boolean ok = false;
					// A null slot is written as a lone false flag; readCacheData skips such slots,
					// so [e1,null,e2] is written as 3 slots and reloads as [e1,e2].
					if (p != null) ok = true;
					data.writeBoolean(ok);
					 
					if (ok) p.toData(data);					
				}
			}
		}
		catch (java.io.FileNotFoundException e)
		{
			Log.e(TAG, "Error cache manifest file not found for writing.  " + e.toString());
		}
		catch (SecurityException e)
		{
			Log.e(TAG, "Error writing cache manifest file.  " + e.toString());	
		}
		catch (java.io.IOException e)
		{
			Log.e(TAG, "Error writing cache manifest file.  " + e.toString());	
		}	
		catch (Exception e)
		{
			Log.e(TAG, "Error writing cache manifest file.  " + e.toString());	
		}	
		
		try
		{
			if (writer != null)
			{
				// Closing in a separate step runs even when writing failed partway, which can
				// leave a truncated file.
				writer.flush();
				writer.close();
			}
		}
		catch (java.io.IOException e)
		{
			Log.e(TAG, "Error closing cache manifest file.  " + e.toString());			
		}
		
		
		return true;		
	}
	
	
	private boolean downloadFileExists(DownloadExperience de)
	{
		int pathStart = de.getVideoFile().indexOf(':') + 3;
		int lastSlash = de.getVideoFile().lastIndexOf('/');
		String videoPath = de.getVideoFile().substring(pathStart);
		String dirPath = de.getVideoFile().substring(pathStart, lastSlash);
		File videoFile = new File(videoPath);
		File videoDir = new File(dirPath);
		boolean ret = false;
		if (videoFile.exists()) ret = true;
		else
		{
			// File.delete removes a folder only if it is empty.
			if(videoDir.exists()) videoDir.delete();
		}
		return ret;
	}
	
	
	/**
	 * Returns false and changes nothing if rootDir is null or the cache file is missing or empty,
	 * so the download manifest is read only when a cache file exists. Returns true only if the
	 * whole cache file was read without an IOException.
	 */
	public boolean readCacheData(final String rootDir)
	{
		boolean ret = false;

		if (rootDir == null) return ret;
		File file = new File(rootDir + "/" + CACHE_FILE);
		
		if (!file.exists()) return ret;
		if (file.length() <= 0) return ret;		

		// Set first and cleared below if no download survived the existence check.
		hasDownloads = true;

		synchronized (mChannelExperiencesCache)
		{
			// first create an emtpy download channel
			ChannelExperience c = new ChannelExperience();
			c.setPlacementOrder(0);
			c.setId(OFFLINE_CHANNEL_ID);
			c.setName(OFFLINE_CHANNEL_NAME);
			c.setSlugName(OFFLINE_CHANNEL_NAME);
			c.setType("channel");
			c.setStatus("available");
			c.setDescription("View experiences while you're offline.");
			ArrayList<String> clilsts = new ArrayList<String>();
			clilsts.add("_main");
			c.setChannels(clilsts);

			ArrayList<ExperienceAsset> assets = new ArrayList<ExperienceAsset>();
			ExperienceAsset nvasset = new ExperienceAsset();
			nvasset.setId("default_nvm");
			nvasset.setType("default_model");
			nvasset.setUrl(AssetManager.DEFAULT_NVM_URL);
			assets.add(nvasset);
			ThumbnailAsset thumbassest = new ThumbnailAsset();
			thumbassest.setId("000");
			thumbassest.setType("thumbnail");
			thumbassest.setUrl("imageblur://" + OFFLINE_CHANNEL_THUMBNAIL);
			assets.add(thumbassest);

			c.setAssets(assets);
			ArrayList<String> experiences = new ArrayList<String>();

			CachedExperienceArray ce = new CachedExperienceArray(OFFLINE_CHANNEL_ID, EXPERIENCE_CACHING_PAGE_SIZE);
			
			// now read the manifest of downloads
			File manifest = new File(rootDir + "/" + "dlmanifest.vrdat");

			if (manifest.exists() && manifest.length () > 0) {

				Log.i("**--**", "We have a manifest file, so we have downloads");

				FileInputStream reader = null;
				try {

					reader = new FileInputStream(manifest);
					DataInputStream data = new DataInputStream(reader);

					int size = data.readInt();
					for (int i = 0; i < size; i++) {
						// Each record is read even if its file is gone, so the stream stays
						// aligned for the records after it.
						DownloadExperience dexp = new DownloadExperience(data);

						if (downloadFileExists(dexp)) {
							Experience exp = dexp.getExperience();
							// Moves the downloaded experience into the downloads channel so it is
							// listed there.
							exp.getChannels().clear();
							exp.getChannels().add(OFFLINE_CHANNEL_ID);
							ce.add(exp);
							experiences.add(dexp.getExperience().getId());
						}

					}

				} catch (java.io.FileNotFoundException e) {
					Log.e(TAG, "Error manifest file not found.  " + e.toString());
				} catch (SecurityException e) {
					Log.e(TAG, "Error reading dl manifest.  " + e.toString());
				} catch (java.io.IOException e) {
					Log.e(TAG, "Error reading dl manifest.  " + e.toString());
				}

				try {
					if (reader != null) {
						reader.close();
					}
				} catch (java.io.IOException e) {
					Log.e(TAG, "Error closing manifest file." + e.toString());
				}
			}

			// add it to the channel
			if (experiences.size() > 0) {

				// The placeholder channel list is replaced by the ids of the downloads found.
				c.setChannels(experiences);
				// With downloads present, the channel cache and experience map are rebuilt with
				// the downloads channel first. Without them, the cached channels are appended to
				// the existing caches.
				mChannelsCache = new CachedChannelArray(CHANNEL_CACHING_PAGE_SIZE);
				mChannelsCache.add(c);

				if (mChannelExperiencesCache == null) {
					mChannelExperiencesCache = new TreeMap<String, CachedExperienceArray>();
				}

				mChannelExperiencesCache.clear();
				// add it to experiencescache
				mChannelExperiencesCache.put(OFFLINE_CHANNEL_ID, ce);

			} else {
				hasDownloads = false;
			}

			FileInputStream reader = null;

			try {
				reader = new FileInputStream(file);
				DataInputStream data = new DataInputStream(reader);

				// Reads the layout written by cacheData, adding only slots flagged as present.
				int size = data.readInt();
				for (int i = 0; i < size; i++) {
					ChannelExperience ch = new ChannelExperience(data);
					mChannelsCache.add(ch);

					int ccc = data.readInt();
					CachedExperienceArray b = new CachedExperienceArray(ch.getId(), EXPERIENCE_CACHING_PAGE_SIZE);
					for (int j = 0; j < ccc; j++) {
						boolean ok = data.readBoolean();
						if (ok) {
							Experience p = new Experience(data);
							b.add(p);
						}
					}

					mChannelExperiencesCache.put(ch.getId(), b);

				}
				ret = true;
			}
			catch (java.io.FileNotFoundException e)
			{
				Log.e(TAG, "Error cache manifest file not found.  " + e.toString());
			}
			catch (SecurityException e)
			{
				Log.e(TAG, "Error reading cache manifest.  " + e.toString());
			}
			catch (java.io.IOException e)
			{
				Log.e(TAG, "Error reading cache manifest.  " + e.toString());
			}

			try
			{
				if (reader != null)
				{
					reader.close();
				}
			}
			catch (java.io.IOException e) {

				Log.e(TAG, "Error closing cache manifest file.  " + e.toString());
			}

		}
			
		return ret;	

	}
	
	/**
	 * True when the last restore found downloads or the last sideload scan found sideloads.
	 */
	public boolean hasOfflineContnet()
	{
		return hasDownloads || hasSideloads; 
	}


	/**
	 * Scans the nvrsideload subfolder of each non-null folder and groups its files by base name.
	 * It builds one experience per name that has both a video and a model. sl_folders must not be
	 * null, and hasSideloads is reset at the start of each call.
	 */
	public boolean readSideloadData(File[] sl_folders)
	{
		
			hasSideloads = false;					
			
			ChannelExperience c = new ChannelExperience();
			c.setPlacementOrder(0);
			c.adminTags.add("");
			c.setId(SIDELOAD_CHANNEL_ID);
			c.setName(SIDELOAD_NAME);
			c.setSlugName(SIDELOAD_NAME.toLowerCase());
			c.setType("channel");
			c.setStatus("available");
			c.setDescription("View content installed by user");
			
			ArrayList<String> clilsts = new ArrayList<String>();
			clilsts.add("_main");
			c.setChannels(clilsts);

			ArrayList<ExperienceAsset> assets = new ArrayList<ExperienceAsset>();
			ExperienceAsset nvasset = new ExperienceAsset();
			nvasset.setId("00A");
			nvasset.setName("");
			nvasset.setType("default_model");
			nvasset.setUrl(AssetManager.DEFAULT_NVM_URL);
			assets.add(nvasset);
			ThumbnailAsset thumbassest = new ThumbnailAsset();
			thumbassest.setId("000");
			thumbassest.setType("thumbnail");
			thumbassest.setUrl("imageblur://" + SIDELOAD_CHANNEL_THUMBNAIL);
			assets.add(thumbassest);

			c.setAssets(assets);
			ArrayList<String> experiences = new ArrayList<String>();

			CachedExperienceArray ce = new CachedExperienceArray(SIDELOAD_CHANNEL_ID, EXPERIENCE_CACHING_PAGE_SIZE);
			ce.setAsSideload(true);
			int slcIndex = 0;
			StringBuffer keyBuffer = new StringBuffer();
				
			for(File aFolder:sl_folders)
			{
				File sl = null;
				if(aFolder != null)
				{
					sl = new File(aFolder.getPath()+ "/" + SIDELOAD_DIR);
				}	
				
				if(sl!=null && sl.exists() )
				
				{
					
					Log.i("**--**", "FOUND Sideload folder");
					sl_fileNames.clear();
					File [] files = sl.listFiles();
					// listFiles returns null if the folder cannot be listed, so that folder is
					// skipped.
					if(files == null) continue;
					
					for(File f:files)
					{
						String name = f.getName();
						if(name.lastIndexOf(".") < 0) continue;
						// getName holds no slash, so the base name starts at 0: "Demo_5.mp4" gives
						// "Demo_5". Files with no dot are skipped.
						String expnamefragment = name.substring(name.lastIndexOf("/") + 1, name.lastIndexOf("."));
						if(!sl_fileNames.contains(expnamefragment))
						{
							sl_fileNames.add(expnamefragment);
						}
						if(f.getName().endsWith(".png")) sl_pngMap.put(expnamefragment, f);
						else if(f.getName().endsWith(".nvm")) sl_nvmMap.put(expnamefragment, f);
						else if(f.getName().endsWith(".mp4") || f.getName().endsWith(".nvr")) sl_mp4Map.put(expnamefragment, f);
					}
						// This runs once per folder over the names gathered from that folder.
						for(String expname: sl_fileNames)
						{
							Log.i("**--**", "ExpName:" +expname);
							
							Experience exp = createSLExperience(expname);
							if(exp != null)
							{
								++slcIndex;
								
								// id: the channel id, right-padded with "<index>SL"
								keyBuffer.setLength(0);
								
								// Example: index 1 gives "1SL", and the first 21 characters of
								// SIDELOAD_CHANNEL_ID are put before it, for 24 characters in all.
								keyBuffer.append(String.valueOf(slcIndex));
								keyBuffer.append("SL");
								keyBuffer.insert(0, SIDELOAD_CHANNEL_ID.substring(0,SIDELOAD_CHANNEL_ID.length() - keyBuffer.length()));
								exp.id = keyBuffer.toString();
								// Indexes keep counting across folders, so ids and placement
								// orders stay unique within one call.
								exp.placementOrder = 40000+slcIndex;
								exp.getChannels().clear();
								exp.getChannels().add(SIDELOAD_CHANNEL_ID);
								ce.add(exp);
								experiences.add(exp.getId());
							}
						}
				}
				else
				{
					Log.i("**--**", "no folder exists.");
				}
			}
			
			// add it to the channel
			if (experiences.size() > 0)
			{
				if(mChannelsCache == null)
				{
					mChannelsCache = new CachedChannelArray(CHANNEL_CACHING_PAGE_SIZE);
				}
				
				// In offline mode, the sideload channel goes right after the downloads channel.
				// A downloads channel at index 0 stays first, and the other entries follow the
				// sideload channel.
				if(offlineMode)
				{
				// Example: [Downloads, A, old sideload] becomes [Downloads, new sideload, A]. A
				// downloads channel not at index 0 is kept in its place among the rest.
				CachedChannelArray offlineChannels = null;
				int ccc = mChannelsCache.size();
				offlineChannels = new CachedChannelArray(CHANNEL_CACHING_PAGE_SIZE);
				
				if(ccc > 0)
				{					
					// keep the downloads channel first
					ChannelExperience aChannel = mChannelsCache.get(0);
				
					if(aChannel != null && aChannel.getId().compareTo(OFFLINE_CHANNEL_ID) == 0)
					{
						offlineChannels.add(aChannel);
					}
					
				}
				offlineChannels.add(c);
				
				for(int i=0;i<ccc;i++)
				{
					ChannelExperience ch = mChannelsCache.get(i);
					// Drops any earlier sideload channel and the downloads channel already moved
					// to the front. Null placeholders are kept.
					if(ch != null && (ch.getId().compareTo(SIDELOAD_CHANNEL_ID) == 0 || (i == 0 && ch.getId().compareTo(OFFLINE_CHANNEL_ID) == 0))) continue;
					offlineChannels.add(ch);
				}
				
				offlineChannels.setOfflineMode(true);
				
				mChannelsCache = offlineChannels;
				}
				
				// Called in both modes, so the sideload channel is registered even when the list
				// is not reordered.
				mChannelsCache.setSideloadChannel(c);
				
				
				if (mChannelExperiencesCache == null)
				{
					mChannelExperiencesCache = new TreeMap<String, CachedExperienceArray>();
				}
				
				// add it to experiencescache
				mChannelExperiencesCache.put(SIDELOAD_CHANNEL_ID, ce);

			}

			// Zero sideloads leaves the caches as they were and returns false.
			if (ce.count() > 0) hasSideloads = true;
			return hasSideloads;	
	}
	

	/**
	 * Returns null unless both a video (.mp4 or .nvr) and a model (.nvm) were recorded for the
	 * name. A missing .png falls back to a default blurred thumbnail.
	 */
	private Experience createSLExperience(String expnamefragment)
	{	
		Experience exp = null;
		

		File pngFile = sl_pngMap.get(expnamefragment);
		
		File nvmFile = sl_nvmMap.get(expnamefragment);
		File mp4Video = sl_mp4Map.get(expnamefragment);
		
		
		// a sideload needs both a video and a model
		if(mp4Video == null || nvmFile == null ) return exp;
		
		
		exp = new Experience();
		exp.name = expnamefragment;
		exp.type = "vod";
		exp.status = "available";
		exp.slug = expnamefragment.toLowerCase();
		exp.description = " ";
		exp.isSideload = true;
		exp.adminTags = new ArrayList<String>();
		exp.adminTags.add(" ");
		exp.contentTags = new ArrayList<String>();
		exp.contentTags.add("sideload");
		
			VideoAsset vasset = new VideoAsset();
			vasset.mId = "000";
			// The model URL gets a "local:/" prefix and the thumbnail a "file:/" prefix, while the
			// video URL is the plain absolute path.
			vasset.mModelUrl = "local:/" +  sl_nvmMap.get(expnamefragment).getAbsolutePath();
			vasset.mUrl = sl_mp4Map.get(expnamefragment).getAbsolutePath();
			vasset.mDuration = 0L;
			exp.videos.add(vasset);
		
			ThumbnailAsset thumbassest = new ThumbnailAsset();
			thumbassest.setId("001");
			thumbassest.setName("standard");
			thumbassest.setType("thumbnail");
			if(pngFile != null)
			{
				thumbassest.setUrl("file:/" +  sl_pngMap.get(expnamefragment).getAbsolutePath());
			}
			else
			{
				thumbassest.setUrl("imageblur://default_media_landscape");
			}
			thumbassest.setAspectRatio(1.7777777910232544);
			exp.defaultAssets.add(thumbassest);
			
			ExperienceAsset nvasset = new ExperienceAsset();
			nvasset.setId("0A1");
			nvasset.setName("");
			nvasset.setType("model");
			nvasset.setUrl("local:/" +  sl_nvmMap.get(expnamefragment).getAbsolutePath());
			exp.defaultAssets.add(nvasset);
		return exp;
	}
	
	/**
	 * Called when an observer is added and on every triggerOnSetChange, with the manager passed
	 * in.
	 */
	public static interface MediaSetChangeObserver
	{
		public void onDataSetChanged(ExperienceManager parent);
	}	
}
