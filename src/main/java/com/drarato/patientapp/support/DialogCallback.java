/*
 * Receives the confirm or cancel choice from a two-button dialog.
 */
package com.drarato.patientapp.support;

public interface DialogCallback {

    void onCancel();

    void onConfirm();
}
