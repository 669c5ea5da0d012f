package kr.co.sysavan.bodlebookiap.utilities;

import android.content.Context;

import kotlin.Metadata;
import kotlin.jvm.internal.Intrinsics;

import kr.co.sysavan.bodlebookiap.intro.IntroViewModelFactory;
import kr.co.sysavan.bodlebookiap.movie.MovieViewModelFactory;

@Metadata(k = 1, mv = {1, 4, 0}, bv = {1, 0, 3}, d1 = {"\0\u001e\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\b\u00c6\u0002\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\u000e\u0010\u0003\u001a\u00020\u00042\u0006\u0010\u0005\u001a\u00020\u0006J\u000e\u0010\u0007\u001a\u00020\b2\u0006\u0010\u0005\u001a\u00020\u0006\u00a8\u0006\t"}, d2 = {"Lkr/co/sysavan/bodlebookiap/utilities/InjectorUtils;", "", "()V", "provideIntroViewModelFactory", "Lkr/co/sysavan/bodlebookiap/intro/IntroViewModelFactory;", "context", "Landroid/content/Context;", "provideMovieViewModelFactory", "Lkr/co/sysavan/bodlebookiap/movie/MovieViewModelFactory;", "bodlebookiap_release"})
public final class InjectorUtils {
    public static final InjectorUtils INSTANCE = new InjectorUtils();

    private InjectorUtils() {
    }

    public final IntroViewModelFactory provideIntroViewModelFactory(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new IntroViewModelFactory(context);
    }

    public final MovieViewModelFactory provideMovieViewModelFactory(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new MovieViewModelFactory(context);
    }
}
