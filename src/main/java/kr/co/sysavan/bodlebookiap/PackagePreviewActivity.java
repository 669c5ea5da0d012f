/*
 * Shows a store package as an overlay with its chapters in a preview strip, a video player, title,
 * price, optional description, like count and buy button. restoreState runs first and takes the
 * store item id, selected chapter and video position from saved state or the launching intent. It
 * also builds the adapter from the package's chapters; setupPreview then builds the views around a
 * PackagePreviewView. onResume replays the current chapter from the stored position, onPause
 * records that position, and onSaveInstanceState persists all three values. Buying may pass
 * through a purchase recommend popup and a kids lock dialog before a purchase action is posted on
 * EventBus.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker;
import kr.co.sysavan.bodlebookiap.giftlist.Book;
import kr.co.sysavan.bodlebookiap.giftlist.StoreEventSubscriber;
import kr.co.sysavan.bodlebookiap.dialog.KidsLockDialog;
import kr.co.sysavan.bodlebookiap.ui.AlbumItem;
import kr.co.sysavan.bodlebookiap.recommend.RecommendManager;
import kr.co.sysavan.bodlebookiap.widget.store.PackagePreviewView;
import kr.co.sysavan.bodlebookiap.widget.store.PreviewAdapter;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.SSAppProperty;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class PackagePreviewActivity extends Activity {
    /**
     * Arg Keys
     */
    private static final String KEY_STORE_ITEM_ID = "store_item_id";
    /**
     * Adapter index of the selected chapter, kept across activity recreation.
     */
    private static final String KEY_ADAPTER_POSITION = "current_adapter_position";
    /**
     * Video position in milliseconds, used to resume playback where it stopped.
     */
    private static final String KEY_VIDEO_POSITION = "video_play_position_milli";

    /**
     * Released and set to null in onPause once the activity is finishing.
     */
    private PackagePreviewView previewView;

    /**
     * Looked up in restoreState; the view setup, purchase, logging and state-saving code all
     * dereference it.
     */
    private Book storeItem;
    private PreviewAdapter adapter;
    /**
     * Chapter whose video plays, replayed from videoPositionMilli on every onResume.
     */
    private AlbumItem currentItem;
    private int videoPositionMilli = 0;

    /**
     * A null store item yields an empty adapter; otherwise the adapter holds the item's chapters
     * in itemIds order.
     */
    private static PreviewAdapter buildAdapter(Book storeItem) {
        PreviewAdapter adapter;
        if (storeItem == null) {
            adapter = new PreviewAdapter();
        } else {
            List<AlbumItem> albumItems = new ArrayList<>(storeItem.itemIds.size());
            BookDataManager dataManager = BookDataManager.getInstance();

            // Ids with no chapter are skipped, so ids [3, 5, 8] with 5 unknown give a two-item
            // adapter.
            for (Integer albumItemId : storeItem.itemIds) {
                AlbumItem chapter = dataManager.getChapter(albumItemId);
                if (chapter != null) {
                    albumItems.add(chapter);
                }
            }

            adapter = new PreviewAdapter();
            adapter.setItems(albumItems);
        }
        return adapter;
    }

    private void requestPurchase(Context context) {
        // With the kids lock flag on, purchase starts only after the dialog succeeds; show,
        // success and fail are each logged with the recommend key and product id.
        if (RecommendManager.getInstance().isEnabled("kidslock_purchase_item")) {
            final String purchaseKey = RecommendManager.getInstance().getPurchaseRecommendKey();
            AnalyticsTracker.getInstance().logKidslockShow(purchaseKey, storeItem.productId);
            KidsLockDialog kidsLockDialog = new KidsLockDialog(context, new KidsLockDialog.Listener() {
                @Override
                public void onResult(boolean isSuccess) {
                    if (isSuccess) {
                        AnalyticsTracker.getInstance().logKidslockSuccess(purchaseKey, storeItem.productId);
                        startPurchase(context);
                    } else {
                        AnalyticsTracker.getInstance().logKidslockFail(purchaseKey, storeItem.productId);
                    }
                }
            });
            kidsLockDialog.show();
        } else {
            startPurchase(context);
        }
    }

    /**
     * Fetches the package's like count from a counter service off the main thread and shows it on
     * the preview view.
     */
    private class LikeCountTask extends AsyncTask<PackagePreviewView, Void, Integer> {
        /**
         * Held weakly so a pending request does not keep the preview view reachable after it is
         * gone.
         */
        private Reference<PackagePreviewView> previewRef;

        private String readStream(InputStream stream) throws IOException {
            BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            StringBuilder buf = new StringBuilder();
            String line;
            // readLine strips line breaks, so lines are joined with no separator, which still
            // leaves valid JSON.
            while ((line = in.readLine()) != null) {
                buf.append(line);
            }

            return buf.toString();
        }

        @Override
        public Integer doInBackground(PackagePreviewView... params) {
            previewRef = new WeakReference<>(params[0]);
            // Stays -1 when the request fails, throws, or answers with anything other than HTTP
            // 200.
            int likeCount = -1;

            InputStream inputStream = null;
            try {
                // The counter key is the server URL with dots turned into underscores plus the
                // book id, so server "a.b" and book 7 give "a_b_7".
                URL likeUrl = new URL("https://api.counter.example/counter/" + AppConfig.getServerUrl().replaceAll("\\.", "_") + "_" + storeItem.bookId);
                Logger.logDebug("counter", "url: " + likeUrl.toString());
                HttpsURLConnection connection = (HttpsURLConnection) likeUrl.openConnection();
                // Reads give up after 10 seconds and connecting after 15.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();
                int response = connection.getResponseCode();
                Logger.logDebug("counter", "resp: " + response);
                if (response == HttpsURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();
                    String respString = readStream(inputStream);
                    JSONObject json = new JSONObject(respString);
                    Logger.logDebug("counter", "resp string: " + respString);
                    // The response must be a JSON object with an integer "value"; anything else
                    // lands in the catch and leaves -1.
                    likeCount = json.getInt("value");
                }
            } catch (Exception e) {
                Logger.logError("counter", "counter loading error", e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return likeCount;
        }

        @Override
        public void onPostExecute(Integer likeCount) {
            PackagePreviewView previewView = previewRef.get();
            if (previewView == null) return;

            // Counts of 0 and the failure value -1 both leave the like area hidden.
            if (likeCount > 0) {
                previewView.setLikeVisible(true);
                TextView likeCountView = previewView.findViewById(R.id.like_count);
                String likeCountText = getString(R.string.like_count_string_format);
                // Groups digits in thousands, so 1234567 is formatted as "1,234,567" before going
                // into the format string.
                likeCountText = String.format(likeCountText, new DecimalFormat("###,###,###").format(likeCount));
                likeCountView.setText(likeCountText);
            }
        }
    }

    /**
     * The store item id is the only extra; restoreState reads it back on first creation.
     */
    public static void start(Context context, int storeItemId) {
        Intent intent = new Intent(context, PackagePreviewActivity.class);
        intent.putExtra(KEY_STORE_ITEM_ID, storeItemId);
        context.startActivity(intent);
    }

    private void restoreState(Bundle savedInstanceState) {
        int storeItemId;
        int currentAdapterPosition;
        if (savedInstanceState == null) {
            // A missing extra reads as id 0, and playback starts at the first chapter from zero.
            storeItemId = getIntent().getIntExtra(KEY_STORE_ITEM_ID, 0);
            currentAdapterPosition = 0;
            videoPositionMilli = 0;
        } else {
            storeItemId = savedInstanceState.getInt(KEY_STORE_ITEM_ID);
            currentAdapterPosition = savedInstanceState.getInt(KEY_ADAPTER_POSITION);
            videoPositionMilli = savedInstanceState.getInt(KEY_VIDEO_POSITION);
        }

        storeItem = BookDataManager.getInstance().getBook(storeItemId);

        adapter = buildAdapter(storeItem);

        // The adapter has to be built first, since the restored position is applied to it and then
        // used to pick currentItem.
        adapter.setSelectedPosition(currentAdapterPosition);

        currentItem = adapter.getItem(currentAdapterPosition);
    }

    private void setupPreview(ViewGroup root) {
        previewView = new PackagePreviewView(this);
        previewView.setAdapter(adapter);
        // Tapping a chapter restarts the preview from that chapter's beginning.
        adapter.setOnItemClickListener(new PreviewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(AlbumItem albumItem) {
                AnalyticsTracker.getInstance().logPackagePreviewIconTap(String.format("%d", albumItem.bookId));
                playPreview(albumItem, 0);
            }
        });

        previewView.setTitle(storeItem.getItemName());

        previewView.setPriceText(storeItem.priceDesc);

        previewView.setPreviewImage("file://" + storeItem.getStoreImagePath());

        // The fixed 1738x948 size is set before ViewScaler.scaleViewTree runs over the preview
        // with AppConfig.scale.
        RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(1738, 948);
        defaultParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        previewView.setLayoutParams(defaultParams);
        previewView.setOnBuyButtonClickListener(new View.OnClickListener() {
            // Only RECOMMEND_CANCEL goes on to request a purchase; every other event is only
            // logged.
            private void handleRecommendEvent(String purchaseKey, View v, RecommendManager.RecommendEvent event) {
                switch (event) {
                    case RECOMMEND_SHOW:
                        AnalyticsTracker.getInstance().logPurchaseRecommendPopupShow(purchaseKey);
                        break;
                    case RECOMMEND_CLICK:
                        AnalyticsTracker.getInstance().logPurchaseRecommendPopupClick(purchaseKey);
                        break;
                    case RECOMMEND_CANCEL:
                        AnalyticsTracker.getInstance().logPurchaseRecommendPopupCancel(purchaseKey);
                        requestPurchase(v.getContext());
                        break;
                    case KIDSLOCK_SHOW:
                        AnalyticsTracker.getInstance().logPurchaseRecommendKidslockShow(purchaseKey);
                        break;
                    case KIDSLOCK_SUCCESS:
                        AnalyticsTracker.getInstance().logPurchaseRecommendKidslockSuccess(purchaseKey);
                        break;
                    case KIDSLOCK_FAIL:
                        AnalyticsTracker.getInstance().logPurchaseRecommendKidslockFail(purchaseKey);
                        break;
                    case GO_STORE:
                        AnalyticsTracker.getInstance().logPurchaseRecommendGoStore(purchaseKey);
                        break;
                }

            }

            @Override
            public void onClick(View v) {
                // Only for this server configuration does the buy button go through the recommend
                // popup and kids lock; every other configuration starts the purchase directly.
                if (AppConfig.defaultServerUrl.equalsIgnoreCase("ssbooks.com_bodlebookiaptale.kr_android_googlemarket")) {
                    // 추천 팝업이 꺼져 있으면 기존 키즈락만 노출함.
                    String recommendVisible = BookDataManager.getInstance().getRemoteConfig().getString("purchase_recommend_visible");
                    // A missing remote value counts as "false", and any value other than "false",
                    // in any case, turns the popup on.
                    if (recommendVisible == null) recommendVisible = "false";
                    if (!recommendVisible.equalsIgnoreCase("false")) {
                        final String purchaseKey = RecommendManager.getInstance().getPurchaseRecommendKey();
                        AnalyticsTracker.getInstance().logItemClick(purchaseKey, storeItem.productId);

                        // Non-paid users see the recommend popup, and whether to purchase is
                        // decided later by the result callback.
                        if (!SSAppProperty.isPaidUser(v.getContext())) {
                            RecommendManager.getInstance().showPurchaseRecommend(v.getContext());
                            RecommendManager.getInstance().setResultCallback(event -> {
                                handleRecommendEvent(purchaseKey, v, event);
                            });
                            // Returning here leaves the purchase to handleRecommendEvent, which
                            // requests it only after a cancel.
                            return;
                        }
                        // Paid users skip the popup, which is logged before the normal purchase
                        // request.
                        AnalyticsTracker.getInstance().logPurchaseRecommendSkip(storeItem.productId);
                    }
                    requestPurchase(v.getContext());
                } else {
                    startPurchase(v.getContext());
                }
            }
        });

        // Add description if the Book holds one.
        if (!TextUtils.isEmpty(storeItem.getDialogFeatureText())) {
            previewView.setDescription(storeItem.getDialogFeatureText());
        }

        // Scaling runs over the whole preview tree before it is attached to the root.
        ViewScaler.scaleViewTree(AppConfig.scale, previewView, true);
        root.addView(previewView);

        // Started after the preview is attached, so the like count can fill in whenever the
        // request finishes.
        new LikeCountTask().execute(previewView);
    }

    private void playPreview(AlbumItem albumItem, int positionMilli) {
        // A null item does nothing, which covers onResume when no chapter is current.
        if (albumItem == null) return;

        // pause BGM
        BackgroundMusic.getInstance().pause();


        // Video playing.
        String videoPath = albumItem.bookData.localPath.replace("npk", "mp4");
        // The video path is the chapter's local path with every "npk" replaced by "mp4", so
        // /a/b.npk plays /a/b.mp4.
        previewView.playVideo(videoPath, positionMilli);

        // Updating currentItem here is what onPause, onResume and onSaveInstanceState later rely
        // on.
        currentItem = albumItem;
    }

    private void startPurchase(Context context) {
        AnalyticsTracker.getInstance().logPackagePurchase(storeItem.productId);
        // The subscriber gets a callback that finishes this activity; when it is run is up to the
        // subscriber.
        EventBus.getDefault().post(new StoreEventSubscriber.PreviewPurchaseAction(context, storeItem, new StoreEventSubscriber.Callback() {
            @Override
            public void run() {
                finish();
            }
        }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setupPreview, which reads storeItem and adapter.
        restoreState(savedInstanceState);

        RelativeLayout root = new RelativeLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(layoutParams);
        // Alpha 170 of 255, about 67% opaque black, dims the screen behind the preview.
        root.setBackgroundColor(Color.argb(170, 0, 0, 0));

        setupPreview(root);

        // close button
        ImageView btnClose = new ImageView(this);
        btnClose.setImageResource(R.drawable.package_preview_btn_close);
        // A 74x74 design-pixel close button, 8 design pixels from the top-right corner, all scaled
        // by AppConfig.scale.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (74.f * AppConfig.scale),
                (int) (74.f * AppConfig.scale));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        lp.topMargin = (int) (8.f * AppConfig.scale);
        lp.rightMargin = (int) (8.f * AppConfig.scale);
        btnClose.setLayoutParams(lp);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(btnClose);
        setContentView(root);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The position is recorded only while playing; otherwise the last stored value is kept.
        if (previewView.isPlaying()) {
            previewView.pause();
            videoPositionMilli = previewView.getPlayPosition();
        }

        // The player is released only when the activity is finishing, so a plain pause keeps it
        // for resuming.
        if (isFinishing()) {
            previewView.release();
            previewView = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.applyImmersiveMode(getWindow().getDecorView());

        // Background music is paused here as well as in playPreview, so it stays off even when no
        // chapter plays.
        BackgroundMusic.getInstance().pause();


        // After onCreate this is the restored or first chapter at the restored or zero position.
        playPreview(currentItem, videoPositionMilli);

        try {
            JSONObject jo = new JSONObject();
            // Logs a preview-shown event with the store item id and the current time on every
            // resume.
            jo.put("event", "sh_prv");
            jo.put("sid", storeItem.bookId);
            jo.put("time", SSWebLog.getStringTime());
            SSWebLog.getInstance().addLog(jo.toString());

        } catch (JSONException e) {
            Logger.logError("", "json exception");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_STORE_ITEM_ID, storeItem.bookId);
        // A negative index, such as when currentItem is not in the adapter, is saved as 0.
        outState.putInt(KEY_ADAPTER_POSITION, Math.max(0, adapter.indexOf(currentItem)));
        outState.putInt(KEY_VIDEO_POSITION, videoPositionMilli);
    }
}
