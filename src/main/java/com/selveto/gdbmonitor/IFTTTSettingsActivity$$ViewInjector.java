/*
 * Binds the four views of the IFTTT settings screen to the activity's package-level fields on
 * inject, looking each up by id in the given source and casting it to the field's type, and sets
 * the same fields back to null on reset.
 */
package com.selveto.gdbmonitor;

import android.view.View;

import butterknife.ButterKnife;

/** Generated class from Butter Knife. Do not modify! */
public class IFTTTSettingsActivity$$ViewInjector<T extends IFTTTSettingsActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is absent, and its message names the field, so the
    // layout must contain all four ids.
    view = finder.findRequiredView(source, R.id.IFTTTURLEdit, "field '_iftttUrlEdit'");
    target._iftttUrlEdit = finder.castView(view, R.id.IFTTTURLEdit, "field '_iftttUrlEdit'");
    view = finder.findRequiredView(source, R.id.updateIFTTTSaveButton, "field '_saveButton'");
    target._saveButton = finder.castView(view, R.id.updateIFTTTSaveButton, "field '_saveButton'");
    view = finder.findRequiredView(source, R.id.IFTTTRemoveButton, "field '_removeButton'");
    target._removeButton = finder.castView(view, R.id.IFTTTRemoveButton, "field '_removeButton'");
    view = finder.findRequiredView(source, R.id.iftttsetupguide, "field '_guideButton'");
    target._guideButton = finder.castView(view, R.id.iftttsetupguide, "field '_guideButton'");
  }

  @Override public void reset(T target) {
    target._iftttUrlEdit = null;
    target._saveButton = null;
    target._removeButton = null;
    target._guideButton = null;
  }
}
