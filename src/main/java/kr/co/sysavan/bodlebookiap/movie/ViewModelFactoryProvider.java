package kr.co.sysavan.bodlebookiap.movie;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.an;

import d.ah;
import d.l.b.ak;
import d.l.b.am;

@ah(a = 3, b = {1, 4, 0}, c = {1, 0, 3}, d = "\0\u0010\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\u0010\0\u001a\u00020\u0001\"\n\b\0\u0010\u0002\u0018\u0001*\u00020\u0003H\n\u00a2\u0006\u0002\b\u0004\u00a8\u0006\u0005", e = {"<anonymous>",
        "Landroidx/lifecycle/ViewModelProvider$Factory;", "VM", "Landroidx/lifecycle/ViewModel;", "invoke",
        "androidx/activity/ActivityViewModelLazyKt$viewModels$factoryPromise$1"})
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
        ak.b(defaultViewModelProviderFactory, "defaultViewModelProviderFactory");
        return defaultViewModelProviderFactory;
    }
}
