/*
 * Draws a bitmap that SSImageManager shares among drawables by key, scaled into the drawable's
 * bounds. create takes a reference from the manager, then uses a cached bitmap, a background load
 * whose answer arrives through updateBitmap, or a load done on the spot. draw asks for a reload
 * when the manager has recycled the bitmap. release, which finalization also runs, hands the
 * reference back exactly once.
 */
package kr.co.sysavan.halib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A drawable whose bitmap lives in an SSImageManager entry. It holds one reference to the entry, draws
 * the bitmap once it is loaded (updateBitmap), loads it again when the manager has freed it, and gives its
 * reference back when it is released or collected.
 */
public class SSImageDrawable extends Drawable {
    private final SSImageManager manager;
    private final SSImageManager.RefBitmap ref;
    private final boolean recycleIfRefZero;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;
    private boolean released;

    /**
     * A drawable of a bitmap resource, shared through the manager under the resource's id. With
     * loadInBackground the bitmap is read on the manager's loader and shows when it is ready; otherwise at
     * once. recycleIfRefZero frees the bitmap when its last holder releases it.
     */
    public static SSImageDrawable create(SSImageManager manager, final Resources res, final int resId,
                                         boolean loadInBackground, boolean recycleIfRefZero) {
        // The key is "res:" plus the id, for example "res:42" for id 42, so all drawables of one
        // resource share an entry; the lambda decodes the resource.
        SSImageManager.RefBitmap ref = manager.alloc("res:" + resId, r -> BitmapFactory.decodeResource(res, resId));
        SSImageDrawable drawable = new SSImageDrawable(manager, ref, recycleIfRefZero);
        Bitmap cached = ref.getBitmap();
        // A recycled cached bitmap can't be drawn, so it counts as absent and is loaded again.
        if (cached != null && !cached.isRecycled()) {
            drawable.updateBitmap(cached, false);
        } else if (loadInBackground) {
            // Whatever loadBitmapCallBack returns now is shown, and this drawable is handed over
            // as the target of the later answer.
            drawable.updateBitmap(manager.loadBitmapCallBack(ref, drawable), false);
        } else {
            drawable.updateBitmap(manager.loadBitmap(ref), true);
        }
        return drawable;
    }

    public SSImageDrawable(SSImageManager manager, SSImageManager.RefBitmap ref, boolean recycleIfRefZero) {
        this.manager = manager;
        this.ref = ref;
        this.recycleIfRefZero = recycleIfRefZero;
    }

    /** The manager's answer for this drawable's entry: the loaded bitmap, or null when loading failed. */
    public void updateBitmap(Bitmap newBitmap, boolean loaded) {
        Bitmap old = bitmap;
        bitmap = newBitmap;
        // Only a first bitmap or a change of size counts. For example, 100x80 replaced by 100x80
        // only redraws, while null or 100x80 replaced by 200x160 also resets the ImageView. A null
        // new bitmap never triggers the reset.
        boolean resized = newBitmap != null && (old == null
                || old.getWidth() != newBitmap.getWidth() || old.getHeight() != newBitmap.getHeight());
        Callback callback = getCallback();
        if (resized && callback instanceof ImageView) {
            // an ImageView sizes a drawable when it is set: set it again now that its size is known
            ImageView view = (ImageView) callback;
            view.setImageDrawable(null);
            view.setImageDrawable(this);
        }
        invalidateSelf();
    }

    public void release() {
        // The flag is checked and set under the lock, so an explicit release and the finalizer,
        // which runs on its own thread, return the reference only once.
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
        }
        bitmap = null;
        manager.release(ref, recycleIfRefZero);
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap b = bitmap;
        if (b != null && b.isRecycled() && !released) {
            // the manager freed it to stay in its budget: load it again
            b = manager.loadBitmapCallBack(ref, this);
            bitmap = b;
        }
        // A recycled bitmap is skipped because drawing it throws; nothing is drawn until a load
        // arrives.
        if (b != null && !b.isRecycled()) {
            canvas.drawBitmap(b, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        Bitmap b = bitmap;
        // -1 tells a view that the drawable has no size yet, so it fills whatever bounds it is
        // given.
        return b == null ? -1 : b.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        Bitmap b = bitmap;
        return b == null ? -1 : b.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, since the bitmap or the alpha may leave pixels see-through.
        return PixelFormat.TRANSLUCENT;
    }
}
