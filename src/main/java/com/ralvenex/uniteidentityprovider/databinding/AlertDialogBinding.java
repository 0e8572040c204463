/*
 * Gives typed access to the alert_dialog layout's confirm button and text view, either by
 * inflating that layout or by attaching to a view that is already inflated. Each non-deprecated
 * factory fills in the default binding component and forwards to its deprecated counterpart, which
 * does the actual inflate or bind.
 */
package com.ralvenex.uniteidentityprovider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dorsaza.app.digistatmobile.R;

/**
 * Data binding class for R.layout.alert_dialog, exposing the layout's confirm button and text
 * view.
 */
public abstract class AlertDialogBinding extends ViewDataBinding {
  @NonNull
  public final Button confirmButton;

  @NonNull
  public final TextView text;

  /**
   * The two view references are set once here and never reassigned; _localFieldCount is the number
   * of observed fields and goes straight to the superclass.
   */
  public AlertDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button confirmButton, TextView text) {
    super(_bindingComponent, _root, _localFieldCount);
    this.confirmButton = confirmButton;
    this.text = text;
  }

  @NonNull
  public static AlertDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static AlertDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static AlertDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflation is keyed by the layout id, so the result is the binding the framework maps to
    // alert_dialog, typed as this class.
    return ViewDataBinding.<AlertDialogBinding>inflateInternal(inflater, R.layout.alert_dialog, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static AlertDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent, the root comes back unattached, and its layout_ attributes have no container
    // to resolve against.
    return ViewDataBinding.<AlertDialogBinding>inflateInternal(inflater, R.layout.alert_dialog, null, false, component);
  }

  public static AlertDialogBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AlertDialogBinding bind(@NonNull View view, @Nullable Object component) {
    return (AlertDialogBinding)bind(component, view, R.layout.alert_dialog);
  }
}
