package com.selrerel.androidclient;

import android.content.Context;
import android.util.Log;

import com.selrerel.serverapi.Experience;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/*
 * Keeps track of which experiences have been requested and downloaded, and
 * provides file handling for deleting downloaded experiences.
 */
public class DLManifestManager {
	
	public static final String TAG = "DLManifestManager";
	public static final String MANIFEST_FILE = "dlmanifest.vrdat";
	public static final byte[] HEADER24 = { -52, -64, -11, -25, -15, 10, 1, -19, 
											-19, -46, 27, 70, -22, -18, 4, -7, 
											 -13, -5, 25, 16, -7, -22, -36, -13};
	
	private File cacheDir;
	
	private File manifestFile;
	
	/**
	 * Static, so every instance shares one list; each construction with a cache directory replaces
	 * it and rereads the manifest.
	 */
	private static Vector<DownloadExperience> experienceList;
	
	/*
	 * Create DLManager
	 * 
	 * manifest file won't exist the first time cache is used, so it doesn't
	 * tell us much here.
	 */
	public DLManifestManager(Context c) {
		cacheDir = null;
		manifestFile = null;
		
		// touch cache directory etc
		cacheDir = c.getExternalCacheDir();
		
		// getExternalCacheDir returns null when external storage is unavailable. manifestFile then
		// stays null, every manifest read or write is skipped, and the shared list is left as it
		// was.
		if ( cacheDir != null ) {
			
			String path = cacheDir.getAbsolutePath() + "/" + MANIFEST_FILE;
			
			manifestFile = new File(path);
			// Must be created before readManifest, which locks on it.
			experienceList = new Vector<DownloadExperience>();
			readManifest();
		}
		
		return;
	}
	
	/*
	 * Experience object variant
	 * Add experience onto manifest file
	 */
	public boolean addExperience(Experience exp, String localFile) {
		
		DownloadExperience v = new DownloadExperience(exp, localFile);
		
		return addExperience(v);
	}
	
	/*
	 * Experience object variant
	 * Add experience onto manifest file
	 */
	public boolean addExperience(Experience exp, String localFile, long requestID) {
		
		DownloadExperience v = new DownloadExperience(exp, localFile);
		v.setDownloadRequestID(requestID);
		
		return addExperience(v);
	}
	
	/*
	 * Download variant
	 * Add experience onto manifest file
	 */
	public boolean addExperience(DownloadExperience value) {
		
		// need to look for duplicate
		
		if ( experienceList == null ) {
			experienceList = new Vector<DownloadExperience>();
		}
		
		// Entries with the same experience ID are rejected. A null or empty ID never counts as
		// present, so such entries are always added.
		if ( hasExperience(value) == false ) {
			synchronized(experienceList){
				experienceList.add(value);
			}
			updateManifest();
			return true;
		}
		
		return false;
	}
	
	public ArrayList<DownloadExperience> getArrayList() {
		
		synchronized(experienceList) {
			// Returns a copy so callers can iterate without holding the lock.
			return new ArrayList<DownloadExperience>(experienceList);
		}
	}
	
	public ArrayList<DownloadExperience> getReverseArrayList() {
		
		ArrayList<DownloadExperience> temp = new ArrayList<DownloadExperience>();
		
		synchronized(experienceList) {

			int tempsize = experienceList.size();
			
			int i;
			for ( i=0; i<tempsize; i++) {
				// Entries are appended in order of addition, so this puts the most recently added
				// first.
				temp.add( experienceList.elementAt( (tempsize-1) - i ) );
			}
		}
		
		return temp;
	}
	
	/*
	 * update Request ID in experience
	 * 
	 */
	public void updateRequestID(Experience exp, long reqID) {
		
		int size = experienceList.size();
		DownloadExperience tempExp = null;
		boolean found = false;
		int pos = 0;

		synchronized(experienceList) {
			// Stops at the first entry with the matching ID.
			while ( found == false && pos < size) {
				
				tempExp = experienceList.get(pos);
				if ( tempExp.getExperienceID().compareTo(exp.getId()) == 0) {
					found = true;
				}
				pos++;
			}
		}
		
		if ( found == true ) {
			tempExp.setDownloadRequestID(reqID);
			updateManifest();
		}
		
		return;
	}
	
