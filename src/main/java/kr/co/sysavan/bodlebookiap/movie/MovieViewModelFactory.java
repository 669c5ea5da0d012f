/*
 * Hands every ViewModel request a new MoviePlaybackViewModel built on the context given to the
 * constructor. The requested class is never checked.
 */
package kr.co.sysavan.bodlebookiap.movie;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Makes the movie screens' MoviePlaybackViewModel.
 */
public class MovieViewModelFactory implements ViewModelProvider.Factory {
    private final Context context;

    public MovieViewModelFactory(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // The cast is unchecked, so a caller that asks for any other ViewModel class gets a
        // ClassCastException where it uses the result.
        return (T) new MoviePlaybackViewModel(context);
    }
}
