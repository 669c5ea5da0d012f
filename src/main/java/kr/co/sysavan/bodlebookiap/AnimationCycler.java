/*
 * Plays a list of animations on one view in turn. Each added animation gets this object as its
 * listener, so each end starts the next. After the last one the index wraps to zero, and with a
 * positive delay the next round is posted to the view after that delay.
 */
package kr.co.sysavan.bodlebookiap;

import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;

public class AnimationCycler implements Animation.AnimationListener {

	private ArrayList<Animation> animations = new ArrayList<Animation>();
	private int index = 0;
	private View view = null;
	private long delay = 0;
	
	public AnimationCycler(View view) {
		this.view = view;
	}
	
	public void restart() {
		index = 0;
		scheduleNext();
	}
	
	public void addAnimation(Animation anim) {
		animations.add(anim);
		anim.setAnimationListener(this);
	}
	
	public void setDelay(long delay) {
		this.delay = delay;
	}
	
	protected void scheduleNext() {
		if (animations.isEmpty()) return;
		if (view == null) return;
		
		if (index >= animations.size()) {
			index = 0;
			
			if (delay > 0) {
				view.postDelayed(cycleTask, delay);
				return;
			}
		}
		
		cycleTask.run();
	}
	
	Runnable cycleTask = new Runnable() {
		@Override
		public void run() {
			if (index >= animations.size()) {
				index = 0;
			}
			
			// Returning here ends the chain, because no animation starts and so onAnimationEnd
			// never fires again; restart() is needed to resume.
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			
			view.startAnimation(animations.get(index++));	
		}
	};
	
	public void stop() {
		view.removeCallbacks(cycleTask);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		scheduleNext();
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

}
