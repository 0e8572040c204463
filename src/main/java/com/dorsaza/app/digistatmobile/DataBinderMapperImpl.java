/*
 * A data-binding mapper that builds no bindings itself; the actual binding work comes from the two
 * dependent mappers that collectDependencies returns. Because viewTagIds is empty, both
 * getDataBinder overloads return null without throwing. Tag-to-layout and id-to-name lookups go to
 * the EmptyCacheHolder and SearchScopeNames maps.
 */
package com.dorsaza.app.digistatmobile;

import app.backpress.SearchScopeNames;

import app.backpress.EmptyCacheHolder;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Created empty and never filled here, so get returns 0 for every layout id and the tag checks
   * below never throw.
   */
  public static final SparseIntArray viewTagIds= new SparseIntArray(0);

  /**
   * Specify any dependent binder mappers in this list

   * @return a list of instances of dependent classes extending DataBinderMapper 
   */
  @Override
  public final List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.ralvenex.uniteidentityprovider.DataBinderMapperImpl());
    return result;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // checking the tag
    if (viewTagIds.get(layoutId) > 0 && view.getTag() == null)
      throw new RuntimeException("view must have a tag");
    return null;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before views[0] is read.
    if (views == null || views.length == 0)
      return null;
    // checking the tag
    if (viewTagIds.get(layoutId) > 0 && views[0].getTag() == null)
      throw new RuntimeException("view must have a tag");
    return null;
  }

  @Override
  public final int getLayoutId(String tag) {
    if (tag == null)
      return 0;
    // An unknown tag maps to 0, the same result as a null tag.
    final Integer tmpVal = (Integer) EmptyCacheHolder.emptyMap.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public final String convertBrIdToString(int localizedId) {
    return (String) SearchScopeNames.keyNames.get(localizedId);
  }

}
