/*
 * Concrete binding for activity_movie_with_ad that wires the two included layouts in as child
 * bindings and keeps them in step with this one. A four-bit dirty word records what changed: 0x1
 * and 0x2 mark changes reported by the movie_ad and activity_movie children, 0x4 a new view model,
 * and 0x8 a full invalidation. Invalidation, pending checks, the lifecycle owner and binding
 * execution all pass down to both children. executeBindings forwards the view model into
 * activityMovie only when bit 0x4 or 0x8 is set.
 */
package kr.co.sysavan.bodlebookiap.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import kr.co.sysavan.bodlebookiap.BR;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.movie.MoviePlaybackViewModel;

public class ActivityMovieWithAdBindingImpl extends ActivityMovieWithAdBinding  {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Four slots: the include in slot 0 (the root) places the movie_ad binding in slot 2, and
        // the include in slot 1 places activity_movie in slot 3.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(0
            , new String[] {"movie_ad"}
            , new int[] {2}
            , new int[] {kr.co.sysavan.bodlebookiap.R.layout.movie_ad});
        sIncludes.setIncludes(1
            , new String[] {"activity_movie"}
            , new int[] {3}
            , new int[] {kr.co.sysavan.bodlebookiap.R.layout.activity_movie});
        // No views are looked up by id; every slot comes from the root, the container or an
        // include.
        sViewsWithIds = null;
    }
    // views
    private final ConstraintLayout rootLayout;
    private final ConstraintLayout activityMovieLayout;

    public ActivityMovieWithAdBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ActivityMovieWithAdBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 local fields let onFieldChange observe the two children as field ids 0 and 1.
        super(bindingComponent, root, 2
            , (MovieAdBinding) bindings[2]
            , (ActivityMovieBinding) bindings[3]
        );
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.activityMovieLayout = (ConstraintLayout) bindings[1];
        this.activityMovieLayout.setTag(null);
        setContainedBinding(movieAd);
        setContainedBinding(activityMovie);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x8L;
        }
        // The children are invalidated too, so a full refresh reruns their bindings as well.
        movieAd.invalidateAll();
        activityMovie.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in either child counts as pending here.
        if (movieAd.hasPendingBindings()) {
            return true;
        }
        if (activityMovie.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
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
        this.movieViewModel = movieViewModel;
        synchronized(this) {
            // Bit 0x4 makes the next executeBindings pass the model to activityMovie.
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        movieAd.setLifecycleOwner(lifecycleOwner);
        activityMovie.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeMovieAd((MovieAdBinding) object, fieldId);
            case 1 :
                return onChangeActivityMovie((ActivityMovieBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeMovieAd(MovieAdBinding MovieAd, int fieldId) {
        // Only field id BR._all counts as a change. Returning true schedules a
        // rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same rule as onChangeMovieAd, but it records bit 0x2 for the activity_movie child.
     */
    private boolean onChangeActivityMovie(ActivityMovieBinding ActivityMovie, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and cleared under the lock, so changes made while bindings run
            // set fresh bits for the next pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        MoviePlaybackViewModel movieViewModel = this.movieViewModel;
        // 0xc covers 0x4 and 0x8: flags of 0x4 forward the model, while 0x1 alone skips forwarding
        // but still runs both children.
        if ((dirtyFlags & 0xcL) != 0) {
                this.activityMovie.setMovieViewModel(movieViewModel);
        }
        executeBindingsOn(movieAd);
        executeBindingsOn(activityMovie);
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
