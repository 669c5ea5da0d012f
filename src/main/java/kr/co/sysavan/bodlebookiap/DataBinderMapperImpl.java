/*
 * Maps data-binding layout resource ids to binding classes for four layouts. getDataBinder first
 * turns the resource id into a small internal constant through INTERNAL_LAYOUT_ID_LOOKUP. It then
 * checks that the root view's tag is the expected "layout/<name>_0" string before constructing the
 * matching binding. getLayoutId goes the other way, from tag to resource id, and
 * convertBrIdToString names binding variable ids. collectDependencies supplies the base adapters
 * mapper alongside this one.
 */
package kr.co.sysavan.bodlebookiap;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.sysavan.bodlebookiap.databinding.ActivityMovieBindingImpl;
import kr.co.sysavan.bodlebookiap.databinding.ActivityMovieWithAdBindingImpl;
import kr.co.sysavan.bodlebookiap.databinding.MovieAdBindingImpl;
import kr.co.sysavan.bodlebookiap.databinding.IntroViewBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITY_MOVIE = 1;
  private static final int LAYOUT_ACTIVITY_MOVIE_WITH_AD = 2;
  private static final int LAYOUT_INTRO_VIEW = 3;
  private static final int LAYOUT_MOVIE_AD = 4;

  /**
   * SparseIntArray returns 0 for a missing key, which is why the internal constants start at 1.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_movie, LAYOUT_ACTIVITY_MOVIE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_movie_with_ad, LAYOUT_ACTIVITY_MOVIE_WITH_AD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.intro_view, LAYOUT_INTRO_VIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.movie_ad, LAYOUT_MOVIE_AD);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Zero means the resource id is not one of the four layouts here, and the method falls through
    // to return null.
    if(localizedLayoutId > 0) {
      // A known layout requires a tagged root view; an untagged one throws instead of returning
      // null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITY_MOVIE: {
          // The tag must match this exact string; any other tag on a known layout throws
          // IllegalArgumentException.
          if("layout/activity_movie_0".equals(tag)) {
            return new ActivityMovieBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_movie is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITY_MOVIE_WITH_AD: {
          if("layout/activity_movie_with_ad_0".equals(tag)) {
            return new ActivityMovieWithAdBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_movie_with_ad is invalid. Received: " + tag);
        }
        case  LAYOUT_INTRO_VIEW: {
          if("layout/intro_view_0".equals(tag)) {
            return new IntroViewBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for intro_view is invalid. Received: " + tag);
        }
        case  LAYOUT_MOVIE_AD: {
          if("layout/movie_ad_0".equals(tag)) {
            return new MovieAdBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for movie_ad is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Only the tag check runs here; none of the four layouts is built from several root views, so
    // even a known id returns null.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same value as an unknown tag.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int brId) {
    // SparseArray.get returns null for an id with no entry.
    return InnerBrLookup.sKeys.get(brId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      // Id 0 is the catch-all "_all" entry, and id 1 names the viewModel variable.
      sKeys.put(0, "_all");
      sKeys.put(1, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Keys must stay identical to the tag strings checked in getDataBinder, or getLayoutId and
     * getDataBinder disagree.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(4);

    static {
      sKeys.put("layout/activity_movie_0", R.layout.activity_movie);
      sKeys.put("layout/activity_movie_with_ad_0", R.layout.activity_movie_with_ad);
      sKeys.put("layout/intro_view_0", R.layout.intro_view);
      sKeys.put("layout/movie_ad_0", R.layout.movie_ad);
    }
  }
}
