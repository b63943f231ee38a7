/*
 * Binds the reset button and the email field of the reset-password screen to the activity's fields
 * by id, casting each view to the field's type; the quoted strings name the field when a lookup
 * fails.
 */
package com.selveto.gdbmonitor;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;

public class ResetPasswordActivity$$ViewInjector<T extends ResetPasswordActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.resetPasswordButton, "field '_resetPasswordButton'");
    target._resetPasswordButton = finder.castView(view, R.id.resetPasswordButton, "field '_resetPasswordButton'");
    view = finder.findRequiredView(source, R.id.resetPasswordEmailEdit, "field '_emailTextEdit'");
    target._emailTextEdit = finder.castView(view, R.id.resetPasswordEmailEdit, "field '_emailTextEdit'");
  }

  /**
   * Clears both view references.
   */
  @Override public void reset(T target) {
    target._resetPasswordButton = null;
    target._emailTextEdit = null;
  }
}
