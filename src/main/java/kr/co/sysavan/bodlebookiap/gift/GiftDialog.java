/*
 * Full-screen dialog showing every gift in BookDataManager side by side, with the background
 * picked by song or story mode. For each gift whose reward chapter is known it shows the chapter
 * image, loaded from disk or after a download. Gifts not yet due are washed out, while due ones
 * get a check mark that fades in on a stagger. A due gift that is not yet claimed is claimed while
 * the dialog is built, and its check then starts a rotation cycle. A sound plays on open and is
 * released in onStop, and the whole body is scaled from a 768-unit design.
 */
package kr.co.sysavan.bodlebookiap.gift;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Random;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AnimationCycler;
import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.FileDownloader;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ViewScaler;
import kr.co.sysavan.bodlebookiap.ui.AlbumItem;
import kr.co.sysavan.halib.SSImageDrawable;
import kr.co.sysavan.halib.SSImageManager;
import kr.co.sysavan.halib.SSImageView;
import kr.co.sysavan.sspatcher.Logger;

public class GiftDialog extends Dialog {
	private MediaPlayer player;
	
	/**
	 * True when at least one gift is due and not claimed; an empty gift list gives false.
	 */
	public static boolean hasPendingGift() {
		for(GiftSchedule gift : BookDataManager.getInstance().gifts) {
			if(gift.isDue() && !gift.isClaimed()) {
				return true;
			}
		}
		return false;
	}
	
	private void closeDialog() {
		dismiss();
	}

	public GiftDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_dialog);
		
		final Context context = getContext();
		RelativeLayout body = (RelativeLayout)findViewById(R.id.rl_body);

		final SSImageView ivBackground = (SSImageView)findViewById(R.id.iv_gift_bg);
		boolean bSongMode = AppConfig.contentMode == AppConfig.ContentMode.SongMode;
		ivBackground.setImageDrawable(SSImageDrawable.create(SSImageManager.Companion.getInstance(),
				context.getResources(), 
				bSongMode ? R.drawable.gift_bg_song : R.drawable.gift_bg_story,
				true, true));
		
		int n = BookDataManager.getInstance().gifts.size();
		int availableWidth = 744;

		int oneItem = 220;
		int padding = 10;
		// Centres the row in the 744-unit design width: for three gifts, (744 − 3·220 − 10) / 2 =
		// 37, so items sit at 37, 257 and 477.
		int offset = (availableWidth - Math.max(1, n) * oneItem - padding) / 2;
		final int imgAry[] = {R.drawable.gift_day1, R.drawable.gift_day2, R.drawable.gift_day3};
		for(int i = 0; i < n; i++) {
			View view = View.inflate(context, R.layout.gift_dialog_item, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			params.leftMargin = oneItem * i + offset;
			params.topMargin = 214;
			view.setLayoutParams(params);

			SSImageView ivTextImage = (SSImageView)view.findViewById(R.id.iv_gift_day);
			// Only the first three items get a day label image; later items keep whatever the item
			// layout shows.
			if (i < imgAry.length) {
				ivTextImage.setImageDrawable(SSImageDrawable.create(SSImageManager.Companion.getInstance(),
						context.getResources(), imgAry[i], true, true));
			}
			
			body.addView(view);
			
			final SSImageView ivCheck = (SSImageView)view.findViewById(R.id.iv_gift_check);
			ivCheck.setVisibility(View.INVISIBLE);

			final GiftSchedule gift = BookDataManager.getInstance().gifts.get(i);
			
			final AlbumItem album= BookDataManager.getInstance().getChapter(gift.getRewardId());
			
			// A gift whose reward chapter is not found gets no icon and no check mark, and is not
			// claimed here.
			if(album != null) {
				
				final ImageView icon = (ImageView)view.findViewById(bSongMode ? R.id.iv_gift_icon_song : R.id.iv_gift_icon_story);
				if(album.isDownloaded()) {
					// ImageLoader takes a URI, so the local path is prefixed with the file scheme.
					ImageLoader.getInstance().displayImage("file://" + album.getImagePath(), icon);
				} else {
					FileDownloader.getInstance().download(album, new FileDownloader.DownloadListener() {
						@Override
						public void onDownloadComplete(AlbumItem item) {
							ImageLoader.getInstance().displayImage("file://" + item.getImagePath(), icon);
						}
					});
				}

				
				// A translucent white (alpha 0xb0) drawn over the icon greys out gifts whose day
				// has not come.
				if(!gift.isDue()) {
					// not due
					icon.setColorFilter(0xb0ffffff, PorterDuff.Mode.SRC_ATOP);
				} else {
					final AlphaAnimation animation = new AlphaAnimation(0f, 1f);
					animation.setDuration(1000);
					// claim is called as the dialog is built, not on a tap, and only that
					// unclaimed path attaches the rotation listener; already claimed gifts just
					// fade in their check.
					if(!gift.isClaimed()) {
						// due but not unlocked yet
						gift.claim();
						animation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								// start rotating animation
								AnimationCycler ac = new AnimationCycler(ivCheck);
								ac.addAnimation(AnimationUtils.loadAnimation(context, R.anim.pg_appdown_rotate_1));
								ac.addAnimation(AnimationUtils.loadAnimation(context, R.anim.pg_appdown_rotate_2));
								ac.addAnimation(AnimationUtils.loadAnimation(context, R.anim.pg_appdown_rotate_3));
								// Each check gets a random delay of 2000 to 2999 ms, so several
								// checks do not turn in step.
								ac.setDelay(new Random().nextInt(1000) + 2000);
								ac.restart();
							}
						});
					}
					// Checks appear one by one: item 0 after 1000 ms, item 1 after 1500 ms, item 2
					// after 2000 ms; until then each check stays invisible.
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							ivCheck.setVisibility(View.VISIBLE);
							ivCheck.startAnimation(animation);
						}
					}, i * 500 + 1000);
				}
			}
		}
		
		ivBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});
		
		player = MediaPlayer.create(context, R.raw.tv_warp);
		// MediaPlayer.create returns null when the player can't be created, and the dialog then
		// opens silently.
		if(player != null) {
			try {
				player.start();
			} catch(IllegalStateException e) {
				Logger.warn("gift", "mediaplayer wasn't able to start");
			}
		}
		
		// The design assumes a 768-unit short side; on a 1536 × 2048 screen the ratio is 2.0 and
		// the body tree, with margins such as the 214 top margin, is scaled by it.
		float ratio = Math.min(AppConfig.screenWidth, AppConfig.screenHeight) / 768.0f;
		ViewScaler.scaleViewTree(ratio, body, true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through closeDialog just like a tap on the background.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			closeDialog();
			return true;

		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Logger.debug("kkk", "GiftDialog.onStop()");
		// stop can throw if the player is in a state that doesn't allow it. The player is released
		// either way and set to null, so a later onStop skips it.
		if(player != null) {
			try {
				player.stop();
			} catch(IllegalStateException e) {
				Logger.warn("gift", "attempted to call stop() prior to initialization");
			}
			player.release();
			player = null;
		}
	}
}
