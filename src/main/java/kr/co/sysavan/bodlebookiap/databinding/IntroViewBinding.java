/*
 * Binds the intro_view layout, exposing its root ConstraintLayout, an image view and an ExoPlayer
 * PlayerView as fields, and holds an IntroViewModel. The static inflate and bind methods all
 * resolve through ViewDataBinding with the intro_view layout id. setIntroViewModel is abstract, so
 * the concrete binding decides how the model is stored.
 */
package kr.co.sysavan.bodlebookiap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.exoplayer2.ui.PlayerView;

import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.intro.IntroViewModel;

public abstract  class IntroViewBinding extends ViewDataBinding {
    public final ConstraintLayout introRoot;
    public final ImageView introImage;
    public final PlayerView introPlayer;

    /**
     * Protected so the subclass setter can assign it; getIntroViewModel returns it, and it is null
     * until set.
     */
    @Bindable
    protected IntroViewModel introViewModel;

    /**
     * _localFieldCount is the number of observed fields the base class tracks; the three views
     * become final fields.
     */
    protected IntroViewBinding(Object _bindingComponent, View _root, int _localFieldCount, ConstraintLayout introRoot, ImageView introImage, PlayerView introPlayer) {
        super(_bindingComponent, _root, _localFieldCount);
        this.introRoot = introRoot;
        this.introImage = introImage;
        this.introPlayer = introPlayer;
    }

    public abstract void setIntroViewModel(IntroViewModel introViewModel);

    public IntroViewModel getIntroViewModel() {
        return introViewModel;
    }

    /**
     * Uses the default component and no parent, so the root is returned unattached.
     */
    public static IntroViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static IntroViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static IntroViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object _component) {
        // The deprecated overloads take an explicit binding component; the non-deprecated ones
        // pass DataBindingUtil's default instead.
        return (IntroViewBinding) ViewDataBinding.inflateInternal(inflater, R.layout.intro_view, root, attachToRoot, _component);
    }

    @Deprecated
    public static IntroViewBinding inflate(LayoutInflater inflater, Object _component) {
        return (IntroViewBinding) ViewDataBinding
            .inflateInternal(inflater, R.layout.intro_view, null, false, _component);
    }

    @Deprecated
    public static IntroViewBinding bind(View view, Object _component) {
        return (IntroViewBinding)bind(_component, view, R.layout.intro_view);
    }

    public static IntroViewBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
}
