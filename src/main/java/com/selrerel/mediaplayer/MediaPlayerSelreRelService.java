/*
 * Bound service that owns one JavaMoviePlayer and exposes it to a single client through the
 * IMediaPlayerSelreRelService binder interface. The client registers with setClient, which also
 * fetches the client's Surface. Most player calls check for a null player first and return 0 or do
 * nothing. The player's completion and video size events reach the client through listeners added
 * in onCreate. prepareAsync reports onPrepared to the client right after asking the player to
 * prepare.
 */
package com.selrerel.mediaplayer;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Surface;

public class MediaPlayerSelreRelService extends Service implements MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnSeekCompleteListener,
																MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
																MediaPlayer.OnBufferingUpdateListener
{
	/**
	 * Created in onCreate and cleared in onDestroy; binder calls outside that span find null.
	 */
	MoviePlayer 			mMediaPlayer = null;
	/**
	 * The single client; a later setClient replaces it.
	 */
	IMediaPlayerServiceClient mClient;
	/**
	 * Read from the client at registration and applied to the player when one exists.
	 */
	Surface					mSurface;

    // this connects the service to its client
	private final IMediaPlayerSelreRelService.Stub mBinder =
			                              new IMediaPlayerSelreRelService.Stub() {
                                            public boolean test() {
                                              return true;
                                            }
                                            @Override
                                            public void setClient( IMediaPlayerServiceClient client ) {
                                              try {
                                                mClient = client;
                                                // The surface is obtained by calling back into the
                                                // client, so a client with a new surface must call
                                                // setClient again.
                                                mSurface = client.getSurface();
                                                // Without a player the surface is only stored in
                                                // mSurface.
                                                if (mMediaPlayer != null)
                                                  mMediaPlayer.setSurface(mSurface);
                                              } catch (Exception e) {
                                                e.printStackTrace();
                                              }
                                            }

                                            @Override
                                            public long getDuration() {
                                              // Reports 0 while no player exists; getPosition does
                                              // the same.
                                              return ((mMediaPlayer == null) ? 0: mMediaPlayer.getDuration());
                                            }

                                            @Override
                                            public long getPosition() {
                                              return ((mMediaPlayer == null) ? 0: mMediaPlayer.getCurrentPosition());
                                            }

                                            @Override
                                            public void setLooping(boolean b) {
                                              if (mMediaPlayer != null) {
                                                mMediaPlayer.setLooping( b );
                                              }
                                            }

                                            public void reset() {
                                              if (mMediaPlayer != null) {
                                                mMediaPlayer.reset();
                                              }
                                            }

                                            @Override
                                            public void stop() {
                                              if (mMediaPlayer != null) {
                                                mMediaPlayer.stop();
                                              }
                                            }

                                            @Override
                                            public void pause() {
                                              if (mMediaPlayer != null) {
                                                mMediaPlayer.pause();
                                              }
                                            }

                                            @Override
                                            public void start() {
                                              if (mMediaPlayer != null) {
                                                mMediaPlayer.start();
                                              }
                                            }

                                            @Override
                                            public void seekTo(int msec) {
                                              if (mMediaPlayer != null) {
                                                mMediaPlayer.seekTo(msec);
                                              }  
                                            }
                                            
				                            @Override
				                            public void setPlayWhenReady(boolean playWhenReady) {
				                              if (mMediaPlayer != null) {
				                                mMediaPlayer.setPlayWhenReady(playWhenReady);
				                              } 
				                            }

                                            @Override
                                            public void prepareAsync() {
                                              if (mMediaPlayer != null) {
                                                // The player's preparation is asynchronous, so the
                                                // client is told it is prepared before the player's
                                                // own prepared callback arrives.
                                                mMediaPlayer.prepare();
                                                try {
                                                  mClient.onPrepared();
                                                } catch (RemoteException e) {
                                                  e.printStackTrace();
                                                }
                                              } 
                                            }

                                            @Override
                                            public void setDataSource(String path) {
                                              if (mMediaPlayer != null) {
                                                // MediaPlayer takes a new source only in its idle
                                                // state, so the player is reset first.
                                                mMediaPlayer.reset();
                                              } 
                                              try {
                                                if (path.startsWith("SelreRel/")) {
                                                  ; // paths starting with "SelreRel/" are ignored
                                                }
                                                else {
                                                  // Any other string is parsed as a Uri. A null path
                                                  // fails at startsWith and is caught and printed;
                                                  // setMovieUri swallows its own source errors.
                                                  Uri uri = Uri.parse( path );
                                                  mMediaPlayer.setMovieUri( uri );
                                                }
                                              } catch (SecurityException e) {
                                                e.printStackTrace();
                                              } catch (Exception e) {
                                                e.printStackTrace();
                                              }
                                            }
		                              };

	@Override
	public void onCreate() {
	  super.onCreate();
	  
	  // The player gets the application context rather than the service.
	  mMediaPlayer = new JavaMoviePlayer(getApplicationContext());
	  // Player events are routed into the service's own MediaPlayer callbacks with a null player
	  // argument, which those callbacks do not use.
	  mMediaPlayer.addOnVideoSizeChangedListener((width, height) -> onVideoSizeChanged(null, width, height));
	  mMediaPlayer.addOnPlayCompletedListened(() -> onCompletion(null));
	}

	@Override
	public void onDestroy() {
	  if (mMediaPlayer != null) {
	    // Released and cleared so that binder calls after destruction see null.
	    mMediaPlayer.release();
	    mMediaPlayer = null;
	  }
	  super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Empty, so buffering progress is not forwarded to the client.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			// Reached through the completion listener added in onCreate.
			mClient.onCompletion();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Errors are not forwarded to the client, and returning false leaves them unhandled.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			mClient.onPrepared();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		try {
			mClient.onSeekComplete();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		try {
			// A size change can arrive before any client has registered.
			if (mClient != null) {
				mClient.onVideoSizeChanged(width, height);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
