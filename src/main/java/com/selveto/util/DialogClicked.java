package com.selveto.util;

/**
 * Called when the user taps OK on a dialog from DialogUtil.showInfo.
 */
public interface DialogClicked {
    public void okClicked();
}
