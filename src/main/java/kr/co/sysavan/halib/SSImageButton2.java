/*
 * Extends the state-tinted button so that only touch is tinted by default, a disabled button is
 * drawn at reduced alpha instead of tinted, and an optional listener can take over a state. On
 * each drawable-state change the parent's filter logic runs first, then this override resets alpha
 * and filter and decides again, so its result is what shows. The listener is consulted before any
 * default tinting.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

/**
 * SSImageView 에 다음 기능들이 추가됨.
 * <br/>
 * - 터치 색상 지정<br/>
 * - Drawable 상태의 색상 변경 방법 제어
 */
public final class SSImageButton2 extends SSImageButton {

    private SSImageButton2.OnDrawableStateChanged mOnDrawableStateChangedListener;

    public SSImageButton2(Context context) {
        this(context, null, 0);
    }

    public SSImageButton2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SSImageButton2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // These run after super has read any XML tints, so they replace the touch, disabled and
        // selected attribute values.
        this.setTintAlongState(STATE_TOUCH, 1728053247); // 기본값: 반투명한 흰색
        this.setTintAlongState(STATE_DISABLED, 0);
        this.setTintAlongState(STATE_SELECTED, 0);
    }

    public final OnDrawableStateChanged getMOnDrawableStateChangedListener() {
        return this.mOnDrawableStateChangedListener;
    }

    public final void setMOnDrawableStateChangedListener(OnDrawableStateChanged listener) {
        this.mOnDrawableStateChangedListener = listener;
    }

    @Override
    protected void drawableStateChanged() {
        int stateIndex = STATE_NORMAL;
        super.drawableStateChanged();
        int[] drawableState = this.getDrawableState();
        boolean pressed = false;
        boolean selected = false;
        boolean enabled = false;

        for (int stateAttr : drawableState) {
            if (stateAttr == android.R.attr.state_enabled) {
                enabled = true;
            } else if (stateAttr == android.R.attr.state_pressed) {
                pressed = true;
            } else if (stateAttr == android.R.attr.state_selected) {
                selected = true;
            }
        }

        if (!enabled) {
            stateIndex = STATE_DISABLED;
        } else {
            if (selected) {
                stateIndex = STATE_SELECTED;
            }
            if (pressed) {
                stateIndex = STATE_TOUCH;
            }
        }

        // Clears whatever the previous state or the parent's pass left behind before the listener
        // or the default tinting acts.
        this.setAlpha(255);
        this.setColorFilter(null);
        boolean needTinted = mOnDrawableStateChangedListener == null || !mOnDrawableStateChangedListener.onDrawableStateChanged(this, stateIndex);
        if (needTinted) {
            int tint = this.getTintAlongState(stateIndex);
            if (stateIndex == STATE_DISABLED) {
                // (int) (255 * 0.3) is 76.
                this.setAlpha((int) (255 * 0.3));
            } else {
                this.setAlpha(255);
                if (tint != 0) {
                    this.applyColorFilter(this.getTintAlongState(stateIndex), PorterDuff.Mode.SRC_ATOP);
                    // Returns early so the filter just applied is not cleared by the line below.
                    return;
                }
            }
            this.setColorFilter(null);
        }
    }


    public interface OnDrawableStateChanged {
        /**
         * Called after alpha and filter are reset, with one of the STATE_ indexes. Return true to
         * keep whatever the listener applied and skip the default tinting.
         */
        public boolean onDrawableStateChanged(SSImageButton2 button, int state);
    }
}
