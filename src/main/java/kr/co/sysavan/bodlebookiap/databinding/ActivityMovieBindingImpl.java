/*
 * Concrete binding for activity_movie. It collects the layout's views into a slot array once,
 * passes them to ActivityMovieBinding, and tracks pending work in a dirty-flag word guarded by the
 * instance lock. No bindings run here: executeBindings only clears the flags, and the view model
 * is stored without triggering a rebind.
 */
package kr.co.sysavan.bodlebookiap.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.exoplayer2.ui.PlayerView;

import kr.co.sysavan.bodlebookiap.BR;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.movie.MoviePlaybackViewModel;

public class ActivityMovieBindingImpl extends ActivityMovieBinding  {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the bindings array, e.g. R.id.cl_control lands in slot 2
     * and becomes controlBar.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.cl_control, 2);
        sViewsWithIds.put(R.id.cl_navi_control, 3);
        sViewsWithIds.put(R.id.movie_player_view, 4);
        sViewsWithIds.put(R.id.iv_screenshot, 5);
        sViewsWithIds.put(R.id.rl_touch, 6);
        sViewsWithIds.put(R.id.iv_touch, 7);
    }
    // views
    private final ConstraintLayout rootLayout;

    public ActivityMovieBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Eight slots: 0 is the root, 1 is passed as naviControlLayout, and 2 to 7 hold the
        // id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ActivityMovieBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (View) bindings[2]
            , (ConstraintLayout) bindings[1]
            , (View) bindings[3]
            , (ImageView) bindings[5]
            , (ImageView) bindings[7]
            , (PlayerView) bindings[4]
            , (RelativeLayout) bindings[6]
        );
        // The tag is cleared once the view has been taken into its slot.
        this.naviControlLayout.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the only flag this binding sets; any nonzero value makes
                // hasPendingBindings return true.
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // The view model's variable id is BR.viewModel. Any other id returns false so
        // the caller knows the value was not taken.
        if (BR.viewModel == variableId) {
            setMovieViewModel((MoviePlaybackViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
        public void setMovieViewModel(MoviePlaybackViewModel movieViewModel) {
        // Only stores the model: no flag is set and no change is notified, since nothing in
        // executeBindings reads it.
        this.movieViewModel = movieViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so field changes never schedule a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags under the lock marks the binding as up to date for
            // hasPendingBindings.
            this.dirtyFlags = 0;
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
