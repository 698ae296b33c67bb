/*
 * Client-side MoviePlayer that runs playback in MediaPlayerSelreRelService through a binder,
 * requesting the bind with BIND_AUTO_CREATE in the constructor. Until the connection arrives, the
 * uri, surface and play-when-ready flag are stored. onServiceConnected then registers the client
 * stub, which hands over the surface, and replays the uri. The service calls back through
 * mediaServiceStub, which records preparation, starts playback if requested, and relays completion
 * and video size changes to the base class listeners.
 */
package com.selrerel.mediaplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

/**
 * MoviePlayer that forwards to MediaPlayerSelreRelService over binder. Binding is asynchronous, so
 * mediaPlayer stays null until onServiceConnected.
 */
public class MediaPlayerService extends MoviePlayer {
  Surface mSurface;
  Uri mUri;
  /**
   * Checked in onPrepared, so a start requested before preparation ends happens when the service
   * reports it.
   */
  boolean mStartWhenReady = false;
  /**
   * Set by the service's onPrepared callback and cleared by setMovieUri, since a new source must
   * be prepared again.
   */
  boolean mPrepared = false;
  boolean mBound = false;
  /**
   * bindService returns false when the bind fails; release then skips unbinding.
   */
  private boolean mBindRequested = false;
  
  public MediaPlayerService(Context context) {
    super(context);

    Intent selreRelServiceIntent = new Intent(getContext(), MediaPlayerSelreRelService.class);
    mBindRequested = getContext().bindService(selreRelServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
  }

  IMediaPlayerSelreRelService mediaPlayer = null;

  // client callbacks that are passed to the service
  private IMediaPlayerServiceClient.Stub mediaServiceStub = new IMediaPlayerServiceClient.Stub() {
    @Override
    public void onSeekComplete() throws RemoteException {
    }

    @Override
    public void onPrepared() {
      try {
        mPrepared = true;
        if (mStartWhenReady) {
          mediaPlayer.start();
        }
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
      triggerVideoSizeChanged(width, height);
    }

      @Override
      public void onCompletion() {
        for (OnPlayCompletedListener listener : completeListeners) {
          listener.onCompleted();
        }
      }

    @Override
    public Surface getSurface() throws RemoteException {
      return mSurface;
    }
  };

  private ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      Log.d("DEV" , "DEV - service bound");
      // asInterface gives the local object when the service runs in the same process, and a proxy
      // otherwise.
      mediaPlayer = IMediaPlayerSelreRelService.Stub.asInterface(service);
      try {
        mediaPlayer.setClient(mediaServiceStub);
        
        try {
          // Applies the uri stored by setMovieUri before the binding completed, if any.
          if (mUri != null) {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(mUri.toString());
          }
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      } catch (RemoteException e1) {
        e1.printStackTrace();
      }
      
      // Until this is set, setMovieUri only stores the uri for the replay above.
      mBound = true;
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      Log.d("DEV" , "DEV - onServiceDisconnected");

      mediaPlayer = null;
      // Calls are dropped until the system reconnects the binding and onServiceConnected runs
      // again.
      mBound = false;
    }
  };

  @Override
  public void setSurface(Surface surface) {
    mSurface = surface;
    try {
      // Re-sending the client makes the service read the new surface via getSurface; before
      // binding, onServiceConnected sends it.
      if (mediaPlayer != null) {
        mediaPlayer.setClient(mediaServiceStub);
      }
    } catch (RemoteException e1) {
      e1.printStackTrace();
    }
  }

	@Override
	public void setMovieUri(Uri uri) {
	  mUri = uri;
	  mPrepared = false;
	  if (!mBound) {
	    return;
	  }
    try {
      mediaPlayer.reset();
      mediaPlayer.setDataSource(mUri.toString());
    } catch (RemoteException e) {
      e.printStackTrace();
    }
	}

	@Override
	public boolean prepare() {
	  if (mediaPlayer == null) {
	    // Nothing stores this request, so a caller that gets false must prepare again after
	    // binding.
	    return false;
	  }
	  try {
      mediaPlayer.prepareAsync();
    } catch (RemoteException e) {
      e.printStackTrace();
      return false;
    }
	  return true;
	}

	@Override
	public void setPlayWhenReady(boolean playWhenReady) {
    try {
      mStartWhenReady = playWhenReady;
      if (mediaPlayer == null) {
        return;
      }
      mediaPlayer.setPlayWhenReady(playWhenReady);
      // If the service already reported preparation, playback starts now; otherwise onPrepared
      // starts it.
      if (mPrepared && mStartWhenReady) {
        mediaPlayer.start();
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }
	}

	@Override
	public boolean isPrepared() {
	  return mPrepared;
	}

	/** The service reports no seek completion, so the listener is not called. */
	@Override
	public void seekTo(int positionMs, OnSeekCompleteListener seekListener) {
	  try {
	    if (mediaPlayer != null) {
	      mediaPlayer.seekTo(positionMs);
	    }
	  } catch (RemoteException e) {
	    e.printStackTrace();
	  }
	}

	@Override
	public void release() {
	  if (mBindRequested) {
	    mBindRequested = false;
	    // unbindService throws for a connection that is not bound, so it runs only once and only
	    // after a successful bind.
	    getContext().unbindService(mConnection);
	  }
	  mediaPlayer = null;
	  mBound = false;
	}
}
