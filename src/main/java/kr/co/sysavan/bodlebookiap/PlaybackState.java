/*
 * Lazily created singleton holding shared playback state: mode, item count, current index, enabled
 * and ready switches, and three boolean flags. Mode starts at -1, which getModeName reports as
 * "unknown". ready is not set in the constructor, so it starts false.
 */
package kr.co.sysavan.bodlebookiap;

public class PlaybackState {
	public static final int MODE_ALBUMS = 0;
	public static final int MODE_PLAYGROUND = 1;

	private PlaybackState () {
		
		this.count = 0;
		this.mode = -1;
		this.enabled = false;
		this.index = 0;
		
		// Flag positions are limited to 0 through 2; any other position throws
		// ArrayIndexOutOfBoundsException in setFlag, isFlag and clearFlag.
		this.flags = new boolean[3];
		this.flags[0] = false;
		this.flags[1] = false;
		this.flags[2] = false;
	}
	
	private static PlaybackState instance;
	public static  PlaybackState getInstance () {
		
		if (instance == null) {
			
			instance = new PlaybackState();
		}
		
		return instance;
	} 
	
	private boolean ready;
	private int mode;
	private int count;
	private boolean enabled;
	private int index;
	private boolean[] flags;
	
	public boolean isReady () {
		
		return this.ready;
	}
	
	public void setReady (boolean ready) {
		
		this.ready = ready;
	}
	
	public void setFlag (int position) {
		
		this.flags[position] = true;
	}
	
	public boolean isFlag (int position) {
		
		return this.flags[position];
	}
	
	public void clearFlag (int position) {
		
		this.flags[position] = false;
	} 
	
	public void setMode (int mode) {
		
		this.mode = mode;
	}
	
	public int getMode () {
		
		return this.mode;
	}

	public String getModeName() {

		switch (mode) {
			case PlaybackState.MODE_ALBUMS:
				return "albums";

			case PlaybackState.MODE_PLAYGROUND:
				return "playground";

			// Mode 2 has no named constant but maps to "store".
			case 2:
				return "store";

			default:
				return "unknown";
		}
	}

	public void setCount (int count) {
		
		this.count = count;
	}
	
	public int getCount () {
		
		return this.count;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return this.index;
	}

	public void setEnabled (boolean enabled) {
		
		this.enabled = enabled;
	}
	
	public boolean isEnabled () {
		
		return this.enabled;
	}
}
