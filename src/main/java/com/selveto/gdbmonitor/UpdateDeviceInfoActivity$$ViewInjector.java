/*
 * Binds the nine widget fields of UpdateDeviceInfoActivity to views looked up by layout id, and
 * clears them again. The inject method finds each required view in the source and casts it to the
 * field's declared type, while reset nulls the same fields. The activity calls
 * ButterKnife.inject(this) in onCreate, after setContentView, and relies on every field here being
 * filled before its listeners and callbacks use them.
 */
package com.selveto.gdbmonitor;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

public class UpdateDeviceInfoActivity$$ViewInjector<T extends com.selveto.gdbmonitor.UpdateDeviceInfoActivity> implements ButterKnife.Injector<T> {
    /**
     * Each field takes two steps: findRequiredView raises an error naming the quoted field when
     * the id is absent from the source, and castView raises one when the view is not of the
     * expected type. A layout missing any of these ids therefore fails at injection time rather
     * than later at first use.
     */
    @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.updatedeviceEdit, "field \'_deviceNameTextEdit\'");
        target._deviceNameTextEdit = (EditText) finder.castView(view, R.id.updatedeviceEdit, "field \'_deviceNameTextEdit\'");
        view = finder.findRequiredView(source, R.id.updatedeviceSaveButton, "field \'_saveButton\'");
        target._saveButton = (Button) finder.castView(view, R.id.updatedeviceSaveButton, "field \'_saveButton\'");
        view = finder.findRequiredView(source, R.id.updatedeviceRemoveButton, "field \'_removeButton\'");
        // _removeButton is cast to TextView, not Button, matching its declared type in the
        // activity, so the layout may use any TextView subclass for it.
        target._removeButton = (TextView) finder.castView(view, R.id.updatedeviceRemoveButton, "field \'_removeButton\'");
        view = finder.findRequiredView(source, R.id.updatedeviceFirmwareVersionText, "field \'_firmwareVersionText\'");
        target._firmwareVersionText = (TextView) finder.castView(view, R.id.updatedeviceFirmwareVersionText, "field \'_firmwareVersionText\'");
        view = finder.findRequiredView(source, R.id.firmwareUpdateRequestButton, "field \'_requestFirmwareUpdateButton\'");
        target._requestFirmwareUpdateButton = (Button) finder.castView(view, R.id.firmwareUpdateRequestButton, "field \'_requestFirmwareUpdateButton\'");
        // The id is spelled isUpgradedNeededText while the field is _isUpgradeNeededText; both
        // spellings must be kept as they are to match the layout and the activity.
        view = finder.findRequiredView(source, R.id.isUpgradedNeededText, "field \'_isUpgradeNeededText\'");
        target._isUpgradeNeededText = (TextView) finder.castView(view, R.id.isUpgradedNeededText, "field \'_isUpgradeNeededText\'");
        view = finder.findRequiredView(source, R.id.deviceSettingsButton, "field \'_deviceSettingsButton\'");
        target._deviceSettingsButton = (Button) finder.castView(view, R.id.deviceSettingsButton, "field \'_deviceSettingsButton\'");
        view = finder.findRequiredView(source, R.id.iftttSettingsButton, "field \'_iftttSettingsButton\'");
        target._iftttSettingsButton = (Button) finder.castView(view, R.id.iftttSettingsButton, "field \'_iftttSettingsButton\'");
        view = finder.findRequiredView(source, R.id.deviceSettingsCustomerSupport, "field \'_customerSupportButton\'");
        target._customerSupportButton = (Button) finder.castView(view, R.id.deviceSettingsCustomerSupport, "field \'_customerSupportButton\'");
    }

    /**
     * Nulls exactly the fields that inject sets, so the target holds no view references
     * afterwards; a field added to inject needs a matching line here.
     */
    @Override public void reset(T target) {
        target._deviceNameTextEdit = null;
        target._saveButton = null;
        target._removeButton = null;
        target._firmwareVersionText = null;
        target._requestFirmwareUpdateButton = null;
        target._isUpgradeNeededText = null;
        target._deviceSettingsButton = null;
        target._iftttSettingsButton = null;
        target._customerSupportButton = null;
    }
}
