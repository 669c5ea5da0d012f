/*
 * Binds the intro layout: it maps views from the inflated root onto IntroViewBinding's fields and
 * keeps introRoot's constraint ratio equal to the view model's dimension ratio. Setting the view
 * model or calling invalidateAll sets bits in dirtyFlags and requests a rebind. executeBindings
 * then takes and clears the bits under the lock and passes getDimensionRatio to
 * ConstraintBindings.setConstraintRatio. BR.viewModel is the only variable accepted, and no
 * observable fields are watched.
 */
package kr.co.sysavan.bodlebookiap.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.exoplayer2.ui.PlayerView;

import kr.co.sysavan.bodlebookiap.BR;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.binding.ConstraintBindings;
import kr.co.sysavan.bodlebookiap.intro.IntroViewModel;

public class IntroViewBindingImpl extends IntroViewBinding {

    /**
     * No included layouts, so mapBindings receives null for them.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Slots 2 and 3 are found by these ids; slot 0 is the root layout and slot 1 the intro
        // root, so mapBindings is asked for 4 slots.
        sViewsWithIds.put(R.id.iv_intro, 2);
        sViewsWithIds.put(R.id.movie_player_view, 3);

    }
    private final ConstraintLayout rootLayout;
    /**
     * Bit 0x1 marks a new view model and bit 0x2 a full invalidation; either one makes
     * executeBindings apply the dimension ratio.
     */
    private long dirtyFlags = -1L;

    public IntroViewBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private IntroViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the number of observed local fields, which is why onFieldChange has no cases.
        super(bindingComponent, root, 0
                , (ConstraintLayout) bindings[1]
                , (ImageView) bindings[2]
                , (PlayerView) bindings[3]
        );
        // The intro root and root layout are already mapped by this point, so their tags are
        // cleared.
        this.introRoot.setTag(null);
        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        // setRootTag stores this binding on the root view so it can be looked up from that view
        // later.
        setRootTag(root);
        // invalidateAll replaces the initial -1 with 0x2 and schedules the first pass, so the
        // ratio is applied once even before a view model is set, as null.
        invalidateAll();
    }

    @Override
    public void setIntroViewModel(IntroViewModel introViewModel) {
        this.introViewModel = introViewModel;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        // STATE_ACTIVE is the variable id for the view model, and setVariable matches the same id.
        notifyPropertyChanged(BR.viewModel);
        // requestRebind schedules executeBindings instead of running it, so setter calls made
        // before the next frame share one pass.
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setIntroViewModel((IntroViewModel) variable);
        } else {
            // Any other id is reported as not set, so the caller can try another binding.
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so every field change is reported as unhandled.
        switch (localFieldId) {
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are read and cleared under the lock. A change made while binding then marks a new
        // pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        String dimensionRatio = null;
        IntroViewModel introViewModel = this.introViewModel;

        // Example: setIntroViewModel before the first pass leaves 0x2 | 0x1 = 0x3, after it just
        // 0x1; either one passes the 0x3 mask.
        if ((dirtyFlags & 0x3L) != 0) {
            // With no view model the ratio stays null, and null is still passed to
            // setDimensionRatio.
            if (introViewModel != null) {
                dimensionRatio = introViewModel.getDimensionRatio();
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            ConstraintBindings.setConstraintRatio(this.introRoot, dimensionRatio);
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigning rather than OR-ing loses nothing, because 0x2 alone already makes the next
            // pass do all its work.
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
}
