/*
 * Binds the movie ad layout, which holds views only: cpcAd is found by its id and adLayout is the
 * root. With no variables and no observed fields, the dirty flag serves only the rebind cycle:
 * invalidateAll sets it and executeBindings clears it without touching a view.
 */
package kr.co.sysavan.bodlebookiap.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import kr.co.sysavan.bodlebookiap.R;

public class MovieAdBindingImpl extends MovieAdBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Only ad_cpc needs an id lookup. Slot 0 is the root LinearLayout, so 2 slots are mapped
        // in all.
        sViewsWithIds.put(R.id.ad_cpc, 1);

    }

    /**
     * Starts with every bit set; the constructor's invalidateAll at once narrows it to 0x1.
     */
    private long dirtyFlags = -1L;

    public MovieAdBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private MovieAdBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // cpcAd comes from slot 1 and adLayout from slot 0, which is the root.
        super(bindingComponent, root, 0
                , (RelativeLayout) bindings[1]
                , (LinearLayout) bindings[0]
        );
        // ad_cpc was found by id rather than by a binding tag, so only the root's tag is cleared.
        this.adLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns true for every id, although this binding stores no variables.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so any field change is reported as unhandled.
        switch (localFieldId) {
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings() {
        // There is nothing to bind. Clearing the flag makes hasPendingBindings return false.
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any nonzero value would do: the only reader is hasPendingBindings, which tests for
            // nonzero.
            dirtyFlags = 0x1L;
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
