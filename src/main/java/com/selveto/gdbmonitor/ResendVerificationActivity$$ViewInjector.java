/*
 * Binds the two buttons of the resend-verification screen to the activity's fields by id and
 * clears them again. The activity's ButterKnife.inject call must come after setContentView, so
 * both ids must exist in the layout.
 */
package com.selveto.gdbmonitor;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

public class ResendVerificationActivity$$ViewInjector<T extends ResendVerificationActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_login, "field '_loginButton'");
    target._loginButton = finder.castView(view, R.id.btn_login, "field '_loginButton'");
    view = finder.findRequiredView(source, R.id.btn_send_verification, "field '_sendVerficationButton'");
    target._sendVerficationButton = finder.castView(view, R.id.btn_send_verification, "field '_sendVerficationButton'");
  }

  /**
   * Drops both view references so the activity no longer holds the buttons.
   */
  @Override public void reset(T target) {
    target._loginButton = null;
    target._sendVerficationButton = null;
  }
}
