/*
 * Manages event gifts that users earn by sharing. Each gift is named by a prefix from the remote
 * config lists "kakaogiftprefixes" and "sharegiftprefixes", and keys of the form "<prefix>_..."
 * give its store item, album item, messages and links. getGiftList builds the open offers, and
 * showShareDialog asks the user to share. A share success is stored as "success_<prefix>" in the
 * "kakaogift" or "sharegift" preferences file; for KakaoLink the flag is set later by
 * handleGiftIntent, when the app is opened with a saved token. claimKakaoGifts and claimShareGifts
 * then turn each flagged, unbought gift into a purchased book.
 */
package kr.co.sysavan.bodlebookiap.sharegift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.ConfigMap;
import kr.co.sysavan.bodlebookiap.KakaoLinkSender;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ShareHelper;
import kr.co.sysavan.bodlebookiap.giftlist.Book;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareGiftManager {
	
	static final String TAG = "ShareGiftMgr";

	public enum ShareChannel {
		KakaoLink,
		TextShare
	}

	/**
	 * One offer from getGiftList; prefix is the key into both the remote config and the
	 * preferences, and the ids come from "<prefix>_gift_album_item_id" and
	 * "<prefix>_gift_store_item_id".
	 */
	public static class ShareGiftItem {
		public ShareChannel type;
		public String prefix;
		public int albumItemId;
		public int storeItemId;
	}

	/**
	 * The share dialog now open, or null. Both show methods return early while it is set, and the
	 * dismiss listeners clear it, so only one dialog is open at a time.
	 */
	private static AlertDialog dialog;
	
	/**
	 * Returns true if at least one gift was granted. A prefix grants its book only when its store
	 * id is configured (not -1), the item is not bought, "success_<prefix>" is true and the book
	 * exists. For example, with "ev1_gift_store_item_id"=12 and success_ev1 set, book 12 goes
	 * through purchaseBook. The flag stays set, so the isItemBought check is what stops a second
	 * grant.
	 */
	public static boolean claimKakaoGifts(Context context) {
		boolean ret = false;

		ConfigMap cm = BookDataManager.getInstance().getRemoteConfig();
		
		String[] prefixes = cm.getStringArray("kakaogiftprefixes");
		for(String prefix : prefixes) {
			// Trimming keeps spaces around list entries out of the built keys.
			prefix = prefix.trim();
			int storeItemId = cm.getIntOrDefault(prefix+"_gift_store_item_id", -1);
			if (storeItemId != -1) {
				// already bought?
				if (!BookDataManager.getInstance().isItemBought(storeItemId)) {
					SharedPreferences prefs = getKakaoPrefs(context);
					if (prefs.getBoolean("success_"+prefix, false)) {
						Book book = BookDataManager.getInstance().getBook(storeItemId);
						if (book!=null) {
							Logger.log(TAG, "added kakaogift "+prefix+" "+book.getItemName());
							BookDataManager.getInstance().purchaseBook(book);
							ret = true;
						}
					}
				}
			}
		}
	
		return ret;
	}

	/**
	 * Same steps as claimKakaoGifts, but reads "sharegiftprefixes" and the "sharegift" file, where
	 * sendShareIntent records success.
	 */
	public static boolean claimShareGifts(Context context) {
		boolean ret = false;
		
		ConfigMap cm = BookDataManager.getInstance().getRemoteConfig();
		
		String[] prefixes = cm.getStringArray("sharegiftprefixes");
		for(String prefix : prefixes) {
			prefix = prefix.trim();
			int storeItemId = cm.getIntOrDefault(prefix+"_gift_store_item_id", -1);
			if (storeItemId != -1) {
				// already bought?
				if (!BookDataManager.getInstance().isItemBought(storeItemId)) {
					SharedPreferences prefs = getSharePrefs(context);
					if (prefs.getBoolean("success_"+prefix, false)) {
						Book book = BookDataManager.getInstance().getBook(storeItemId);
						if (book!=null) {
							Logger.log(TAG, "added sharegift "+prefix+" "+book.getItemName());
							BookDataManager.getInstance().purchaseBook(book);
							ret = true;
						}
					}
				}
			}
		}

		return ret;
	}

	/**
	 * When KakaoLink is available, sets itemState 2 and purchasable false on every configured
	 * Kakao gift book; only the Book objects' fields are changed here.
	 */
	public static void updateKakaoGiftStatus(Context context) {
		ConfigMap cm = BookDataManager.getInstance().getRemoteConfig();

		KakaoLinkSender kakaoLinkSender = KakaoLinkSender.getInstance(context.getApplicationContext());
		if (!kakaoLinkSender.isAvailable()) {
			return;
		}

		String[] prefixes = cm.getStringArray("kakaogiftprefixes");
		// The set drops duplicate ids when several prefixes share one store item. A prefix without
		// an id adds -1, which the null check below skips if no book has that id.
		HashSet<Integer> albums = new HashSet<>();
		for(int i=0; i < prefixes.length; i++) {
			String prefix = prefixes[i].trim();
			albums.add(cm.getIntOrDefault(prefix+"_gift_store_item_id", -1));
		}
		
		for(Integer albumId : albums) {
			Book b = BookDataManager.getInstance().getBook(albumId);
			if (b != null) {
				b.itemState = 2;
				b.purchasable = false;
			}
		}
	}

	/**
	 * 카카오톡 선물을 수령할 때 {@link android.app.Activity#getIntent()}에서 호출해서 아이템 수령가능 여부를 판단하기 위한 데이터를 저장한다.
	 *
	 */
	public static void handleGiftIntent(Activity activity) {
		Intent i = activity.getIntent();
		if (i == null)
			return;

		Uri uri = i.getData();
		if (uri == null)
			return;
		
		String token = uri.getQueryParameter("kakaogifttoken");
		Logger.log(TAG, "kakaogifttoken = "+ token);
		if (token == null)
			return;

		// Only tokens saved by showKakaoLinkDialog map back to a prefix, and unknown tokens are
		// ignored. The token entry is kept, so opening the same link again just sets the flag
		// again.
		String prefix = getKakaoPrefs(activity).getString("token_"+token, null);
		if (prefix != null) {
			SharedPreferences.Editor e = getKakaoPrefs(activity).edit();
			e.putBoolean("success_"+prefix, true);
			// commit writes synchronously, so the flag is stored before this method returns.
			e.commit();
		}
	}

	/**
	 * Lists the gifts still to offer: Kakao gifts first, and only when KakaoLink is available,
	 * then text-share gifts. Unlike in the claim methods, a missing store id is not filtered out
	 * by a -1 check; only isItemBought decides.
	 */
	public static ArrayList<ShareGiftItem> getGiftList(Context context) {
		ArrayList<ShareGiftItem> items = new ArrayList<>();
		
		ConfigMap cm = BookDataManager.getInstance().getRemoteConfig();
		
		KakaoLinkSender kakaoLinkSender = KakaoLinkSender.getInstance(context.getApplicationContext());
		if (kakaoLinkSender.isAvailable()) {
			String[] prefixes = cm.getStringArray("kakaogiftprefixes");
			for(String prefix : prefixes) {
				prefix = prefix.trim();
				int storeItemId = cm.getIntOrDefault(prefix+"_gift_store_item_id", -1);
				if (!BookDataManager.getInstance().isItemBought(storeItemId)) {
					ShareGiftItem e = new ShareGiftItem();
					e.type = ShareChannel.KakaoLink;
					e.prefix = prefix;
					e.albumItemId = cm.getInt(prefix+"_gift_album_item_id");
					e.storeItemId = cm.getInt(prefix+"_gift_store_item_id");
					items.add(e);
				}
			}
		}
		
		String[] prefixes = cm.getStringArray("sharegiftprefixes");
		for(String prefix : prefixes) {
			prefix = prefix.trim();
			int storeItemId = cm.getIntOrDefault(prefix+"_gift_store_item_id", -1);
			if (!BookDataManager.getInstance().isItemBought(storeItemId)) {
				ShareGiftItem e = new ShareGiftItem();
				e.type = ShareChannel.TextShare;
				e.prefix = prefix;
				e.albumItemId = cm.getInt(prefix+"_gift_album_item_id");
				e.storeItemId = cm.getInt(prefix+"_gift_store_item_id");
				items.add(e);
			}
		}
	
		return items;
	}
	
	/**
	 * 카카오톡 선물을 받았을 때 이용할 SharedPreferences
	 */
	private static SharedPreferences getKakaoPrefs(Context context) {
		return context.getSharedPreferences("kakaogift", 0);
	}

	/**
	 * 텍스트 공유 선물의 공유 성공 여부를 저장하는 SharedPreferences
	 */
	private static SharedPreferences getSharePrefs(Context context) {
		return context.getSharedPreferences("sharegift", 0);
	}

	public static void showShareDialog(final Activity activity, ShareGiftItem gift) {
		// Dispatches by channel; a null type does nothing.
		if (gift.type == ShareChannel.KakaoLink) {
			showKakaoLinkDialog(activity, gift);
		} else if (gift.type == ShareChannel.TextShare) {
			showTextShareDialog(activity, gift);
		}		
	}

	public static void showKakaoLinkDialog(final Activity activity, final ShareGiftItem gift)
	{
		if (dialog != null) {
			return;
		}

		final String prefix = gift.prefix;

		ConfigMap cm = BookDataManager.getInstance().getRemoteConfig();
		
		dialog = new AlertDialog.Builder(activity)
			.setTitle("EVENT")
			.setMessage(cm.getString(prefix+"_alertmsg"))
			.setNegativeButton("나중에", null)
			.setPositiveButton("초대 하기", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();

					// A new random token for each invite maps back to this prefix. It is added
					// only to the Android execute URL, which is how handleGiftIntent recognizes
					// the return.
					String token = UUID.randomUUID().toString();
					SharedPreferences.Editor e = getKakaoPrefs(activity).edit();
					e.putString("token_"+token, prefix);
					e.commit();

					Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
					metaInfoAndroid.put("os", "android");
					metaInfoAndroid.put("devicetype", "phone");
					metaInfoAndroid.put("installurl", cm.getString(prefix+"_aos_installurl"));
					metaInfoAndroid.put("executeurl", cm.getString(prefix+"_aos_executeurl")+"?kakaogifttoken="+token);
					
					Map<String, String> metaInfoIos = new Hashtable<String, String>(1);
					metaInfoIos.put("os", "ios");
					metaInfoIos.put("devicetype", "phone");
					metaInfoIos.put("installurl", cm.getString(prefix+"_ios_installurl"));
					metaInfoIos.put("executeurl", cm.getString(prefix+"_ios_executeurl"));
					
					metaInfoArray.add(metaInfoAndroid);
					metaInfoArray.add(metaInfoIos);

					KakaoLinkSender kakaoLinkSender = KakaoLinkSender.getInstance(activity.getApplicationContext());

					// The defaults let the send go ahead when the image or message key is absent.
					String imgUrl = cm.getStringOrDefault(prefix+"_url", "http://");
					String kakaoMsg = cm.getStringOrDefault(prefix+"_katalkmsg", "");

					// Failures from the package lookup or the send are swallowed, so the tap
					// simply closes the dialog; the token has already been saved.
					try {
						PackageManager pm = activity.getPackageManager();
						ApplicationInfo appInfo = pm.getApplicationInfo(activity.getPackageName(), 0);

						kakaoLinkSender.send(
								activity,
								imgUrl,
								kakaoMsg,
								activity.getPackageName(),
								pm.getPackageInfo(activity.getPackageName(), 0).versionName,
								pm.getApplicationLabel(appInfo).toString(),
								"UTF-8",
								metaInfoArray
								);
					} catch (Exception ex) {
					}
				}
			}).show();
		
		// Attached after show(). Clearing the field on dismiss lets the next show call open a
		// dialog again.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface iface) {
				ShareGiftManager.dialog = null;
			}
		});
	}

	/**
	 * Uses the same single-dialog guard as the Kakao dialog; the positive button passes the config
	 * map and the prefix to sendShareIntent.
	 */
	private static void showTextShareDialog(final Activity activity, final ShareGiftItem item) {
		if (dialog != null) {
			return;
		}

		final String prefix = item.prefix;

		ConfigMap cm = BookDataManager.getInstance().getRemoteConfig();
		
		dialog = new AlertDialog.Builder(activity)
			.setTitle("EVENT")
			.setMessage(cm.getString(prefix+"_alertmsg"))
			.setNegativeButton(R.string.sharegiftdlg_later, null)
			.setPositiveButton(R.string.sharegiftdlg_share, 
				(dialog, which) -> sendShareIntent(activity, cm, prefix, dialog, which)).show();
		
		dialog.setOnDismissListener(iface -> onDialogDismissed(iface));
	}
	
	private static void sendShareIntent(final Activity activity, ConfigMap cm, String prefix, DialogInterface dialog, int which)
	{
		// Sharing starts only when SSPatcher reports ThreeG or Wifi; otherwise an alert is shown
		// and nothing is recorded.
		SSPatcher.NetworkMode networkMode = SSPatcher.inst().getNetworkMode();
		if (networkMode != SSPatcher.NetworkMode.ThreeG && networkMode != SSPatcher.NetworkMode.Wifi) {
			new AlertDialog.Builder(activity).setMessage(R.string.network_not_connected).setPositiveButton(R.string.confirm, null).show();
			return;
		}
		
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, cm.getString(prefix+"_sendmsg"));
		sendIntent.setType("text/plain");

		// A missing key defaults to "TRUE". Any value other than "true" (compared ignoring case),
		// such as "no", gives false.
		String strVal = cm.getStringOrDefault(prefix+"_selectable_apps", "TRUE");
		boolean alwaysAsk = "true".equalsIgnoreCase(strVal);

		// The callback treats a non-null intent as a successful choice and a null one as a cancel.
		ShareHelper.share(activity, sendIntent, 0, null, cm.getStringArray(prefix+"_app_priority"), alwaysAsk, new ShareHelper.ShareCallback() {
			@Override
			public void onShareResult(Activity activity, Intent sendIntent, int resultCode, String packageName) {
				if (sendIntent != null) {
					// 공유 성공
					SharedPreferences.Editor e = getSharePrefs(activity).edit();
					e.putBoolean("success_"+prefix, true);
					e.commit();

					// Logging errors are ignored so they never block the share from starting.
					try {
						JSONObject o = new JSONObject();
						o.put("event", "share_gift");
						o.put("pkg", packageName);
						o.put("time", SSWebLog.getStringTime());
						SSWebLog.getInstance().addLog(o.toString());
					} catch (JSONException e1) {
					}
				
					activity.startActivity(sendIntent);
				} else {
					try {
						JSONObject o = new JSONObject();
						o.put("event", "share_gift_cancel");
						o.put("time", SSWebLog.getStringTime());
						SSWebLog.getInstance().addLog(o.toString());
					} catch (JSONException e) {
					}
				}
			}
		});
	}

	/**
	 * Clears the shared dialog field for the text-share dialog, as the inline listener does for
	 * the Kakao dialog.
	 */
	private static void onDialogDismissed(DialogInterface dialog) {
		ShareGiftManager.dialog = null;
	}
}
