/*
 * Lays out the preview panel in code, using fixed pixel sizes inside a RelativeLayout. The chapter
 * list runs along the bottom, the 1000 × 600 px video area sits top-left with the preview image
 * laid over it, and a 700 px wide info column sits top-right. The setters fill in the text, the
 * image and the chapter adapter. playVideo hides the image and starts the video; isPlaying, pause
 * and getPlayPosition let a caller pause and later resume at the same place; release stops
 * playback.
 */
package kr.co.sysavan.bodlebookiap.widget.store;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.sspatcher.FileHelper;

/**
 * The package preview panel: preview image and video on the left; title, price, description,
 * like count and buy button on the right; the chapter icons below.
 */
public class PackagePreviewView extends RelativeLayout {
    private final VideoView videoView;
    private final ImageView previewImage;
    private final TextView titleView;
    private final TextView priceView;
    private final TextView descriptionView;
    private final LinearLayout likeLayout;
    private final Button buyButton;
    private final RecyclerView chapterList;

    public PackagePreviewView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);

        chapterList = new RecyclerView(context);
        chapterList.setId(View.generateViewId());
        chapterList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // 200 px tall across the full width, pinned to the bottom edge.
        LayoutParams listParams = new LayoutParams(LayoutParams.MATCH_PARENT, 200);
        listParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(chapterList, listParams);

        LayoutParams videoParams = new LayoutParams(1000, 600);
        videoParams.addRule(ALIGN_PARENT_TOP);
        videoParams.addRule(ALIGN_PARENT_LEFT);
        videoView = new VideoView(context);
        addView(videoView, videoParams);
        previewImage = new ImageView(context);
        previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The image gets a copy of the video's params and is added after the video, so it covers
        // the same rectangle and is drawn on top until playVideo hides it.
        addView(previewImage, new LayoutParams(videoParams));

        LinearLayout info = new LinearLayout(context);
        info.setOrientation(LinearLayout.VERTICAL);
        LayoutParams infoParams = new LayoutParams(700, LayoutParams.WRAP_CONTENT);
        infoParams.addRule(ALIGN_PARENT_TOP);
        infoParams.addRule(ALIGN_PARENT_RIGHT);
        addView(info, infoParams);

        titleView = new TextView(context);
        // TextView.setTextSize(float) reads the value in sp.
        titleView.setTextSize(28);
        info.addView(titleView);
        priceView = new TextView(context);
        info.addView(priceView);
        descriptionView = new TextView(context);
        info.addView(descriptionView);

        likeLayout = new LinearLayout(context);
        // The like row starts hidden; only setLikeVisible(true) shows it.
        likeLayout.setVisibility(GONE);
        TextView likeCount = new TextView(context);
        // The count view has a resource id, so findViewById can reach it to set the number.
        likeCount.setId(R.id.like_count);
        likeCount.setTextColor(Color.MAGENTA);
        likeLayout.addView(likeCount);
        info.addView(likeLayout);

        buyButton = new Button(context);
        buyButton.setText(R.string.store_preview_buy);
        info.addView(buyButton);
    }

    public void setAdapter(PreviewAdapter adapter) {
        chapterList.setAdapter(adapter);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setPriceText(String price) {
        priceView.setText(price);
    }

    public void setPreviewImage(String uri) {
        previewImage.setImageDrawable(Drawable.createFromPath(Uri.parse(uri).getPath()));
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    public void setOnBuyButtonClickListener(OnClickListener listener) {
        buyButton.setOnClickListener(listener);
    }

    public void setLikeVisible(boolean visible) {
        likeLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Plays the local copy of the preview video from positionMilli; the preview image gives way to it. */
    public void playVideo(String path, int positionMilli) {
        // The image is not shown again anywhere in this class, so after the first playVideo the
        // video area shows the VideoView.
        previewImage.setVisibility(GONE);
        videoView.setVideoPath(FileHelper.getInstance().convertToLocalFilePath(path));
        // Seeking to a position saved earlier from getPlayPosition resumes where the video
        // stopped; 0 starts from the beginning.
        videoView.seekTo(positionMilli);
        videoView.start();
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public void pause() {
        videoView.pause();
    }

    /**
     * The current position in milliseconds, the same unit playVideo takes.
     */
    public int getPlayPosition() {
        return videoView.getCurrentPosition();
    }

    public void release() {
        // Stops playback; starting again goes through playVideo, which sets the path anew.
        videoView.stopPlayback();
    }
}
