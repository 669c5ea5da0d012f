/*
 * An image button that tints its drawable with one of four colors, chosen from the view's current
 * drawable state: normal, touched, disabled or selected. Colors are kept in an array indexed by
 * the STATE_ constants. The constructor can override each color from the SSTintState attributes,
 * and setTintAlongState reruns drawableStateChanged so a new color shows at once. The color filter
 * is applied or cleared only when the chosen color differs from the one picked on the previous
 * run, and a color of 0 means no tint.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

/**
 * 1. Can have selected state
 * 2. Can have tint color for states
 *
 */
public class SSImageButton extends SSImageView {

    public static final Companion Companion = new Companion();
    public static final int STATE_NORMAL = 0;
    public static final int STATE_TOUCH = 1;
    public static final int STATE_DISABLED = 2;
    public static final int STATE_SELECTED = 3;

    /**
     * Needs at least four entries, one per STATE_ constant. Normal and selected start at 0 (no
     * tint), while touch and disabled start with nonzero colors.
     */
    private int[] arrTintColor = new int[]{0, 1711276032, -1432313696, 0};
    /**
     * Starts at 0, so if the first state's color is also 0, the filter is left untouched.
     */
    private int prevTintColor;

    public SSImageButton(Context context) {
        super(context);
    }

    public SSImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SSImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            // Each attribute falls back to the color already in the array, so an unset attribute
            // keeps its default.
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SSTintState, defStyle, 0);
            this.setTintAlongState(STATE_NORMAL, array.getColor(R.styleable.SSTintState_tintNormal, this.getTintAlongState(STATE_NORMAL)));
            this.setTintAlongState(STATE_TOUCH, array.getColor(R.styleable.SSTintState_tintTouch, this.getTintAlongState(STATE_TOUCH)));
            this.setTintAlongState(STATE_DISABLED, array.getColor(R.styleable.SSTintState_tintDisabled, this.getTintAlongState(STATE_DISABLED)));
            this.setTintAlongState(STATE_SELECTED, array.getColor(R.styleable.SSTintState_tintSelected, this.getTintAlongState(STATE_SELECTED)));
            array.recycle();
        }

    }

    /**
     * A state outside 0 to 3, or beyond a shorter array set through setArrTintColor, throws
     * ArrayIndexOutOfBoundsException.
     */
    public final int getTintAlongState(int state) {
        return this.arrTintColor[state];
    }

    public final void setTintAlongState(int state, int color) {
        this.arrTintColor[state] = color;
        this.drawableStateChanged();
    }

    @Override
    protected void drawableStateChanged() {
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

        // pressed takes precedence over selected; disabled over both
        int state;
        // Example: an enabled, pressed and selected button ends up as STATE_TOUCH.
        if (!enabled) {
            state = STATE_DISABLED;
        } else if (pressed) {
            state = STATE_TOUCH;
        } else if (selected) {
            state = STATE_SELECTED;
        } else {
            state = STATE_NORMAL;
        }

        int tint = this.getTintAlongState(state);
        // Skips filter work when the state changes but its color does not, for example normal to
        // selected while both are 0.
        if (this.prevTintColor != tint) {
            if (tint == 0) {
                this.setColorFilter(null);
            } else {
                this.applyColorFilter(this.getTintAlongState(state), PorterDuff.Mode.SRC_ATOP);
            }
        }

        this.prevTintColor = tint;
    }

    /**
     * Returns the live array, so writing into it changes the colors without rerunning
     * drawableStateChanged.
     */
    public final int[] getArrTintColor() {
        return this.arrTintColor;
    }

    public final void setArrTintColor(int[] arrTintColor) {
        this.arrTintColor = arrTintColor;
    }

    public final int getPrevTintColor() {
        return this.prevTintColor;
    }

    public final void setPrevTintColor(int prevTintColor) {
        this.prevTintColor = prevTintColor;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