	/*
	 * Retrieve the download state for experience
	 */
	public int getExperienceDownloadState(String id) {
		
		// An unknown, null or empty ID gives 0, the same value as an entry with no data yet.
		if ( id == null || id.length() == 0 ) {
			return 0;
		}
		
		boolean found = false;
		int pos = 0;
		int state = 0;
		DownloadExperience dle;
		
		synchronized(experienceList) {
			while ( found == false && pos < experienceList.size() ) {
				
				dle = experienceList.elementAt(pos);
				if ( dle.getExperienceID().compareTo(id) == 0 ) {
					found = true;
					state = dle.getDownloadState();
				}
				pos++;
			}
		}
		
		return state;
	}
	
	/*
	 * see if experience is already in manifest
	 */
	public boolean hasExperience( DownloadExperience v ) {
		
		return hasExperience(v.getExperienceID());
	}
	
	public boolean hasExperience( String id ) {
		
		if ( id == null || id.length() == 0 ) {
			return false;
		}
		
		boolean found = false;
		int pos = 0;
		
		synchronized(experienceList) {
			while ( found == false && pos < experienceList.size() ) {
				if ( experienceList.elementAt(pos).getExperienceID().compareTo(id) == 0) {
					found = true;
				}
				pos++;
			}
		}
		
		return found;
	}
	
	/*
	 * called when download request is sent to system, status will update from
	 * there
	 * 
	 * set the total size and mark an experience that has no data yet as downloading.
	 */
	public void setExperienceStatusTotal( Experience exp, long total ) {
	
		// A total of -1 is ignored. Only entries still in state 0 are matched, so a repeated call
		// does not reset an entry that is already downloading.
		if ( exp == null || total == -1 ) {
			return;
		}
		
		int size = experienceList.size();
		boolean found = false;
		int pos = 0;
		DownloadExperience newExp = null;
		
		synchronized( experienceList ) {
			while ( found == false && pos < size ) {
				
				newExp = experienceList.elementAt(pos);
				if ( newExp.getExperienceID().compareTo(exp.getId()) == 0 &&
						newExp.getDownloadState() == DownloadExperience.DL_PENDING ) {
					found = true;
				}
				pos++;
			}
		}
		
		if (found == true) {
			
			newExp.setTotalBytes(total);
			// State 1 means downloading, as opposed to 0 (no data yet) and 2 (complete).
			newExp.setDownloadState( DownloadExperience.DL_ACTIVE );
			
			updateManifest();
		}
		
		return;
	}

	
	/*
	 * set experience status
	 */
	public void setExperienceComplete( DownloadExperience value ) {
		
		setExperienceComplete( value.getExperienceID() );
		
		return;
	}
	
	public void setExperienceComplete( String id ) {
		
		if ( id == null || id.length() == 0 ) {
			return;
		}
		
		boolean found = false;
		int pos = 0;
		DownloadExperience tempExp;
		
		synchronized(experienceList) {
			while ( found == false && pos < experienceList.size() ) {
				tempExp = experienceList.elementAt(pos);
				// Entries that are already complete are skipped, so a repeated completion does not
				// rewrite the manifest.
				if ( tempExp.getExperienceID().compareTo(id) == 0 &&
						tempExp.getDownloadState() != DownloadExperience.DL_COMPLETE ) {
					
					tempExp.setDownloadState(DownloadExperience.DL_COMPLETE);
					// The download request ID is cleared once the download is complete.
					tempExp.setDownloadRequestID(0L);
					
					found = true;
				}
				pos++;
			}
		}
		
		if ( found == true ) {
			updateManifest();
		}
		return;
	}
	
	/*
	 * remove experience from manifest file
	 */
	public void removeExperience(Experience exp) {
		
		// need to look for the experience in the list first
		int size = experienceList.size();
		boolean found = false;
		int pos = 0;
		DownloadExperience tempExp = null;
		synchronized(experienceList) {
			// Stops at the first entry with the matching ID, which is then removed and its files
			// deleted by the DownloadExperience overload.
			while ( found == false && pos < size ) {
				tempExp = experienceList.elementAt(pos);
				if ( tempExp.getExperienceID().compareTo(exp.getId()) == 0 ) {
					found = true;
				}
				pos++;
			}
		}
		
		if ( found == true ) {
			removeExperience( tempExp );
		}
		
		return;
	}
	
