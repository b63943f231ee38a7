/*
 * Binds FirstActivity's login button and signup link to their views by resource id, and reset
 * clears both fields again.
 */
package com.selveto.gdbmonitor;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

public class FirstActivity$$ViewInjector <T extends com.selveto.gdbmonitor.FirstActivity> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView fails with the quoted field description if the id is absent; castView then
   * converts the view to the field's type.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_goto_login, "field '_goTologinButton'");
    target._goTologinButton = finder.castView(view, R.id.btn_goto_login, "field '_goTologinButton'");
    view = finder.findRequiredView(source, R.id.btn_goto_signup, "field '_goToSignupLink'");
    target._goToSignupLink = finder.castView(view, R.id.btn_goto_signup, "field '_goToSignupLink'");
  }

  @Override public void reset(T target) {
    target._goTologinButton = null;
    target._goToSignupLink = null;
  }
}
