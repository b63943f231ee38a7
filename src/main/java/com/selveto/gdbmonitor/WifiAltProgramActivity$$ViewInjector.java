/*
 * Copies three views from the inflated layout into WifiAltProgramActivity's fields, and reset
 * clears them again. ButterKnife.inject in onCreate runs inject, so each id must exist in the
 * layout with a matching widget type.
 */
package com.selveto.gdbmonitor;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;

public class WifiAltProgramActivity$$ViewInjector<T extends com.selveto.gdbmonitor.WifiAltProgramActivity> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView fails with the quoted field name when an id is missing, and castView converts
   * the found view to the field's declared type.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.wifialtsubmitclientssid, "field '_submitButton'");
    target._submitButton = finder.castView(view, R.id.wifialtsubmitclientssid, "field '_submitButton'");
    view = finder.findRequiredView(source, R.id.wifialtclientssid, "field '_ssidEditText'");
    target._ssidEditText = finder.castView(view, R.id.wifialtclientssid, "field '_ssidEditText'");
    view = finder.findRequiredView(source, R.id.wifialtclientpassword, "field '_passwordEditText'");
    target._passwordEditText = finder.castView(view, R.id.wifialtclientpassword, "field '_passwordEditText'");
  }

  @Override public void reset(T target) {
    target._submitButton = null;
    target._ssidEditText = null;
    target._passwordEditText = null;
  }
}