	public void removeExperience( DownloadExperience v ) {
		
		if ( experienceList == null ) {
			return;
		}

		boolean found = false;
		int pos = 0;
		DownloadExperience tempExp = null;

		synchronized(experienceList) {
			while ( found == false && pos < experienceList.size() ) {
				tempExp = experienceList.elementAt(pos);
				// Matches with equals, not by experience ID as the other lookups do.
				if ( tempExp.equals(v) ) {
					
					experienceList.remove(pos);
					found = true;
				}
				pos++;
			}
		}
		
		// delete the file
		if ( found == true && tempExp != null ) {
		
			// skip the "scheme://" prefix of the stored location
			int f = tempExp.getVideoFile().indexOf(':');
			f += 3;
			int l = tempExp.getVideoFile().lastIndexOf('/');
			String nextPath = tempExp.getVideoFile().substring(f);
			String dirPath = tempExp.getVideoFile().substring(f, l);
			
			File firstFile = new File(nextPath);
			File isDir = new File(dirPath);
			
			if ( firstFile.exists() ){
				firstFile.delete();
			}
			if ( isDir.exists() ) {
				// File.delete removes a directory only when it is empty.
				isDir.delete();
			}
			
		}
		
		// Rewritten even when no entry matched.
		updateManifest();
		
		return;
	}
	
	/*
	 * See if downloaded file exists
	 * 
	 * Check if the media file for the downloaded location exists.  If not,
	 * the directory for it is deleted.
	 */
	private boolean downloadFileExists(DownloadExperience v) {
		
		int f = v.getVideoFile().indexOf(':');
		f += 3;
		int l = v.getVideoFile().lastIndexOf('/');
		
		String nextPath = v.getVideoFile().substring(f);
		
		String dirPath = v.getVideoFile().substring(f, l);
		File file = new File(nextPath);
		File dir = new File(dirPath);
		boolean exists = false;
		
		if ( file.exists() ) {
			exists = true;
		}
		else {
			if ( dir.exists() ) {
				dir.delete();
			}
			exists = false;
		}
		
		return exists;
	}
	
	/*
	 * read in experience data from manifest file
	 */
	public void readManifest() {
		
		if ( manifestFile == null ) {
			return;
		}
		
		// A missing file also has length 0, so a first run keeps the current list.
		if ( manifestFile.length() <= 0 ) {
			return;
		}
		
		try {
			FileInputStream fin = new FileInputStream(manifestFile);
			try {
				
				DataInputStream dis = new DataInputStream(fin);
				// Format is an int count followed by that many records written by
				// DownloadExperience.toFile.
				int count = dis.readInt();
				DownloadExperience tempExp;
				int i;
				
				synchronized(experienceList) {
					// Replaces the in-memory list rather than merging with it.
					experienceList.clear();
					for (i=0; i<count; i++) {
						tempExp = new DownloadExperience(dis);
						experienceList.add(tempExp);
					}
				}
			}
			catch (FileNotFoundException e) {
				
				Log.e(TAG, "Error manifest file not found.  " + e.toString());
			}
			catch( SecurityException se ) {
				Log.e(TAG, "Error reading dl manifest.  " + se.toString());
			}
			catch( IOException ioe ) {
				Log.e(TAG, "Error reading dl manifest.  " + ioe.toString());
				
				// A truncated or malformed manifest drops every entry, including those read before
				// the error. The list is left empty.
				synchronized(experienceList) {
					if ( experienceList != null ) {
						experienceList.setSize(0);
					}
				}
			}
			finally {
				fin.close();
			}
		}
		catch ( FileNotFoundException e2 ) {
			
			Log.e(TAG, "Error manifest file not found.  " + e2.toString());
		}
		catch( SecurityException se2 ) {
			Log.e(TAG, "Error reading dl manifest.  " + se2.toString());
		}
		catch(IOException e3) {
			Log.e(TAG, "Error closing manifest file." + e3.toString());
		}
		
		return;
	}
	
