/*
 * Draws a square, centred, styled label in an album row. It holds a string resource for normal
 * mode and one for select mode, and swaps between them. The width is widthCells times
 * album_cell_size and the height is one cell, so with a 120 px cell and widthCells 1 the button is
 * 120 × 120 px.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.sysavan.bodlebookiap.R;

/**
 * A button cell of the album list; its label follows the list's select mode.
 */
public class AlbumButtonView extends TextView {
    /**
     * Adds no methods to the View listener types; these are only named types for album button
     * listeners.
     */
    public interface ClickListener extends View.OnClickListener {
    }

    public interface LongClickListener extends View.OnLongClickListener {
    }

    private final int normalText;
    private final int selectText;

    public AlbumButtonView(Context context, int normalText, int selectText, int widthCells) {
        super(context);
        this.normalText = normalText;
        this.selectText = selectText;
        int cell = getResources().getDimensionPixelSize(R.dimen.album_cell_size);
        // The parent must be a LinearLayout for these layout params to apply.
        setLayoutParams(new LinearLayout.LayoutParams(cell * widthCells, cell));
        setGravity(Gravity.CENTER);
        setTextColor(getResources().getColor(R.color.album_button_text, null));
        setBackgroundResource(R.drawable.album_button_bg);
        setText(normalText);
    }

    public void setSelectMode(boolean selectMode) {
        setText(selectMode ? selectText : normalText);
    }
}
