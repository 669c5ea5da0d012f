/*
 * Plays short sounds through one shared SoundPool, mapping caller ids to pool sample ids. init
 * must run before any other call, since it creates the pool and both tables. loadSound loads a
 * resource at once, while addAssetDescriptor only records an asset that ensureLoaded loads on the
 * first play request. Because SoundPool.load is asynchronous, that first request starts the load
 * and plays nothing; later requests play it.
 */
package kr.co.sysavan;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Hashtable;

public class SoundPlayer {
 
  private SoundPool soundPool = null;

  private Context context = null;

  /**
   * Maps caller id to the sample id returned by SoundPool.load; an id found here is never loaded
   * again from its descriptor.
   */
  private Hashtable<Integer, Integer> loadedIds = null;
  private Hashtable<Integer, AssetFileDescriptor> assetDescriptors = null;
  
  // ----------------------------------------
  // Private Methods
  // ----------------------------------------
  private int ensureLoaded(int jid) {
    try {
      if (loadedIds.containsKey(jid)) {
        return AF_STATUS_LOADED;
      } else if (assetDescriptors.containsKey(jid)) {
        AssetFileDescriptor afd = assetDescriptors.get(jid);

        // Be careful, in Java, SoundPool.load is asynchronous, so the id
        // doesn't guarantee the sound is completely loaded by the time it is
        // returned
        int id = soundPool.load(afd, 1);
        loadedIds.put(jid, id);
        return AF_STATUS_LOADING;
      } else {
        return AF_STATUS_NONE;
      }
    } catch (Exception e) {
      // Failures are ignored and reported as loaded
    }
    
    return AF_STATUS_LOADED;
  }
 
  
  // ----------------------------------------
  // Public Methods
  // ----------------------------------------
  public static SoundPlayer getInstance() {
    
    // The instance is created lazily on first call; init still has to be called on it.
    if (null == instance) {
      instance = new SoundPlayer();
    }
    
    return instance;
  }
  
  public void pause(int jid) {
    try {
      soundPool.pause(loadedIds.get(jid));
    } catch (Exception ex) {
      // Unknown ids are ignored
    }
    
  }

  public void loadSound(int jid, int resId) {
    int id = soundPool.load(context, resId, 1);
    loadedIds.put(jid, id);
  }  

  public void addAssetDescriptor(int jid, AssetFileDescriptor afd) {
    // An id that is already loaded keeps its sample, and the new descriptor is not stored.
    if (null == loadedIds.get(jid)) {
      assetDescriptors.put(jid, afd);
    }
  }

  public void init(Context context) {
    this.context          = context;
    // At most 4 streams play at once.
    soundPool             = new SoundPool(4,
                                  AudioManager.STREAM_MUSIC, 0);
    loadedIds             = new Hashtable<Integer, Integer>();
    assetDescriptors      = new Hashtable<Integer, AssetFileDescriptor>();
  }

  public void release() {
    if (null != soundPool) {
      soundPool.release();
    }
  }

  public void resume(int jid) {
    try {
      soundPool.resume(loadedIds.get(jid));
    } catch (Exception ex) {
      // Unknown ids are ignored
    }

  }

  public void playSound(int jid, int loops) {

    try {
      int loadingStatus = ensureLoaded(jid);
      // 1 is AF_STATUS_LOADED; status 2 (load just started) and 0 (unknown id) skip playback.
      if (1 == loadingStatus) {
        soundPool.play(loadedIds.get(jid), 1, 1, 1, loops, 1);
      }
    } catch (Exception e) {
      // Unknown ids are ignored
    }
    
  }


  public void play(int jid) {
    playSound(jid, 0);
  }
  
  public void playLoop(int jid) {
    // A loop count of -1 repeats the sound until it is stopped, while 0 in play gives a single
    // pass.
    playSound(jid, -1);
  }
  
  // ----------------------------------------
  // Member Variables
  // ----------------------------------------
  private final int AF_STATUS_NONE    = 0;
  private final int AF_STATUS_LOADED  = 1;
  private final int AF_STATUS_LOADING = 2;

  private static SoundPlayer instance = null;

}
