/*
 * Scales a view subtree in place by one factor, working depth first from the children up. For each
 * view it scales the padding, any explicit layout width and height, the scroll offset and the
 * margins. For text views, it searches in 0.5-pixel steps for a text size whose measured sample
 * bounds match the scaled bounds. Search results are cached by size and scale, so repeated views
 * skip the measuring.
 */
package kr.co.sysavan.bodlebookiap;

import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

//-------------------------------------------------------------------------------------------------
//뷰스케일러
//-------------------------------------------------------------------------------------------------
public class ViewScaler {
    //=============================================================================================
    //뷰트리 스케일링
    //=============================================================================================
    public static View scaleViewTree(float scale, View v, boolean scaleSelf) {
        boolean isViewGroup = (v instanceof ViewGroup);

        //자식 뷰는 항상 스케일
        if (isViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            int childCount = vg.getChildCount();

            // Children are always scaled with scaleSelf true, whatever was passed for this view,
            // so the flag affects only the root of a call.
            for (int i = 0; i < childCount; i++) {
                View child = vg.getChildAt(i);
                if (child != null)
                    scaleViewTree(scale, child, true);
            }
        }

        // With scaleSelf false, only descendants change; this view's padding, size, margins and
        // text keep their values.
        if (!scaleSelf)
            return v;

        // Casting truncates, so a padding of 15 at scale 1.5 becomes 22.
        v.setPadding((int) (v.getPaddingLeft() * scale),
                (int) (v.getPaddingTop() * scale),
                (int) (v.getPaddingRight() * scale),
                (int) (v.getPaddingBottom() * scale));

        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null)
            return v;

        // Only explicit sizes change; MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 are kept as they
        // are.
        if (lp.width > 0)
            lp.width = (int) (lp.width * scale);

        if (lp.height > 0)
            lp.height = (int) (lp.height * scale);

        //RecyclerView는 스크롤 위치를 스케일하지 않음
        if (isViewGroup && !(v instanceof RecyclerView)) {
            ViewGroup vg = (ViewGroup) v;
            // Any group other than a RecyclerView moves its scroll offset by the same factor.
            vg.scrollTo((int) (vg.getScrollX() * scale), (int) (vg.getScrollY() * scale));
        }

        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.leftMargin = (int) (mlp.leftMargin * scale);
            mlp.topMargin = (int) (mlp.topMargin * scale);
            mlp.rightMargin = (int) (mlp.rightMargin * scale);
            mlp.bottomMargin = (int) (mlp.bottomMargin * scale);
        }

        //-----------------------------------------------------------------------------------------
        //폰트사이즈 계산
        //-----------------------------------------------------------------------------------------
        if (v instanceof TextView)
        {
            TextView tv = (TextView)v;

            float textSize = tv.getTextSize();
            float newTextSize = 0;

            // Sizes and scales are keyed in thousandths: textSize 24.0 at scale 1.5 gives the key
            // (24000, 1500), so values that differ by less than 0.001 share an entry.
            Pair key = Pair.create((int)(textSize*1000), (int)(scale*1000));
            Float possibleSize = textSizeCache.get(key);
            if (possibleSize != null)
            {
                newTextSize = possibleSize;
            }
            else
            {
                newTextSize = textSize;

                Rect bounds = new Rect();
                Paint paint = tv.getPaint();
                String calcText = "가나다text";
                paint.getTextBounds(calcText, 0, calcText.length(), bounds);
                // The target is the sample's measured bounds times the scale; a 200 by 30 sample
                // at scale 0.8 gives 160 by 24.
                int textWidth = (int)(bounds.width() * scale);
                int textHeight = (int)(bounds.height() * scale);

                final float step = 0.5f;
                // This branch shrinks the text when neither dimension grows. Each pass measures
                // the sample at a size 0.5 pixels smaller. The loop stops at the first size that
                // fits within the target and keeps the previous step. At scale exactly 1 the loop
                // never runs, and the size is unchanged.
                if (textWidth <= bounds.width() && textHeight <= bounds.height()) {
                    //폰트 크기를 줄이는 경우
                    while (textWidth < bounds.width() || textHeight < bounds.height()) {
                        //검사하기 전에 줄이고 시작
                        float trySize = newTextSize - step;

                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
                        // 7 is the length of the sample string, so the whole sample is measured.
                        tv.getPaint().getTextBounds("가나다text", 0, 7, bounds);
                        if (textWidth >= bounds.width() && textHeight >= bounds.height())
                            break;

                        newTextSize = trySize;
                    }
                } else {
                    //폰트크기를 늘리는 경우
                    while (textWidth > bounds.width() && textHeight > bounds.height()) {
                        float trySize = newTextSize + step;

                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
                        tv.getPaint().getTextBounds("가나다text", 0, 7, bounds);
                        if (textWidth <= bounds.width() || textHeight <= bounds.height())
                            break;

                        newTextSize = trySize;
                    }
                }

                // Stored in a static map that lives as long as the class, so later views with the
                // same size and scale skip the search.
                textSizeCache.put(key, newTextSize);
            }

            // The search calls setTextSize repeatedly, so this final call is what leaves the
            // chosen size on the view.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
        }

        return v;
    }

    //---------------------------------------------------------------------------------------------
    //폰트사이즈 계산캐시
    //---------------------------------------------------------------------------------------------
    private static HashMap<Pair<Integer, Integer>, Float> textSizeCache = new HashMap<>();
}
