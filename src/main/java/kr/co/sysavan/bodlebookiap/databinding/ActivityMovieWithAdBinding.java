/*
 * Binds the activity_movie_with_ad layout, which includes the movie_ad and activity_movie layouts.
 * Each included layout is exposed as its own child binding, next to a MoviePlaybackViewModel. The
 * static inflate and bind methods mirror ActivityMovieBinding's but use the activity_movie_with_ad
 * layout id. ActivityMovieWithAdBindingImpl supplies the children and forwards the view model into
 * activityMovie.
 */
package kr.co.sysavan.bodlebookiap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.movie.MoviePlaybackViewModel;

public abstract  class ActivityMovieWithAdBinding extends ViewDataBinding {
    /**
     * Child binding for the included movie_ad layout; set by the constructor and never replaced.
     */
    public final MovieAdBinding movieAd;
    /**
     * Child binding for the included activity_movie layout; it receives this binding's view model
     * when bindings run.
     */
    public final ActivityMovieBinding activityMovie;

    @Bindable
    protected MoviePlaybackViewModel movieViewModel;

    /**
     * _localFieldCount is the number of observed fields; ActivityMovieWithAdBindingImpl passes 2,
     * one for each child binding.
     */
    protected ActivityMovieWithAdBinding(Object _bindingComponent, View _root, int _localFieldCount, MovieAdBinding movieAd, ActivityMovieBinding activityMovie) {
        super(_bindingComponent, _root, _localFieldCount);
        this.movieAd = movieAd;
        this.activityMovie = activityMovie;
    }

    public abstract void setMovieViewModel(MoviePlaybackViewModel movieViewModel);

    public MoviePlaybackViewModel getMovieViewModel() {
        return movieViewModel;
    }

    /**
     * Inflates with no parent and the default component.
     */
    public static ActivityMovieWithAdBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static ActivityMovieWithAdBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityMovieWithAdBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object _component) {
        return (ActivityMovieWithAdBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_movie_with_ad, root, attachToRoot, _component);
    }

    @Deprecated
    public static ActivityMovieWithAdBinding inflate(LayoutInflater inflater, Object _component) {
        return (ActivityMovieWithAdBinding) ViewDataBinding
            .inflateInternal(inflater, R.layout.activity_movie_with_ad, null, false, _component);
    }

    @Deprecated
    public static ActivityMovieWithAdBinding bind(View view, Object _component) {
        return (ActivityMovieWithAdBinding)bind(_component, view, R.layout.activity_movie_with_ad);
    }

    public static ActivityMovieWithAdBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
}
