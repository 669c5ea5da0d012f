/*
 * Typed data-binding holder for the movie_ad layout, exposing its cpcAd and adLayout views as
 * fields. Every inflate overload ends in ViewDataBinding.inflateInternal with R.layout.movie_ad,
 * and the shorter overloads fill in DataBindingUtil's default component. The bind overloads wrap a
 * view that is already inflated from that layout.
 */
package kr.co.sysavan.bodlebookiap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import kr.co.sysavan.bodlebookiap.R;

public abstract class MovieAdBinding extends ViewDataBinding {

    public final RelativeLayout cpcAd;
    public final LinearLayout adLayout;

    /**
     * Receives views already found in the inflated tree; localFieldCount is passed through to
     * ViewDataBinding unchanged.
     */
    protected MovieAdBinding(Object bindingComponent, View root, int localFieldCount
            , RelativeLayout cpcAd
            , LinearLayout adLayout
    ) {
        super(bindingComponent, root, localFieldCount);
        this.cpcAd = cpcAd;
        this.adLayout = adLayout;
    }

    public static MovieAdBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static MovieAdBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static MovieAdBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return (MovieAdBinding) ViewDataBinding.inflateInternal(inflater, R.layout.movie_ad, root, attachToRoot, bindingComponent);
    }

    @Deprecated
    public static MovieAdBinding inflate(LayoutInflater inflater, Object bindingComponent) {
        // With a null parent the inflated root gets no layout params from a container and stays
        // detached.
        return (MovieAdBinding) ViewDataBinding.inflateInternal(inflater, R.layout.movie_ad, null, false, bindingComponent);
    }

    @Deprecated
    public static MovieAdBinding bind(View view, Object bindingComponent) {
        // The layout id tells the binder which generated class to build, so the view must come
        // from movie_ad for the cast to hold.
        return (MovieAdBinding) bind(bindingComponent, view, R.layout.movie_ad);
    }

    public static MovieAdBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
}
