/*
 * Receives a restore result for the main screen. On success it either finishes on the UI thread,
 * or shows a message picked by resolveRestoreMessage and finishes from that message's callback.
 * finishRestore resets purchase state, sets playback flags, posts a switch to the tab of the
 * current mode and resumes startup.
 */
package kr.co.sysavan.bodlebookiap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import kr.co.sysavan.bodlebookiap.giftlist.Book;
import kr.co.sysavan.ssiap.PurchaseManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Restore result callback. The return value and inUiThread choose between finishing at once,
 * finishing on the UI thread, or showing a message first.
 */
class RestoreCallback implements PurchaseManager.PurchaseCallback {

	final MainActivity activity;
	/**
	 * When true, any result just posts finishRestore to the UI thread and no message is shown.
	 */
	final boolean inUiThread;

	RestoreCallback(final MainActivity activity, final boolean inUiThread) {
		this.activity = activity;
		this.inUiThread = inUiThread;
	}

	@Override
	public boolean onPurchaseResult(PurchaseManager.PurchaseResult result) {
		// One Runnable serves every route that ends in finishRestore.
		Runnable task = () -> this.finishRestore();
		// Any result other than the two success values counts as a failure.
		if (result != PurchaseManager.PurchaseResult.SUCCESS
				&& result != PurchaseManager.PurchaseResult.SUCCESS_BUT_NO_PURCHASED_ITEM) {
			if (this.inUiThread) {
				this.activity.runOnUiThread(task);
			} else {
				// Failure without inUiThread resets the flags and switches tabs inline like
				// finishRestore, but does not call resetState. It is the only path that returns
				// true.
				PlaybackState.getInstance().setFlag(0);
				PlaybackState.getInstance().setFlag(2);
				EventBus.getDefault().post(new MainTabController.TabSwitchEvent(
						this.activity, PlaybackState.getInstance().getMode()));
				this.activity.continueStartup();
				return true;
			}
			return false;
		}
		// Success with inUiThread finishes without any message.
		if (this.inUiThread) {
			this.activity.runOnUiThread(task);
			return false;
		}
		// The message is built from PurchaseManager's restored ids, not from result.
		String message = this.resolveRestoreMessage(PurchaseManager.getInstance().getRestoredProductIds());
		// Otherwise, finishRestore runs as the message's callback, after the message is shown.
		PurchaseManager.getInstance().showMessage(message, task);
		return false;
	}

	private String resolveRestoreMessage(Set<String> productIds) {
		// Null or empty ids, or ids matching no book, give the "no history" message.
		if (productIds != null && productIds.size() > 0) {
			BookDataManager bookData = BookDataManager.getInstance();
			Iterator<String> iterator = productIds.iterator();
			boolean hasUncompletedChapter;
			// Ids that name no book are passed over. For a book with a chapter that fails the
			// version check, the plain success message is returned at once. A book whose chapters
			// all pass lets the loop go on to the next id.
			while (iterator.hasNext()) {
				String productId = iterator.next();
				Book matchingBook = bookData.findBookByCode(productId);
				if (matchingBook != null) {
					ArrayList<Integer> chapterIds = matchingBook.itemIds;
					hasUncompletedChapter = false;
					for (int i = 0; i < chapterIds.size(); i++) {
						boolean isComplete = bookData.checkPaidItemVersion(bookData.getChapter(chapterIds.get(i)));
						if (!isComplete) {
							hasUncompletedChapter = true;
							break;
						}
					}
					if (!hasUncompletedChapter) {
						// All chapters were complete; check them once more before moving on.
						for (int chapterId : matchingBook.itemIds) {
							// Returns only if a chapter that passed just above fails now;
							// otherwise continue takes the next id.
							boolean isComplete = bookData.checkPaidItemVersion(bookData.getChapter(chapterId));
							if (!isComplete) {
								return this.activity.getString(R.string.restore_all_success);
							}
						}
						continue;
					}
					// A restored book with at least one incomplete chapter gives the plain success
					// message.
					return this.activity.getString(R.string.restore_all_success);
				}
			}
		}
		// Also reached when every matched book passes all checks. For example, ids {A, B} whose
		// chapters are all present give the no-history message, while one missing chapter in B
		// gives plain success.
		return this.activity.getString(R.string.restore_all_success_but_nohistory);
	}

	private void finishRestore() {
		// Purchase state is reset before the flags are set and the tab switch is posted, and
		// startup resumes last.
		PurchaseManager.getInstance().resetState();
		PlaybackState.getInstance().setFlag(0);
		PlaybackState.getInstance().setFlag(2);
		EventBus.getDefault().post(new MainTabController.TabSwitchEvent(
				this.activity, PlaybackState.getInstance().getMode()));
		this.activity.continueStartup();
	}

}
