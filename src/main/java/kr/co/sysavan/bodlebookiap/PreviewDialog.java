/*
 * Shows a fullscreen translucent preview of a Book: swipeable preview images with a dot indicator,
 * plus a buy or free-download button chosen by the book's free flag. onCreate looks up the views
 * and turns each preview element's local path into a file URI through the image cache. It then
 * sets up the buttons and pages, and finally scales the whole content tree against a 600-pixel
 * base. Either purchase button dismisses the dialog and posts a StoreItemAction on the default
 * EventBus; the close button and Back only dismiss it.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import kr.co.sysavan.bodlebookiap.giftlist.Book;
import kr.co.sysavan.bodlebookiap.giftlist.StoreEventSubscriber;
import kr.co.sysavan.sspatcher.CacheStore;

import org.greenrobot.eventbus.EventBus;

public class PreviewDialog extends Dialog {
    //---------------------------------------------------------------------------------------------
    // 멤버변수
    //---------------------------------------------------------------------------------------------
    Context context = null;
    /**
     * These view fields stay null until onCreate finds them, so updateButtons and initPreviewPages
     * work only after those lookups.
     */
    ViewPager viewPager = null;
    View buyButton = null;
    View freeDownloadButton = null;
    RelativeLayout priceLayout = null;
    LinearLayout pageIndicator = null;

    /**
     * Must be non-null and have a non-null previewElements list, since onCreate reads both without
     * checks.
     */
    Book item = null;

    /**
     * Filled in onCreate in the order of item.previewElements, before initPreviewPages reads it.
     */
    ArrayList<String> imagePaths = new ArrayList<String>();

    //---------------------------------------------------------------------------------------------
    //생성자
    //---------------------------------------------------------------------------------------------
    public PreviewDialog(Context context, Book item) {
        // Uses a full-screen theme with a translucent window and no title bar.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.context = context;
        this.item = item;
    }

    //---------------------------------------------------------------------------------------------
    //버튼 업데이트
    //---------------------------------------------------------------------------------------------
    private void updateButtons() {
        // Everything is hidden first so that exactly one state remains: a free book shows only the
        // free-download button, and a paid book shows the buy button and the price.
        buyButton.setVisibility(View.INVISIBLE);
        freeDownloadButton.setVisibility(View.INVISIBLE);
        priceLayout.setVisibility(View.INVISIBLE);

        if (item.free) {
            //Free 다운로드
            freeDownloadButton.setVisibility(View.VISIBLE);
        } else {
            //구매
            buyButton.setVisibility(View.VISIBLE);
            priceLayout.setVisibility(View.VISIBLE);
        }
    }


    //=============================================================================================
    //닫기
    //=============================================================================================
    void close() {
        // Shared by the close button, the Back key and both purchase buttons.
        dismiss();
    }

    //---------------------------------------------------------------------------------------------
    //프리뷰 페이지
    //---------------------------------------------------------------------------------------------
    protected void initPreviewPages() {
        //-----------------------------------------------------------------------------------------
        //무비 프리뷰 숨김
        //-----------------------------------------------------------------------------------------
        findViewById(R.id.sv_movie).setVisibility(View.INVISIBLE);
        findViewById(R.id.rl_movie_first).setVisibility(View.INVISIBLE);

        //-----------------------------------------------------------------------------------------
        //이미지 프리뷰
        //-----------------------------------------------------------------------------------------
        ImagePagerAdapter adapter = new ImagePagerAdapter();
        pageIndicator = (LinearLayout) findViewById(R.id.ll_page_indicator);
        // One dot is made per image; with no images, no dots are made and the pager stays empty.
        int imageCount = imagePaths.size();

        final ImageView[] dots = new ImageView[imageCount];
        Context context = getContext();

        for (int i = 0; i < imageCount; i++) {
            ImageView iv = new ImageView(context);
            // These sizes are raw pixels, but the dots are added before onCreate calls
            // scaleViewTree. At scale 2.0 they end up 68 by 68 pixels with 12-pixel margins.
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(34, 34);
            ll.leftMargin = 6;
            ll.rightMargin = 6;

            iv.setLayoutParams(ll);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setImageResource(R.drawable.preview_circle);
            iv.setSelected(false);
            dots[i] = iv;
            pageIndicator.addView(iv);

            //이미지
            String imagePath = imagePaths.get(i);
            // Images and dots are added in the same loop, so pager position i lines up with
            // dots[i].
            adapter.addItem(imagePath);
        }

        // Guards the zero-image case, where dots has no element 0.
        if (imageCount > 0)
            dots[0].setSelected(true);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Clears every dot and then lights the selected one, so only one dot is lit at a
                // time.
                for (ImageView iv : dots)
                    iv.setSelected(false);
                dots[position].setSelected(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager.setAdapter(adapter);
        viewPager.setVisibility(View.VISIBLE);
    }

    //=============================================================================================
    //오버라이드
    //=============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talepreview_dialog);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // 배경 투명
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        viewPager = (ViewPager) findViewById(R.id.vp_preview);


        buyButton = (View) findViewById(R.id.btn_buy);
        freeDownloadButton = (View) findViewById(R.id.btn_freedownload);

        for (ApiModels.WebData data : item.previewElements) {
            // localPath is the URL with its product prefix stripped, as set by WebData.fromJson.
            // The image cache maps it to a file path, which is then prefixed with the file scheme
            // to form a URI.
            String uri = "file://" +  CacheStore.ImageCache.getInstance().convertToLocalFilePath(data.localPath);

            imagePaths.add(uri);
        }

        priceLayout = (RelativeLayout) findViewById(R.id.rl_price_layouts);

        //구매버튼
        final View.OnClickListener buyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();

                // Built from the clicked view's context after the dialog is dismissed; the book
                // travels with the action.
                StoreEventSubscriber.StoreItemAction requestDownload = new StoreEventSubscriber.StoreItemAction(view.getContext(), item);
                // Preview display is turned off on this action.
                requestDownload.setShowPreview(false);

                EventBus.getDefault().post(requestDownload);
            }
        };

        buyButton.setOnClickListener(buyClickListener);
        // Both buttons share one handler, so buying and free download differ only in how the
        // posted action is handled.
        freeDownloadButton.setOnClickListener(buyClickListener);

        // Runs only after all button and layout fields have been found.
        updateButtons();

        //프리뷰 페이지
        initPreviewPages();

        //스케일
        final float scale = Math.min(AppConfig.screenWidth / 600.0f, AppConfig.screenHeight / 600.0f);
        // The smaller of the two ratios is used: on a 1200 by 1920 screen the scale is min(2.0,
        // 3.2) = 2.0. Passing true scales the content view itself as well as its children.
        ViewScaler.scaleViewTree(scale, getWindow().getDecorView().findViewById(android.R.id.content), true);
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the dialog and is consumed; other keys fall through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                close();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
