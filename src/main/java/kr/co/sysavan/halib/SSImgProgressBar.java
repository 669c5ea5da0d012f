/*
 * Draws a horizontal progress bar from up to six bitmaps: left, middle and right slices of an
 * empty track, and the same three slices of a filled track drawn over it. Each end slice is scaled
 * to the view height with its aspect ratio kept, and the middle slice stretches across the width
 * left between the ends. The filled layer is clipped to progressPos / progressMax of the view
 * width, so progress reveals more of the filled images rather than resizing them. Images, max and
 * progress come from SSImgProgressBar attributes or setters; setMax and setProgress redraw, while
 * the plain property setters only store the value.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

public final class SSImgProgressBar extends View {

    private BitmapDrawable img_el;
    private BitmapDrawable img_em;
    private BitmapDrawable img_er;
    private BitmapDrawable img_fl;
    private BitmapDrawable img_fm;
    private BitmapDrawable img_fr;
    /**
     * Divisor for the fill width; a value of 0 or less draws no fill at all.
     */
    private int progressMax;
    private int progressPos;
    private Paint paint;

    public final BitmapDrawable getImg_el() {
        return this.img_el;
    }

    public final void setImg_el(BitmapDrawable img) {
        this.img_el = img;
    }

    public final BitmapDrawable getImg_em() {
        return this.img_em;
    }

    public final void setImg_em(BitmapDrawable img) {
        this.img_em = img;
    }

    public final BitmapDrawable getImg_er() {
        return this.img_er;
    }

    public final void setImg_er(BitmapDrawable img) {
        this.img_er = img;
    }

    public final BitmapDrawable getImg_fl() {
        return this.img_fl;
    }

    public final void setImg_fl(BitmapDrawable img) {
        this.img_fl = img;
    }

    public final BitmapDrawable getImg_fm() {
        return this.img_fm;
    }

    public final void setImg_fm(BitmapDrawable img) {
        this.img_fm = img;
    }

    public final BitmapDrawable getImg_fr() {
        return this.img_fr;
    }

    public final void setImg_fr(BitmapDrawable img) {
        this.img_fr = img;
    }

    public final int getProgressMax() {
        return this.progressMax;
    }

    public final void setProgressMax(int progressMax) {
        this.progressMax = progressMax;
    }

    public final int getProgressPos() {
        return this.progressPos;
    }

    /**
     * Unlike setProgress, this does not call invalidate, so the new value shows only after the
     * next redraw.
     */
    public final void setProgressPos(int progressPos) {
        this.progressPos = progressPos;
    }

    public final Paint getPaint() {
        return this.paint;
    }

    public final void setPaint(Paint paint) {
        this.paint = paint;
    }

    public final int getMax() {
        return this.progressMax;
    }

    public final void setMax(int maxVal) {
        this.progressMax = maxVal;
        this.invalidate();
    }

    public final void setProgress(int value) {
        this.progressPos = value;
        this.invalidate();
    }

    /**
     * Example: a 20x40 bitmap in an 80-pixel-tall view gets a width of 40. A missing image takes
     * no width.
     */
    protected final int getResizedWidth(BitmapDrawable img) {
        return img == null ? 0 : img.getBitmap().getWidth() * this.getHeight() / img.getBitmap().getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = this.getHeight();
        int elWidth = this.getResizedWidth(this.img_el);
        int erWidth = this.getResizedWidth(this.img_er);
        int flWidth = this.getResizedWidth(this.img_fl);
        int frWidth = this.getResizedWidth(this.img_fr);
        Bitmap bitmap;
        Rect rect;
        // Empty track: the left cap sits at the left edge, the middle runs from the end of the
        // left cap to the start of the right cap, and the right cap ends at the right edge.
        if (this.img_el != null) {
            bitmap = this.img_el.getBitmap();
            rect = new Rect(0, 0, elWidth, height);
            canvas.drawBitmap(bitmap, (Rect) null, rect, this.paint);
        }

        if (this.img_em != null) {
            bitmap = this.img_em.getBitmap();
            rect = new Rect(elWidth, 0, this.getWidth() - erWidth, height);
            canvas.drawBitmap(bitmap, (Rect) null, rect, this.paint);
        }

        if (this.img_er != null) {
            bitmap = this.img_er.getBitmap();
            rect = new Rect(this.getWidth() - erWidth, 0, this.getWidth(), height);
            canvas.drawBitmap(bitmap, (Rect) null, rect, this.paint);
        }

        // save/restore keeps the progress clip from affecting anything drawn after this layer.
        canvas.save();
        // clip the filled part to the current progress
        rect = new Rect(0, 0, this.progressMax > 0 ? this.progressPos * this.getWidth() / this.progressMax : 0, height);
        // Example: progress 30 of max 100 in a 200-pixel-wide view clips at x = 60. A progress
        // above max gives a clip wider than the view, so the whole filled track shows.
        canvas.clipRect(rect);
        // Filled slices use their own cap widths, so they line up with the empty track only when
        // the matching caps have the same aspect ratio.
        if (this.img_fl != null) {
            bitmap = this.img_fl.getBitmap();
            rect = new Rect(0, 0, flWidth, height);
            canvas.drawBitmap(bitmap, (Rect) null, rect, this.paint);
        }

        if (this.img_fm != null) {
            bitmap = this.img_fm.getBitmap();
            rect = new Rect(flWidth, 0, this.getWidth() - frWidth, height);
            canvas.drawBitmap(bitmap, (Rect) null, rect, this.paint);
        }

        if (this.img_fr != null) {
            bitmap = this.img_fr.getBitmap();
            rect = new Rect(this.getWidth() - frWidth, 0, this.getWidth(), height);
            canvas.drawBitmap(bitmap, (Rect) null, rect, this.paint);
        }

        canvas.restore();
    }

    public SSImgProgressBar(Context context) {
        super(context);
        this.progressMax = 1;
        // Max starts at 1, the same value the XML constructor falls back to.
        this.paint = new Paint(7);
    }

    public SSImgProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SSImgProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.progressMax = 1;
        this.paint = new Paint(7);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SSImgProgressBar, defStyle, 0);
        // A set attribute must be a bitmap drawable for the cast to succeed; an unset one gives
        // null, and that slice is skipped when drawing.
        this.img_el = (BitmapDrawable) array.getDrawable(R.styleable.SSImgProgressBar_progressDrawable_el);
        this.img_em = (BitmapDrawable) array.getDrawable(R.styleable.SSImgProgressBar_progressDrawable_em);
        this.img_er = (BitmapDrawable) array.getDrawable(R.styleable.SSImgProgressBar_progressDrawable_er);
        this.img_fl = (BitmapDrawable) array.getDrawable(R.styleable.SSImgProgressBar_progressDrawable_fl);
        this.img_fm = (BitmapDrawable) array.getDrawable(R.styleable.SSImgProgressBar_progressDrawable_fm);
        this.img_fr = (BitmapDrawable) array.getDrawable(R.styleable.SSImgProgressBar_progressDrawable_fr);
        this.progressMax = array.getInt(R.styleable.SSImgProgressBar_android_max, 1);
        this.progressPos = array.getInt(R.styleable.SSImgProgressBar_android_progress, 0);
        array.recycle();
    }
}
