/*
 * Binds LoginActivity's five view fields to the views with the matching resource ids, and clears
 * them again. inject finds each view in source through the Finder and casts it to the field's
 * type. reset sets the same five fields to null.
 */
package com.selveto.gdbmonitor;

import android.view.View;

import butterknife.ButterKnife;

public class LoginActivity$$ViewInjector<T extends LoginActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails instead of returning null when the id is missing, and its message
    // includes the quoted field description, such as "field '_emailText'".
    view = finder.findRequiredView(source, R.id.input_email, "field '_emailText'");
    target._emailText = finder.castView(view, R.id.input_email, "field '_emailText'");
    view = finder.findRequiredView(source, R.id.input_password, "field '_passwordText'");
    target._passwordText = finder.castView(view, R.id.input_password, "field '_passwordText'");
    view = finder.findRequiredView(source, R.id.btn_login, "field '_loginButton'");
    target._loginButton = finder.castView(view, R.id.btn_login, "field '_loginButton'");
    view = finder.findRequiredView(source, R.id.link_forgot_password, "field '_forgotPasswordLink'");
    target._forgotPasswordLink = finder.castView(view, R.id.link_forgot_password, "field '_forgotPasswordLink'");
    view = finder.findRequiredView(source, R.id.link_signup, "field '_signupLink'");
    target._signupLink = finder.castView(view, R.id.link_signup, "field '_signupLink'");
  }

  @Override public void reset(T target) {
    target._emailText = null;
    target._passwordText = null;
    target._loginButton = null;
    target._forgotPasswordLink = null;
    target._signupLink = null;
  }
}
