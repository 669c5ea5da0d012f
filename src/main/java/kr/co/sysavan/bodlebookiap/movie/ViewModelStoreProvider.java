package kr.co.sysavan.bodlebookiap.movie;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.aq;

import kotlin.jvm.internal.Intrinsics;
import d.l.b.am;

public final class ViewModelStoreProvider extends am implements d.l.a.a_2 {
    final ComponentActivity $this_viewModels;

    public ViewModelStoreProvider(ComponentActivity componentActivity) {
        super(0);
        this.$this_viewModels = componentActivity;
    }

    @Override
    public Object C_() {
        return b();
    }

    public final aq b() {
        aq viewModelStore = this.$this_viewModels.getViewModelStore();
        Intrinsics.checkNotNullExpressionValue(viewModelStore, "viewModelStore");
        return viewModelStore;
    }
}
