/*
 * Lazily creates a single shared MediaPlayer that loops the theme's background track from a raw
 * resource. play sets the data source and prepares asynchronously, so playback begins only from
 * the prepared callback. pause and resume act based on isPlaying, and release frees the player and
 * drops the instance.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class BackgroundMusic {

	private MediaPlayer player;

	private BackgroundMusic() {
		
		player = new MediaPlayer();
	}

	private static BackgroundMusic instance;
	
	public static BackgroundMusic getInstance() {
		
		if (instance == null) {
			instance = new BackgroundMusic();
		}
		
		return instance;
	}

	public void play(Context ctx) {
		
		// Any failure is only printed, so the track simply does not start.
		try {
			// The track comes from the current theme.
			AssetFileDescriptor descriptor = ctx.getResources().openRawResourceFd(ThemeResources.getInstance().getBgmResId());
			
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			player.setLooping(true);

			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					mp.start();
				}
			});
			// prepareAsync returns at once; the listener above starts playback when preparation
			// finishes.
			player.prepareAsync();
			
		} catch (IOException e) {
			
			e.printStackTrace();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	public void pause() {
		
		if ( player.isPlaying() )
			player.pause();
	}
	
	public void resume() {
		
		if ( player.isPlaying() == false) 
			player.start();
	}
	
	/**
	 * After release the player is null and the shared instance is dropped, so the next
	 * getInstance builds a fresh player.
	 */
	public void release() {
		
		player.release();
		player = null;
		instance = null;
	}
}
