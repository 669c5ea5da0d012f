package kr.co.sysavan.bodlebookiap;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ThemeResources {
    public static final int THEME_NORMAL = 0;
    public static final int THEME_HALLOWEEN = 1;
    public static final int THEME_CHRISTMAS = 2;

    private static ThemeResources sInstance = null;

    public static ThemeResources getInstance() {
        if (sInstance == null) {
            sInstance = new ThemeResources();
        }
        return sInstance;
    }

    private int mode = THEME_NORMAL;

    private int[] songCovers = {
            R.drawable.cover_song,
            R.drawable.cover_song_halloween,
            R.drawable.cover_song_christmas
    };

    private int[] storyCovers = {
            R.drawable.cover_story,
            R.drawable.cover_story_halloween,
            R.drawable.cover_story_christmas
    };

    /**
     * The normal entry is chosen from AppConfig.contentMode only once, when the singleton is
     * built; later changes to contentMode do not affect it.
     */
    private int[] topBackgrounds = {
            AppConfig.contentMode == AppConfig.ContentMode.SongMode ? R.drawable.my_bg_top_song : R.drawable.my_bg_top_story,
            R.drawable.my_bg_top_halloween,
            R.drawable.my_bg_top_christmas
    };

    private int[] backgroundColors = {
            R.color.background_color_normal,
            R.color.background_color_halloween,
            R.color.background_color_christmas
    };

    private int[] bottomBackgrounds = {
            R.drawable.my_bg_bottom_1024,
            R.drawable.my_bg_bottom_halloween_1024,
            R.drawable.my_bg_bottom_christmas
    };

    /**
     * Read per theme by getTopHeight; the normal top is 287, while both seasonal tops are 278.
     */
    private int[] topHeights = { 287, 278, 278 };

    private int[] menuBackgrounds = {
            R.drawable.menu_bg_bottom_pad,
            R.drawable.menu_bg_bottom_pad,
            R.drawable.menu_bg_bottom_pad
    };

    private int[] menuHeights = { 146, 146, 146 };

    private ThemeResources() {

    }

    /**
     * The value is not range-checked. Outside 0 to 2, the array-based getters and load methods
     * throw ArrayIndexOutOfBoundsException, while getBgmResId falls back to bgm.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void applyBackgroundColor(View view) {
        // backgroundColors holds color resource ids, so each is resolved through Resources before
        // use.
        view.setBackgroundColor(
                view.getResources().getColor(backgroundColors[mode]));
    }

    public int getTopHeight() {
        return topHeights[mode];
    }

    public int getMenuHeight() {
        return menuHeights[mode];
    }

    //일반 테마는 bgm, 할로윈은 bgm3, 크리스마스는 bgm2
    public int getBgmResId() {
        switch (mode) {
            case THEME_HALLOWEEN:
                return R.raw.bgm3;
            case THEME_CHRISTMAS:
                return R.raw.bgm2;
            default:
                return R.raw.bgm;
        }
    }

    public void loadCover(ImageView view) {
        // Unlike the top background, the cover set is chosen from contentMode on each call.
        int source[] = (AppConfig.contentMode == AppConfig.ContentMode.SongMode) ? songCovers : storyCovers;
        ImageLoader.getInstance().displayImage("drawable://"+source[mode], view);
    }

    public void loadTopBackground(ImageView view) {
        ImageLoader.getInstance().displayImage("drawable://"+topBackgrounds[mode], view);
    }

    public void loadBottomBackground(ImageView view) {
        ImageLoader.getInstance().displayImage("drawable://"+bottomBackgrounds[mode], view);
    }

    public void loadMenuBackground(ImageView view) {
        ImageLoader.getInstance().displayImage("drawable://"+menuBackgrounds[mode], view);
    }
}
