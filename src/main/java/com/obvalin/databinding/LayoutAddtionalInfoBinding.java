/*
 * Declares the typed view binding for the layout_addtional_info layout, exposing its root
 * RelativeLayout and two TextViews as public fields. Every inflate and bind overload ends in
 * ViewDataBinding's inflateInternal or bind with that layout id. The overloads without a component
 * argument supply DataBindingUtil's default component. The concrete mapping of views into the
 * fields happens in LayoutAddtionalInfoBindingImpl.
 */
package com.obvalin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obvalin.R;

public abstract class LayoutAddtionalInfoBinding extends ViewDataBinding {
  public final RelativeLayout mainLayout;

  public final TextView tvText;

  public final TextView tvTextValue;

  /**
   * The local field count goes to the base class, which uses it to size its tracking of observable
   * fields; the subclass passes 0.
   */
  protected LayoutAddtionalInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout mainLayout, TextView tvText, TextView tvTextValue) {
    super(_bindingComponent, _root, _localFieldCount);
    this.mainLayout = mainLayout;
    this.tvText = tvText;
    this.tvTextValue = tvTextValue;
  }

  public static LayoutAddtionalInfoBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    // When attachToRoot is true, the inflated layout is added to root; otherwise root only
    // supplies layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutAddtionalInfoBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return ViewDataBinding.<LayoutAddtionalInfoBinding>inflateInternal(inflater, R.layout.layout_addtional_info, root, attachToRoot, component);
  }

  public static LayoutAddtionalInfoBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutAddtionalInfoBinding inflate(LayoutInflater inflater,
      Object component) {
    // With no parent and attachToRoot false, the returned binding's root view is not attached
    // anywhere, so the caller must add it to a view hierarchy.
    return ViewDataBinding.<LayoutAddtionalInfoBinding>inflateInternal(inflater, R.layout.layout_addtional_info, null, false, component);
  }

  public static LayoutAddtionalInfoBinding bind(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutAddtionalInfoBinding bind(View view, Object component) {
    // Binds a view already inflated from this layout, using the layout id to pick the binding
    // class.
    return (LayoutAddtionalInfoBinding)bind(component, view, R.layout.layout_addtional_info);
  }
}
