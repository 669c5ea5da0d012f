/*
 * Singleton that parses the patcher's list-config JSON into books, chapters, banners, category
 * tabs, translations and gift schedules, and tracks which item ids are owned. reload fetches the
 * JSON and runs the loaders in a fixed order, because gifts and the bought-id set are derived from
 * the parsed books. A purchase goes through purchaseBook, which stores a per-book flag in
 * preferences and then also marks books whose items are all owned. Several loaders pass the
 * Application on or read assets from it, so setApplication should come before reload. Only the
 * lookup getters and getBooks are synchronized.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import kr.co.sysavan.bodlebookiap.AppConfig.ContentMode;
import kr.co.sysavan.bodlebookiap.ApiModels.IntPair;
import kr.co.sysavan.bodlebookiap.ApiModels.PaidItem;
import kr.co.sysavan.bodlebookiap.ApiModels.StringPair;
import kr.co.sysavan.bodlebookiap.ApiModels.WebData;
import kr.co.sysavan.bodlebookiap.ui.AlbumItem;
import kr.co.sysavan.bodlebookiap.ui.AlbumSelection;
import kr.co.sysavan.bodlebookiap.appitem.AppItem;
import kr.co.sysavan.bodlebookiap.appitem.AppItemGroup;
import kr.co.sysavan.bodlebookiap.gift.GiftSchedule;
import kr.co.sysavan.bodlebookiap.giftlist.Book;
import kr.co.sysavan.bodlebookiap.sharegift.ShareGiftManager;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.PurchaseManager.StoreType;
import kr.co.sysavan.sspush.LocalPushItem;
import kr.co.sysavan.sspush.SSLocalPush;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDataManager {

	static final String LOG_TAG = "DataManager";
	private final String playCountKey = "data_play_count";
	private static BookDataManager instance = null;
	private JSONObject responseJson;
	private Map<Integer, Book> booksById = new HashMap<Integer, Book>();
	private ArrayList<Book> books = new ArrayList<Book>();
	private Map<Integer, AlbumItem> chaptersById = new HashMap<Integer, AlbumItem>();
	private Map<String, PaidItem> paidItemsByProductId = new HashMap<String, PaidItem>();
	/**
	 * Union of the item ids of all bought books; rebuildBoughtIds clears and refills it, which
	 * discards ids added through addBoughtItem or addBoughtItemIds.
	 */
	private Set<Integer> boughtItemIds = new HashSet<Integer>();

	public AppItem comingSoonBanner = null;
	private ConfigMap remoteConfig = new ConfigMap();
	public ArrayList<AppItem> banners = new ArrayList<AppItem>();
	public ArrayList<AppItemGroup> categories = new ArrayList<AppItemGroup>();
	public HashMap<Integer, StringPair> translations = new HashMap<Integer, StringPair>();
	public ArrayList<GiftSchedule> gifts = new ArrayList<GiftSchedule>();
	public IntPair completionCounts = new IntPair(); 
	/**
	 * Filled by loadStoreList and never cleared here; getPurchasableBooks ignores these ids when
	 * checking non-subscription books.
	 */
	private HashSet<Integer> subscriptionItemIds = new HashSet<Integer>();
	private Application application = null;

	public static class AlbumConstants {
		public static final String ALBUM_ADD_COUNT_KEY = "album_add_cnt";
	}

	public static BookDataManager getInstance() {
		if (instance == null) {
			instance = new BookDataManager();
		}
		return instance;
	}

    /**
     * Example: prefix "abc", the Google store and bookId 12 give "abc_googlemarket_12". A null
     * book gives an empty string, and a store outside the four cases throws IllegalStateException.
     */
    public static String buildProductId(Book book) {
    	if (book == null) {
    		return "";
    	}
    	
    	final String formatString = "%s_%s_%d";
    	
    	switch (AppConfig.store) {
    	case GoogleStoreV3:
    		return String.format(formatString, 
    				AppConfig.productPrefix, 
    				"googlemarket", 
    				book.bookId);
    	case SKTStore:
    		return String.format(formatString, 
    				AppConfig.productPrefix,
    				"tstore",
    				book.bookId);
    	case SamsungStore:
      		return String.format(formatString, 
    				AppConfig.productPrefix,
    				"ssapps",
    				book.bookId);
      	case AmazonStore:
      		return String.format(formatString, 
    				AppConfig.productPrefix,
    				"amazon",
    				book.bookId);
    	default:
    		throw new IllegalStateException("Not defined");
    	}
    }

	/**
	 * Drops everything up to the end of the prefix plus one separator character, then turns
	 * slashes into underscores: with prefix "abc", "abc_tstore_5" becomes "tstore_5". Without a
	 * match the id is returned unchanged. An empty prefix matches at 0, so only the first
	 * character is dropped.
	 */
	public static String stripProductPrefix(String itemId) {
		String prefix = AppConfig.productPrefix;
		int idx = itemId.indexOf(prefix);
		if (idx != -1) {
			itemId = itemId.substring(idx + prefix.length() + 1);
			itemId = itemId.replace("/", "_");
		}
		return itemId;
	}

	/**
	 * Persists the flag under bought_item_<bookId>, which isItemBought reads back on later loads,
	 * then adds the book's items to the album selection and saves it.
	 */
	private void markBought(Book book) {
		String boughtFlag = String.format("bought_item_%d", book.bookId);
		UiUtils.setBoolean(boughtFlag, true);
		book.bought = true;

		AlbumSelection.addAll(book.itemIds);
		AlbumSelection.save();
	}

	private void applyConfig() {
		if (responseJson == null) return;
		try {
			JSONArray items = responseJson.getJSONArray("config");
			remoteConfig.load(items);
		} catch (Exception e) {
			Logger.e(LOG_TAG, "", e);
		}
	}

	/*
	 * Loads the store list from the response JSON.
	 */
	private void loadStoreList() {
		// The book list is never cleared here, so later reloads keep the first parsed list and its
		// bought flags.
		if (!books.isEmpty()) {
			return; //already loaded
		}
		if (responseJson == null) return;
		try {
			JSONArray stores;
			if(AppConfig.contentMode == ContentMode.SongMode){
				stores = responseJson.optJSONArray("store_list");
			}else{
				stores = responseJson.optJSONArray("tale_store_list");
			}
			if (stores != null) {
				int count = stores.length();
				for (int i = 0; i < count; ++i) {
					JSONObject o = stores.getJSONObject(i);
					Book book = new Book(o);
					// A bought flag from the server stands; otherwise the locally stored flag for
					// this book id decides.
					if (!book.bought) {
						book.bought = isItemBought(book.bookId);
					}
					if (book.subscription) {
						subscriptionItemIds.addAll(book.itemIds);
					}
					
					books.add(book);
					
					// For duplicate book ids the map keeps the first entry unless a later one has
					// itemState 1, which replaces it; books still holds every entry.
					if (!booksById.containsKey(book.bookId) || book.itemState == 1) {
						booksById.put(book.bookId, book);
					}
					
					if (book.priceRatio - 0.0001 > AppConfig.priceRatioLimit) {
						book.itemState = 2;
					}
				}
			}
			
			ShareGiftManager.updateKakaoGiftStatus(application);

			// first counts bought bundled subscriptions, and second counts bought non-subscription
			// books that have no gifts.
			completionCounts = new IntPair();
			for (Book b : books) {
				if (b.bundled && b.subscription && b.bought) {
					completionCounts.first++;
				} else if (!b.subscription && b.bought && b.giftCount == 0) {
					completionCounts.second++;
				}
			}
		} catch (JSONException e) {
			Logger.e(LOG_TAG, "", e);
		}
	}

	public synchronized Book getBook(int bookId) {
		return booksById.get(bookId);
	}

	public synchronized Book findBookByCode(String code) {
		for (Book book : books) {
			if (book.productId.equals(code)) {
				return book;
			}
		}
		
		return null;
	}

	
	public void setApplication(Application application) {
		this.application = application;
	}
	
	public void addBoughtItemIds(Set<Integer> itemIds) {
		boughtItemIds.addAll(itemIds);
	}

	/**
	 * The list config replaces the cached JSON only on the first call or when noCheckPatcher is
	 * true; refresh passes false and so reuses the cached JSON. A parse failure is swallowed and
	 * leaves the previous JSON in place.
	 */
	public void reload(boolean noCheckPatcher) {
		// load responseJson
		try {
			SSPatcher.inst().loadLatestVerConfigsAndListConfigForSafe();
			if (responseJson == null || noCheckPatcher) {
				responseJson = new JSONObject(SSPatcher.inst().getListConfig().data);
			}
		} catch (JSONException e) {
		}
		
		if(responseJson != null) {
			applyConfig();
			loadChapters();
			loadStoreList();
			// Gifts and the bought-id set are both built from books, so these calls must run after
			// loadStoreList.
			loadGifts();
			rebuildBoughtIds();
			loadPlayground();
			loadTranslations();
		}
	}

    /**
     * Compares the external file with the expected size. A larger file is deleted and gives false,
     * an exact match gives true, and a smaller or missing file gives false, with the smaller file
     * kept.
     */
    public boolean checkPaidItemVersion(AlbumItem book) {
    	String sourceFile = book.bookData.localPath;
    	if (FileHelper.getInstance().checkFileExistInExternal(AppConfig.paidItemGroup, sourceFile)) {
    		int fileLength = FileHelper.getInstance().getFileSizeInExternal(AppConfig.paidItemGroup, sourceFile);
    		if (fileLength > book.bookData.size) {
    			FileHelper.getInstance().deleteFileInExternal(AppConfig.paidItemGroup, sourceFile);
    		}
    		return fileLength == book.bookData.size;
    	}
    	
    	return false;
	}
	
	public synchronized AlbumItem getChapter(int itemId) {
		return chaptersById.get(itemId);
	}
	
	/**
	 * Runs only for the SKT store. The tab-separated asset's header row and any row with fewer
	 * than five columns are skipped. Rows are keyed by the product id in column 1, or column 2
	 * when includePaidItems is set, so a later duplicate replaces an earlier one. An error keeps
	 * the rows already read.
	 */
	public void loadPaidItemTable() {
		if(AppConfig.store != StoreType.SKTStore) return;

		paidItemsByProductId.clear();

		try {
			int productIdIndex = 1;
			if(AppConfig.includePaidItems == true) {
				productIdIndex = 2;
			}
			InputStream inputStream = application.getAssets().open("paid_item_table.mp3");
			InputStreamReader reader = new InputStreamReader(inputStream);
			au.com.bytecode.opencsv.CSVReader tsvReader = new au.com.bytecode.opencsv.CSVReader(reader, '\t');

			String[] tokens;

			boolean headerLine = true;
			while ( (tokens = tsvReader.readNext()) != null ) {
				if(headerLine == true) {
					headerLine = false;
					continue;
				}

				if(tokens.length < 5) continue;

				PaidItem item = new PaidItem();
				item.code = tokens[0];
				item.productId = tokens[productIdIndex];
				item.title = tokens[3];
				item.url = tokens[4];
				paidItemsByProductId.put(item.productId, item);
			}
			tsvReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After marking the book, every unbought book whose items are now all owned is also marked,
	 * then the ids are rebuilt again. The covered list is taken once, so a book covered only by
	 * those newly marked books isn't marked in this call.
	 */
	public void purchaseBook(Book book) {
		markBought(book);
		rebuildBoughtIds();
		
		for (Book covered : getInstance().getPurchasableBooks()) {
			markBought(covered);
		}
		rebuildBoughtIds();
	}

	/**
	 * Example: owned {1,2,3} and book items {3,4} give a union of 4 minus 3, so 1 new item.
	 */
	public int countNewBoughtItems(Book book) {
		Set<Integer> set = new HashSet<Integer>();
		set.addAll(boughtItemIds);
		set.addAll(book.itemIds);
		return set.size() - boughtItemIds.size();
	}

	public synchronized ArrayList<Book> getBooks() {
		return books;
	}

	public void addBoughtItem(int itemId) {
		boughtItemIds.add(itemId);
	}
	
	public Map<Integer, AlbumItem> getChapterMap() {
		return chaptersById;
	}

	public boolean isItemBought(int itemId) {
		return UiUtils.getBoolean(String.format("bought_item_%d", itemId), false);
	}

	/**
	 * True when another bought non-subscription book's items are all contained in this book's
	 * items; a bought book with no items therefore covers every other book.
	 */
	public boolean isCoveredByPurchase(Book book) {
		for (Book p : books) {
			if (p.bookId != book.bookId && !p.subscription && p.bought) {
				if (book.itemIds.containsAll(p.itemIds)) {
					return true;
				}
			}
		}
		return false;
	}

	public ArrayList<Integer> getSortedBoughtIds() {
		ArrayList<Integer> list = new ArrayList<Integer>(boughtItemIds);
		Collections.sort(list);
		return list;
	}
	
	/**
	 * Counts books sharing any bit with groupMask that have itemState 1 and packageFlag 2.
	 * Example: with mask 0b10, a book masked 0b11 counts and one masked 0b01 doesn't. The result
	 * is true only when at least one such book exists and all of them are bought.
	 */
	public boolean isGroupComplete(int groupMask) {
		int total = 0;
		int bought = 0;
		for (Book book : books) {
			if ( (book.categoryMask & groupMask) > 0) {
				if (book.itemState == 1) {
					if (book.packageFlag == 2) {
						total++;
						if (book.bought) {
							bought++;
						}
					}
				}
			}
		}
		
		return total >= 1 && total == bought;
	}

	public ConfigMap getRemoteConfig() {
		return remoteConfig;
	}

	public void loadChapters() {
		// Unlike books, chapters are cleared and re-parsed on every reload; a later entry with the
		// same bookId overwrites an earlier one.
		chaptersById.clear();
		
		if (responseJson == null) return;
		
		try {
			JSONArray chapters;
			if(AppConfig.contentMode == ContentMode.SongMode){
				chapters = responseJson.optJSONArray("song_list");
			}else{
				chapters = responseJson.optJSONArray("tale_list");
			}
			if (chapters != null) {
				int chapterCnt = chapters.length();
				for (int i = 0; i < chapterCnt; ++i) {
					JSONObject o = chapters.getJSONObject(i);
					AlbumItem item = new AlbumItem(o);

					chaptersById.put(item.bookId, item);
				}
			}
		} catch (JSONException e) {
			Logger.e(LOG_TAG, "", e);
		}
	}

	public void rebuildBoughtIds() {
		boughtItemIds.clear();
		for (Book book : books) {
			if (book.bought) {
				boughtItemIds.addAll(book.itemIds);
			}
		}
	}

	public void refresh() {
		reload(false);
	}

	/**
	 * True when no book has itemState 1, including when no books are loaded.
	 */
	public boolean isAllRequiredBought() {
		for (Book book : books) {
			if (book.itemState == 1 && !book.bought) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Lists unbought books whose items are already all owned. For a non-subscription book,
	 * subscription items are removed from the check first, so a book left with no items to check
	 * always qualifies.
	 */
	public ArrayList<Book> getPurchasableBooks() {
		ArrayList<Book> list = new ArrayList<Book>();
		for (Book book : books) {
			if (book.bought) continue;
			
			HashSet<Integer> involved = new HashSet<Integer>(book.itemIds);
			if (!book.subscription) {
				involved.removeAll(subscriptionItemIds);
			}
			
			if (boughtItemIds.containsAll(involved)) {
				list.add(book);
			}
		}
		return list;
	}
	
	/**
	 * Banners and categories are rebuilt on each call, but comingSoonBanner is only ever assigned
	 * here, so it keeps the last match from any earlier load.
	 */
	public void loadPlayground() {
		banners.clear();
		categories.clear();
		
		if (responseJson == null) return;
		
		final HashSet<String> installedPackageNames = UiUtils
				.getInstalledPackages(application);

		try {
			JSONObject playground = responseJson.optJSONObject("playground");
			if (playground == null) return;

			{
				JSONArray items = playground.optJSONArray("banner_list");
				if (items != null) {
					for (int i = 0; i < items.length(); ++i) {
						AppItem appItem = AppItem.parse(application, items.getJSONObject(i),
								installedPackageNames);
						// Banners with state 1 are left out, while category rows keep such items.
						if (appItem != null && appItem.state != 1) {
							banners.add(appItem);
							if ("comingsoon".equalsIgnoreCase(appItem.name)) {
								comingSoonBanner = appItem;
							}
						}
					}
				}
			}

			{
				JSONArray categoryList = playground.optJSONArray("category_list");
				if (categoryList != null) {
					for (int i = 0; i < categoryList.length(); ++i) {
						JSONObject category = categoryList.getJSONObject(i);
						
						AppItemGroup group = new AppItemGroup();
						group.image = WebData.fromJson(category, "tab_image",
								"tab_image_checksum", null);
						categories.add(group);

						JSONArray rows = category.optJSONArray("row_list");
						if (rows != null) {
							for (int k = 0; k < rows.length(); ++k) {
								AppItemGroup.Section section = new AppItemGroup.Section();

								final JSONObject rowObj = rows.getJSONObject(k);
								// getJSONArray throws when app_list is missing, which ends parsing
								// of all remaining rows and categories; max_col defaults to the
								// row's app count.
								JSONArray appList = rowObj.getJSONArray("app_list");
								section.order = rowObj.optInt("max_col", appList.length());
								
								if (appList != null) {
									for (int l = 0; l < appList.length(); ++l) {
										JSONObject eachApp = appList.getJSONObject(l);
										AppItem item = AppItem
												.parse(application, eachApp, installedPackageNames);
										if (item != null) {
											section.items.add(item);
										}
									}
								}

								group.sections.add(section);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			Logger.e(LOG_TAG, "", e);
		}
	}

	/**
	 * Each entry maps book_id to a pair holding the text as key and the title as value. A missing
	 * field stops the loop, keeping the entries already added.
	 */
	public void loadTranslations() {
		translations.clear();
		
		if (responseJson == null) return;
		
		try {
			JSONArray json = responseJson.optJSONArray("translation_list");
			if (json != null) {
				for (int i = 0; i < json.length(); ++i) {
					JSONObject entry = json.getJSONObject(i);
					int bookId = entry.getInt("book_id");
					String text = entry.getString("book_text");
					String title = entry.getString("book_title");

					StringPair txt = new StringPair();
					txt.key = text;
					txt.value = title;
					translations.put(bookId, txt);
				}
			}
		} catch (JSONException e) {
			Logger.e(LOG_TAG, "", e);
		}
	}

	public void loadGifts() {
		// Returns early once any gifts exist, so the list is built once from the loaded books and
		// sorted by GiftSchedule's own ordering.
		if (!gifts.isEmpty()) return;
		
		gifts.clear();
		for (Book book : books) {
			if (book.giftCount > 0) {
				gifts.add(new GiftSchedule(application, book));
			}
		}
		Collections.sort(gifts);
	}

	/**
	 * Adds two reminder pushes, ids 2000 and 2001, at 7 and 14 days from now. Each is set to 10:00
	 * and shifted by a random offset from -30 to +29 minutes, with the message matched to the
	 * content mode. The stored pushes are logged before and after.
	 */
	public void scheduleLocalPushes() {
		Iterator pushes = SSLocalPush.getLocalPushes(application).iterator();
		while (pushes.hasNext()) {
			Log.i("SSLocalPush", "before " + ((LocalPushItem) pushes.next()).getData().toString());
		}
		
		Random r = new Random();
		
		final int[] stringIds;
		if(AppConfig.contentMode == ContentMode.SongMode){
			stringIds = new int[] {
					R.string.no_visit_7days_song,
					R.string.no_visit_14days_song };
		}else{
			stringIds = new int[] {
					R.string.no_visit_7days_story,
					R.string.no_visit_14days_story };
		}
		for (int i = 0; i < 2; ++i) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			c.add(Calendar.DAY_OF_YEAR, (i + 1) * 7);
			c.set(Calendar.HOUR_OF_DAY, 10);
			c.set(Calendar.MINUTE, 0);
			c.add(Calendar.MINUTE, r.nextInt(60) - 30);
			String message = application.getString(stringIds[i % stringIds.length]);
			SSLocalPush.addLocalPush(application, 2000 + i, c, message, "");
		}
		
		pushes = SSLocalPush.getLocalPushes(application).iterator();
		while (pushes.hasNext()) {
			Log.i("SSLocalPush", "after " + ((LocalPushItem) pushes.next()).getData().toString());
		}
	}

	/**
	 * The first call stores the current time and later calls return that value; a stored 0 is
	 * treated as not yet recorded.
	 */
	public long getInstallTime() {
		SharedPreferences prefs = application.getSharedPreferences("infos", Context.MODE_PRIVATE);
		long installedTime = prefs.getLong("installedtime", 0L);
		if (installedTime == 0) {
			installedTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("installedtime", installedTime);
			editor.commit();
		}
		return installedTime;
	}

	/**
	 * Rebuilds the purchase manager's catalog straight from the patcher's list config, without
	 * touching the cached JSON. Items priced "0" are skipped, and each product id comes from
	 * buildProductId on a temporary book that holds only the id.
	 */
	public void registerStoreItems() {
		PurchaseManager purchaseManager = PurchaseManager.getInstance();
		purchaseManager.clearItems();
		try {
			SSPatcher.inst().loadLatestVerConfigsAndListConfigForSafe();
			JSONObject json = new JSONObject(SSPatcher.inst().getListConfig().data);
			JSONArray stores;
			if(AppConfig.contentMode == ContentMode.SongMode){
				stores = json.optJSONArray("store_list");
			}else{
				stores = json.optJSONArray("tale_store_list");
			}
			if (stores == null) {
				return;
			}
			int count = stores.length();
			for (int i = 0; i < count; i++) {
				JSONObject o = stores.getJSONObject(i);
				final String priceString = o.getString("book_price");
				if (!priceString.equals("0")) {
					Book tmp = new Book(0);
					tmp.bookId = o.getInt("book_id");
					String appId = o.optString(AppConfig.bookAppIdKey);
					if(appId == null) appId = o.getString("book_app_id");
					PurchaseManager.ProductItem pItem = new PurchaseManager.ProductItem(appId, 
							buildProductId(tmp),
							o.getString("item_name"),
							String.valueOf(priceString),
							PurchaseManager.ItemType.SINGLE_PERMANENCY_ITEM);

					purchaseManager.addItem(pItem);
					
					// With includePaidItems set, app ids containing include_paid_item are also
					// registered as included items, in lower case.
					if(AppConfig.includePaidItems == true) {
						String lowerCaseAppId = appId.toLowerCase();
						if(lowerCaseAppId.contains("include_paid_item")) purchaseManager.addIncludedItem(lowerCaseAppId);
					}
				}
			}
		} catch (JSONException e) {
			Logger.d("sspatcher", e.toString());
		}
	}

	/**
	 * True only while exactly two plays are counted and no review has been recorded, so the prompt
	 * fits one play count rather than every later play.
	 */
	public boolean shouldShowReview() {
		SharedPreferences prefs = application.getSharedPreferences("reviewdlg", Context.MODE_PRIVATE);
		int count = getPlayCount();
		return count == 2 && !prefs.getBoolean("wasreviewed", false);
	}
	
	public void markReviewed() {
		SharedPreferences prefs = application.getSharedPreferences("reviewdlg", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("wasreviewed", true);
		editor.apply();
	}
	
	public int getPlayCount() {
		return UiUtils.getInt(playCountKey, 0);
	}
	
	/**
	 * The count persists through UiUtils preferences, so it carries across launches.
	 */
	public void incrementPlayCount() {
		int count = getPlayCount() + 1;
		UiUtils.setInt(playCountKey, count);
		Logger.d(LOG_TAG, "play count is now " + count);
	}
}
