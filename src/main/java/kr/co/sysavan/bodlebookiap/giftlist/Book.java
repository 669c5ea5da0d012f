/*
 * Turns one store item from a server JSON object into the public fields that the list builder and
 * the purchase flow read. The JSON constructor reads required keys with get calls, so a missing
 * one throws JSONException and no item is built; optional keys fall back to defaults. After
 * parsing, it applies overrides: a country filter and AppConfig settings can change itemState,
 * bought, free and downloadable. The int constructor sets only itemId and leaves every other field
 * at its default.
 */
package kr.co.sysavan.bodlebookiap.giftlist;

import java.util.ArrayList;

import kr.co.sysavan.bodlebookiap.ApiModels;
import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.sspatcher.FileHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book {

    /**
     * Type codes; each value is distinct.
     */
    public class BookType {
        public final static int TYPE_1      = 1;
        public final static int TYPE_2     = 2;
        public final static int TYPE_3   = 3;
    }

    /**
     * Each value is a distinct power of two, so several flags can be combined into one int with a
     * bitwise OR.
     */
    public class LegacyBookFlags {
        public final static int FLAG_1 = 1;
        public final static int FLAG_2 = 2;
        @Deprecated
        public final static int FLAG_4 = 4;
        @Deprecated
        public final static int FLAG_8 = 8;
    }

    public class BookFlags {
        public final static int FLAG_1 = 1;
        public final static int FLAG_2 = 2;
        public final static int FLAG_4 = 4;
    }

    public int bookId;
    public String bookAppId;
    public String price;
    public String priceDesc;
    public boolean bought = false;
    public int itemId;
    public boolean free = false;
    public String imageRoot;
    /**
     * Greater than zero marks a package; packages open a preview before purchase and take two
     * slots in a list row.
     */
    public int packageFlag;
    public int itemMark;
    public int itemState;
    public int priceState;
    /**
     * Filled from the required "include_book_ids" array, in array order.
     */
    public ArrayList<Integer> itemIds = new ArrayList<Integer>();
    private String itemName;
    /**
     * Kept unconverted; getStoreImagePath converts it on every call.
     */
    private String storeImagePath;
    public ApiModels.WebData boughtImage;
    public ArrayList<ApiModels.WebData> previewElements = new ArrayList<ApiModels.WebData>();
    public String featureText;
    public String discountText;
    public int giftCount = 0;
    public String productId;
    public boolean subscription = false;
    public boolean bundled = false;
    public double priceRatio = 0;
    public int categoryMask = 0;
    public boolean purchasable = true;
    public boolean downloadable = false;
    public double condVersion = 0;
    private String dialogFeatureText;

    public Book(int itemId) {
        this.itemId = itemId;
    }

    public Book(JSONObject jsonObject) throws JSONException {
        bookId = jsonObject.getInt("book_id");
        // optString gives "" for a missing key, so an absent or empty per-config key falls back to
        // the required "book_app_id".
        String tmpAppId = jsonObject.optString(AppConfig.bookAppIdKey);
        if (tmpAppId == null || tmpAppId.isEmpty()) {
            bookAppId = jsonObject.getString("book_app_id");
        } else {
            bookAppId = tmpAppId;
        }
        price = jsonObject.getString("book_price");
        priceDesc = jsonObject.getString("book_price_desc");
        // Only the exact string "0" counts as free; "0.00" or "" do not.
        free = price.equalsIgnoreCase("0");
        imageRoot = jsonObject.getString("book_img_root");
        packageFlag = jsonObject.getInt("is_pkg_item");
        itemMark = jsonObject.getInt("item_mark");
        itemState = jsonObject.getInt("item_state");

        // A country mismatch overrides the server's item_state with 2, which the list builder
        // skips.
        boolean inCountryRange = isInCountryRange(jsonObject.optString("include_country"), jsonObject.optString("exclude_country"));
        if (!inCountryRange)
            itemState = 2;  //나라적용이 아닌경우 disable 상태로 만들기

        priceState = jsonObject.getInt("price_state");

        itemName = jsonObject.optString("item_name", "");
        storeImagePath = ApiModels.WebData.fromJson(jsonObject.getJSONObject("store_img")).localPath;

        boughtImage = ApiModels.WebData.fromJson(jsonObject.getJSONObject("store_bought_img"));

        // A gift count above zero turns downloadable off; otherwise the item is downloadable.
        giftCount = jsonObject.optInt("giftdownload", 0);
        // 선물함 다운로드가 아닌경우 무조건 다운로드
        downloadable = giftCount > 0 ? false : true;
        // Runs after bookAppId, price and the other fields above are set, but before subscription,
        // bundled and the fields below are read.
        productId = BookDataManager.buildProductId(this);
        subscription = jsonObject.optInt("is_subscription", 0) > 0;
        bundled = jsonObject.optInt("is_bundled", 0) > 0;
        priceRatio = jsonObject.optDouble("price_ratio", 0);
        categoryMask = jsonObject.optInt("category_mask", 0);

        // Any parse failure leaves condVersion at 0; for example "1.2" gives 1.2 and "abc" gives
        // 0.
        try {
            String strCondVersion = jsonObject.optString("cond_version", "0");
            condVersion = Double.parseDouble(strCondVersion);
        } catch (Exception e) {
        }

        // Only app ids containing the lowercase text can match, because the id is lowercased
        // before the check.
        if (AppConfig.includePaidItems && bookAppId.toLowerCase().contains("include_paid_item")) {
            bought = true;
        }

        // A bookId listed in AppConfig.itemIds is forced to bought, free, not downloadable and
        // state 2. This overrides both the country result and the server state.
        if (AppConfig.itemIds != null && AppConfig.itemIds.length > 0) {
            for (int id : AppConfig.itemIds) {
                if (bookId == id) {
                    bought = true;
                    free = true;
                    downloadable = false;
                    itemState = 2;
                    break;
                }
            }
        }

        // This key is required; if it is missing, the constructor throws after all the fields
        // above have been set.
        JSONArray includeBookIdsArray = jsonObject.getJSONArray("include_book_ids");
        for (int i = 0; i < includeBookIdsArray.length(); i++) {
            itemIds.add(includeBookIdsArray.getInt(i));
        }

        // Optional; if the key is missing, the list stays empty.
        JSONArray previewElementsArray = jsonObject.optJSONArray("preview_elements");
        if (previewElementsArray != null) {
            for (int i = 0; i < previewElementsArray.length(); i++) {
                previewElements.add(ApiModels.WebData.fromJson(previewElementsArray.getJSONObject(i)));
            }
        }

        featureText = jsonObject.optString("feature_text");
        discountText = jsonObject.optString("discount_text");

        dialogFeatureText = jsonObject.optString("dialog_feature_text");
    }

    // A non-empty include list wins over the exclude list; with neither, the item is available
    private boolean isInCountryRange(String includeCountryStr, String disableCountryStr) {
        ArrayList<String> includeCountry = new ArrayList<>();
        ArrayList<String> disableCountry = new ArrayList<>();

        // A missing key gives "" and counts as an empty list. Both arrays are parsed before either
        // loop, so if either string is not a JSON array, both lists stay empty and the item counts
        // as available. Entries are lowercased, so only a lowercase countryCode can match.
        try {
            JSONArray includeCountryJSONArray = new JSONArray(includeCountryStr.isEmpty() ? "[]" : includeCountryStr);
            JSONArray disableCountryJSONArray = new JSONArray(disableCountryStr.isEmpty() ? "[]" : disableCountryStr);

            for (int i = 0; i < includeCountryJSONArray.length(); i++) {
                if (!includeCountryJSONArray.getString(i).isEmpty())
                    includeCountry.add(includeCountryJSONArray.getString(i).toLowerCase());
            }

            for (int i = 0; i < disableCountryJSONArray.length(); i++) {
                if (!disableCountryJSONArray.getString(i).isEmpty())
                    disableCountry.add(disableCountryJSONArray.getString(i).toLowerCase());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Example: include ["KR","JP"] becomes ["kr","jp"], so countryCode "kr" passes and "us"
        // fails; with exclude ["US"] only, "us" fails and every other code passes.
        if (includeCountry.size() > 0) {
            return includeCountry.contains(AppConfig.countryCode);
        } else if (disableCountry.size() > 0) {
            return !disableCountry.contains(AppConfig.countryCode);
        } else {
            return true;
        }
    }

    /**
     * The path is converted through the shared FileHelper instance each time this is called, not
     * once when the item is parsed.
     */
    public String getStoreImagePath() {
        return FileHelper.Companion.getInstance().convertToLocalFilePath(storeImagePath);
    }

    public String getItemName() {
        return itemName;
    }

    public String getDialogFeatureText() {
        return dialogFeatureText;
    }
}
