/*
 * Tests SSImageManager, which loads bitmaps for SSImageDrawable and keeps them in a map keyed by
 * source, such as "res:" plus a resource id, while counting the pixels in use. The first test uses
 * the shared instance as a view would: the drawable has no size until the bitmap arrives in the
 * background, and a second drawable of the same resource is sized at once from the cache. The
 * second test uses a private manager with a tiny pixel limit to show that unreferenced bitmaps are
 * recycled and dropped from the map when a new load exceeds the limit, and that a loader which
 * throws leaves the drawable without a bitmap.
 */
package kr.co.sysavan.halib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.sysavan.sspatcher.Pump;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class SSImageManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Resources res = activity.getResources();

    /** As the gift dialog does: the image view shows the resource once the manager has loaded it; a second user shares it. */
    @Test
    public void imageLoadsInTheBackgroundAndIsSharedFromTheCache() throws Exception {
        SSImageManager manager = SSImageManager.Companion.getInstance();
        SSImageView view = new SSImageView(activity);
        // With both flags true the drawable has no bitmap right after creation, which is why its
        // width is -1 until the background load ends; the second test passes false, false and gets
        // its size at once.
        SSImageDrawable drawable = SSImageDrawable.create(manager, res, R.drawable.popup_r, true, true);
        view.setImageDrawable(drawable);
        assertEquals(-1, drawable.getIntrinsicWidth());

        // Pump.until keeps the loopers running until the condition holds and reports whether it
        // did in time.
        assertTrue(Pump.until(() -> drawable.getIntrinsicWidth() != -1));

        // The view keeps the same drawable object; the loaded bitmap is filled into it in place.
        assertSame(drawable, view.getDrawable());
        assertEquals(240, drawable.getIntrinsicWidth());
        assertEquals(360, drawable.getIntrinsicHeight());
        // A second drawable of the same resource has its size immediately because the bitmap is
        // already in the manager's map.
        assertEquals(240, SSImageDrawable.create(manager, res, R.drawable.popup_r, true, true).getIntrinsicWidth());
    }

    @Test
    public void overTheBudgetUnreferencedBitmapsAreFreedAndFailedLoadsGiveNothing() throws Exception {
        SSImageManager manager = new SSImageManager();
        // A limit of 100 pixels is below both bitmaps used here, so any unreferenced bitmap is
        // freed as soon as another one loads.
        manager.setRecyclePixelLimit(100);
        File png = new File(activity.getCacheDir(), "made.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        SSImageDrawable first = SSImageDrawable.create(manager, res, R.drawable.popup_r, false, false);
        assertEquals(240, first.getIntrinsicWidth());
        // The resource bitmap is stored under the key "res:" plus its id; the reference is kept to
        // check recycling after eviction.
        SSImageManager.RefBitmap firstRef = manager.getKey2Entry().get("res:" + R.drawable.popup_r);
        Bitmap firstBitmap = firstRef.getBitmap();
        // Releasing the only drawable leaves the 240 by 360 bitmap unreferenced, so it may be
        // freed.
        first.release();

        SSImageManager.RefBitmap file = manager.alloc("file", ref -> BitmapFactory.decodeFile(png.getPath()));
        // loadBitmap runs the loader given to alloc and returns its bitmap directly.
        Bitmap loaded = manager.loadBitmap(file);

        assertEquals(20, loaded.getWidth());
        assertTrue(firstBitmap.isRecycled());
        assertFalse(manager.getKey2Entry().containsKey("res:" + R.drawable.popup_r));
        // Only the 20 by 10 bitmap is counted now: 20 × 10 = 200 pixels, the 86400 of the freed
        // one having been removed.
        assertEquals(200, manager.getUsedPixels().get());

        // This loader always throws, so the load must fail without leaving a bitmap behind.
        SSImageManager.RefBitmap unreadable = manager.alloc("unreadable", ref -> {
            throw new IllegalStateException("unreadable");
        });
        SSImageDrawable broken = new SSImageDrawable(manager, unreadable, true);
        // The callback that delivers the result to the drawable is passed to updateBitmap, as the
        // manager would do for a background load.
        broken.updateBitmap(manager.loadBitmapCallBack(unreadable, broken), false);
        // Runs the callback that was posted to the main looper, so the failure has been handled
        // before the size is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, broken.getIntrinsicWidth());
    }
}
