/*
 * Binds the logout button and the two text views of the settings screen to the activity's fields
 * by id, casting each view to the field's type. The activity's ButterKnife.inject call must come
 * after setContentView so the ids can be found.
 */
package com.selveto.gdbmonitor;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

public class SettingsActivity$$ViewInjector<T extends SettingsActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_logout, "field '_logoutButton'");
    target._logoutButton = finder.castView(view, R.id.btn_logout, "field '_logoutButton'");
    view = finder.findRequiredView(source, R.id.settings_textview_useremail, "field '_emailTextView'");
    target._emailTextView = finder.castView(view, R.id.settings_textview_useremail, "field '_emailTextView'");
    view = finder.findRequiredView(source, R.id.settings_textview_appversion, "field '_appVersion'");
    target._appVersion = finder.castView(view, R.id.settings_textview_appversion, "field '_appVersion'");
  }

  /**
   * Nulls all three view references so the activity no longer holds them.
   */
  @Override public void reset(T target) {
    target._logoutButton = null;
    target._emailTextView = null;
    target._appVersion = null;
  }
}
