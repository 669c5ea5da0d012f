/*
 * Binds the activity_movie layout to typed view fields and holds the MoviePlaybackViewModel for
 * that screen. The static inflate and bind methods all end in ViewDataBinding's inflateInternal or
 * bind, using the activity_movie layout id. ActivityMovieBindingImpl supplies the constructor
 * arguments and implements the view-model setter.
 */
package kr.co.sysavan.bodlebookiap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.exoplayer2.ui.PlayerView;

import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.movie.MoviePlaybackViewModel;

public abstract  class ActivityMovieBinding extends ViewDataBinding {
    public final View controlBar;
    public final ConstraintLayout naviControlLayout;
    public final View naviControl;
    public final ImageView screenshotView;
    public final ImageView touchView;
    public final PlayerView moviePlayerView;
    public final RelativeLayout touchArea;

    /**
     * Protected so the subclass setter can assign it; getMovieViewModel reads it back, and it is
     * null until set.
     */
    @Bindable
    protected MoviePlaybackViewModel movieViewModel;

    /**
     * Each view argument is kept as a public final field, so callers reach the views without
     * findViewById; _localFieldCount tells the base class how many observable fields to track.
     */
    protected ActivityMovieBinding(Object _bindingComponent, View _root, int _localFieldCount, View controlBar, ConstraintLayout naviControlLayout, View naviControl, ImageView screenshotView, ImageView touchView, PlayerView moviePlayerView, RelativeLayout touchArea) {
        super(_bindingComponent, _root, _localFieldCount);
        this.controlBar = controlBar;
        this.naviControlLayout = naviControlLayout;
        this.naviControl = naviControl;
        this.screenshotView = screenshotView;
        this.touchView = touchView;
        this.moviePlayerView = moviePlayerView;
        this.touchArea = touchArea;
    }

    public abstract void setMovieViewModel(MoviePlaybackViewModel movieViewModel);

    public MoviePlaybackViewModel getMovieViewModel() {
        return movieViewModel;
    }

    /**
     * Uses the default DataBindingComponent and no parent, so the inflated root is not attached
     * anywhere.
     */
    public static ActivityMovieBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * When attachToRoot is true the layout is added to root; otherwise root only supplies layout
     * parameters.
     */
    public static ActivityMovieBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityMovieBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object _component) {
        return (ActivityMovieBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_movie, root, attachToRoot, _component);
    }

    @Deprecated
    public static ActivityMovieBinding inflate(LayoutInflater inflater, Object _component) {
        return (ActivityMovieBinding) ViewDataBinding
            .inflateInternal(inflater, R.layout.activity_movie, null, false, _component);
    }

    @Deprecated
    public static ActivityMovieBinding bind(View view, Object _component) {
        // Wraps an existing view tree inflated from activity_movie instead of inflating a new one.
        return (ActivityMovieBinding)bind(_component, view, R.layout.activity_movie);
    }

    public static ActivityMovieBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
}
