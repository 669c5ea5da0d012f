/*
 * Fills a pooled item view for a shared gift. bindView installs the caller's click listener, looks
 * up the gifted chapter, and shows its icon from disk or through FileDownloader. It then resets
 * the state to 0 and shows a band image chosen by share channel and content mode.
 */
package kr.co.sysavan.bodlebookiap.ui.album;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.FileDownloader;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ui.AlbumItem;
import kr.co.sysavan.bodlebookiap.sharegift.ShareGiftManager;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;

public class ShareItemBinder implements Binder {
    private ShareGiftManager.ShareGiftItem shareItem;
    private AlbumItemView.ClickListener clickListener;

    public ShareItemBinder(ShareGiftManager.ShareGiftItem item, AlbumItemView.ClickListener listener) {
        this.shareItem = item;
        this.clickListener = listener;
    }

    @Override
    public void accept(AlbumAdapter.AlbumViewHolder holder) {
        holder.bindShareItem(this);
    }

    public void bindView(AlbumItemView albumItem) {
        albumItem.setAlbumItemViewClickListener(clickListener);
        BookDataManager manager = BookDataManager.getInstance();
        // A chapter must exist for albumItemId, because the next line dereferences it without a
        // check.
        AlbumItem chapter = manager.getChapter(shareItem.albumItemId);

        if (chapter.isDownloaded()) {
            // set thumbnail
            albumItem.setIconImageUri("file://" + chapter.getImagePath());
        } else {
            FileDownloader.getInstance().download(chapter, albumItem);
        }

        // Song mode picks the song band and any other mode picks the story band. Channels other
        // than KakaoLink and TextShare keep id 0, and the band is still made visible.
        int bandImageId = 0;
        albumItem.setState(0);
        if (shareItem.type == ShareGiftManager.ShareChannel.KakaoLink) {
            if (AppConfig.contentMode == AppConfig.ContentMode.SongMode){
                bandImageId = R.drawable.kakaotalk_gift_song;
            }
            else {
                bandImageId = R.drawable.kakaotalk_gift_story;
            }
        } else if(shareItem.type == ShareGiftManager.ShareChannel.TextShare) {
            if (AppConfig.contentMode == AppConfig.ContentMode.SongMode){
                bandImageId = R.drawable.share_gift_song;
            }
            else {
                bandImageId = R.drawable.share_gift_story;
            }
        }

        albumItem.setShareBandResource(bandImageId);
        albumItem.setShareBandVisible(true);
    }

}
