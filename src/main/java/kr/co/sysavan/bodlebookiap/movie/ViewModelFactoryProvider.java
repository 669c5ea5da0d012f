package kr.co.sysavan.bodlebookiap.movie;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.an;

import kotlin.jvm.internal.Intrinsics;
import d.l.b.am;

public final class ViewModelFactoryProvider extends am implements d.l.a.a_2 {
    final ComponentActivity $this_viewModels;

    public ViewModelFactoryProvider(ComponentActivity componentActivity) {
        super(0);
        this.$this_viewModels = componentActivity;
    }

    @Override
    public Object C_() {
        return b();
    }

    public final an.b_2 b() {
        an.b_2 defaultViewModelProviderFactory = this.$this_viewModels.getDefaultViewModelProviderFactory();
        Intrinsics.checkNotNullExpressionValue(defaultViewModelProviderFactory, "defaultViewModelProviderFactory");
        return defaultViewModelProviderFactory;
    }
}