	/*
	 * write out experience data to manifest file
	 */
	private void updateManifest() {

		if ( manifestFile == null ) {
			return;
		}
		
		int size = 0;
		synchronized(experienceList) {
			size = experienceList.size();
		}
		// An empty list deletes the file instead of writing a count of 0. readManifest treats the
		// absent file as an empty manifest.
		if ( size == 0 && manifestFile.exists() ) {
			// strategy is to delete the file, if experiences all go away
			manifestFile.delete();
			return;
		}
		
		// Holding the lock for the whole write keeps the written count equal to the number of
		// records that follow.
		synchronized(experienceList) {
			
			int count = experienceList.size();
			try {
				// Written to a temporary file that replaces the manifest only after a complete
				// write, so the manifest always holds a whole list.
				File tempManifest = new File(manifestFile.getAbsolutePath() + ".tmp");
				boolean written = false;
				FileOutputStream fout = new FileOutputStream(tempManifest, false );	// don't append
				DataOutputStream dos;
				
				try {
					dos = new DataOutputStream(fout);
					dos.writeInt(count);
					int i;
					
					for (i=0;i<count;i++) {
						experienceList.elementAt(i).toFile(dos);
					}
					dos.flush();
					written = true;
				}
				catch (FileNotFoundException e) {
					
					Log.e(TAG, "Error manifest file not found for writing.  " + e.toString());
				}
				catch( SecurityException se ) {
					
					Log.e(TAG, "Error writing dl manifest.  " + se.toString());
				}
				catch( IOException ioe ) {
					Log.e(TAG, "Error writing dl manifest.  " + ioe.toString());
				}
				finally {
					fout.close();
				}
				if ( written == true ) {
					tempManifest.renameTo(manifestFile);
				}
			} catch (FileNotFoundException e2) {
				
				Log.e(TAG, "Error manifest file not found for writing.  " + e2.toString());
			} catch (SecurityException se2) {
				
				Log.e(TAG, "Error writing dl manifest.  " + se2.toString());
			} catch (IOException e) {

				Log.e(TAG, "Error closing manifest file after writing.  " + e.toString());
			}
			
			return;
		}
	}
	
	/*
	 * validate manifest file
	 * 
	 * check each recorded entry in the manifest file against the size of its
	 * video file, and update download states that appear to be out of date.
	 */
	public void validateManifest() {
		
		// bail if nothing in there
		
		if ( experienceList == null || experienceList.size() == 0 ) {
			Log.e("**--**", "DLManifestManager.validateManifest() - list is null or size 0" );
			return;
		}
		
		int i;
		DownloadExperience tempExp;
		File tempFile = null;
		long sz = -1;
		boolean exists = false;
		boolean changed = false;
		
		synchronized (experienceList) {
			int expSize = experienceList.size();
			for ( i=0; i<expSize; i++ ) {
				
				tempExp = experienceList.elementAt(i);
				
				// A missing file keeps sz at -1, so it never matches a real total and never
				// changes the state.
				sz = -1;
				// skip the "scheme://" prefix of the stored location
				int f = tempExp.getVideoFile().indexOf(':') + 3;
				tempFile = new File(tempExp.getVideoFile().substring(f));
				exists = tempFile.exists();
				
				if ( exists == true ) {
					sz = tempFile.length();
				}

				switch( tempExp.getDownloadState() ) {
				case DownloadExperience.DL_PENDING:
					// incomplete, update state
					if ( sz >= 0 && sz < tempExp.getTotalBytes() ) {
						tempExp.setDownloadState( DownloadExperience.DL_ACTIVE );
						changed = true;
					}
					else
					if ( sz == tempExp.getTotalBytes() ) {
						tempExp.setDownloadState( DownloadExperience.DL_COMPLETE );
						changed = true;
					}
					// otherwise, nothing needs done
					break;
					
				case DownloadExperience.DL_ACTIVE:
					// complete ?
					if ( sz == tempExp.getTotalBytes() ) {
						tempExp.setDownloadState( DownloadExperience.DL_COMPLETE );
						changed = true;
					}
					// otherwise, nothing needs done
					break;
				case DownloadExperience.DL_COMPLETE:
					// A mismatch on a completed entry is only logged; the state stays complete.
					if ( sz != tempExp.getTotalBytes() ) {
						Log.e("**--**", "DLManifestManager.validateManifest() : file size doesn't match manifest. Oh the horror!");
					}
					break;
				default:
				}
			}
		}
		
		if ( changed == true ) {
			// write back to manifest file
			updateManifest();
		}
		
		return;
	}
	
	public boolean hasManifest() {
		
		return manifestFile != null && manifestFile.exists();
	}
	
	public File getCacheDir() { return cacheDir; }
	
	public String getCacheDirPath() { return cacheDir.getAbsolutePath(); }
	
	public void d_struct() { }
}
