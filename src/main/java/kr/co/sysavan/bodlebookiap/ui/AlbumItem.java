/*
 * Holds one purchased book entry parsed from a JSON object with book_id, book_img and book_data
 * fields. The constructor points the image at a private local file, marks the item downloaded when
 * that file's length equals the expected size, and asks BookDataManager whether the paid item
 * version checks out. A parse failure is only logged, so every field after the failing step keeps
 * its default.
 */
package kr.co.sysavan.bodlebookiap.ui;

import java.io.File;

import kr.co.sysavan.bodlebookiap.ApiModels;
import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.sspatcher.FileHelper2;
import kr.co.sysavan.sspatcher.Logger;

import org.json.JSONObject;

/**
 * Model object for one item of the album.
 */
public class AlbumItem {
    private static final String TAG = AlbumItem.class.getSimpleName();

    private boolean downloaded = false;
    private boolean checked = false;
    private ApiModels.WebData bookImage;
    public ApiModels.WebData bookData;
    /**
     * The local ID of the item
     */
    public int bookId;

    public AlbumItem(JSONObject jo) {
        try {
            bookId = jo.getInt("book_id");
            bookImage = ApiModels.WebData.fromJson(jo.getJSONObject("book_img"));
            bookImage.localPath = FileHelper2.getPrivateLocalFile2(bookImage.localPath).getAbsolutePath();
            // File.length() gives 0 for a missing file, so an absent or partial image counts as
            // not downloaded unless the expected size is 0.
            downloaded = new File(bookImage.localPath).length() == bookImage.size;
            bookData = ApiModels.WebData.fromJson(jo.getJSONObject("book_data"));
            checked = BookDataManager.getInstance().checkPaidItemVersion(this);
        } catch (Exception e) {
            Logger.log(TAG, e.toString());
        }
    }

    public String getImagePath() {
        return bookImage.localPath;
    }

    /**
     * The title is the image URL, not a separate name field.
     */
    public String getTitle() {
        return bookImage.url;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
