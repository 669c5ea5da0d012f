package kr.co.sysavan.sspatcher.popup

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import kr.co.sysavan.sspatcher.Logger
import kotlin.math.min

class ImagePopupView(context: Context, bitmap: Bitmap) :
    RelativeLayout(context) {
    companion object {
        private const val TAG = "DefaultImagePopupView"
        private const val DEFAULT_MARGIN = 0.95f
    }

    private var mScale = 0f

    init {
        // Must run before setupImage and any addClickArea call, since both read mScale.
        mScale = calculateScale(bitmap)
        setupImage(bitmap)
    }

    /**
     * 한 개의 [ImageView] 화면 안에 꽉 차게 추가한다.
     * @param bitmap 보여줄 이미지 비트맵.
     */
    private fun setupImage(bitmap: Bitmap) {
        setBackgroundColor(0)
        val imageView = ImageView(context)
        imageView.setImageBitmap(bitmap)
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        // -1 is MATCH_PARENT, so with FIT_XY the bitmap stretches to the popup's bounds.
        addView(imageView, LayoutParams(-1, -1))
        // Example: a 1000x500 bitmap on a 1080x1920 screen gives scale 1.08, so the popup is
        // 1026x513.
        layoutParams = LayoutParams(
            (bitmap.width * mScale * DEFAULT_MARGIN).toInt(),
            (bitmap.height * mScale * DEFAULT_MARGIN).toInt()
        )
    }

    /**
     * 화면 크기와 이미지 사이즈를 비교해서 팝업 이미지의 실제 배율을 구한다.
     * 화면 너비 대비 이미지 너비와 화면 높이 대비 이미지 높이 비율 중에서 작은 것을 선정한다.
     * @param bitmap 보여줄 이미지 비트맵.
     * @return 배율.
     */
    private fun calculateScale(bitmap: Bitmap): Float {
        val metrics = DisplayMetrics()
        val display: Display?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {     // R=30
            display = context.display
            display?.getRealMetrics(metrics)
        } else {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            display = wm.defaultDisplay
            display!!.getMetrics(metrics)
        }
        return try {
            val size = Point()
            // If the display is null, size stays 0x0 and the scale becomes 0.
            display?.getSize(size)
            min(
                size.x / bitmap.width.toFloat(),
                size.y / bitmap.height.toFloat()
            )
        } catch (e: java.lang.Exception) {
            Logger.log("DefaultImagePopupView", e.toString())
            1.0f
        }
    }

    /**
     * 팝업 비트맵 내 특정 위치를 터치하는 이벤트를 추가한다.
     * @param rect 실제 이미지에서 누를 수 있는 부분의 left, top, right, bottom. 스케일을 적용하지 않은 값이다.
     * @param listener 터치 이벤트.
     */
    fun addClickArea(rect: Rect, listener: OnClickListener?) {
        val view = View(context)
        view.setOnClickListener(listener)
        // The area in view coordinates, scaled as the image is (the caller's Rect stays in bitmap
        // pixels, so showing the popup again gives the same areas).
        val scale = mScale * DEFAULT_MARGIN
        val area = Rect((rect.left * scale).toInt(), (rect.top * scale).toInt(), (rect.right * scale).toInt(),
            (rect.bottom * scale).toInt())
        val params = LayoutParams(
            area.width(),
            area.height()
        )
        params.leftMargin = area.left
        params.topMargin = area.top
        addView(view, params)
    }
}
