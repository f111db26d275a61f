/*
 * Handles the confirmation dialog for deleting a recording in a CustomFieldAudioView. Declining
 * does nothing, and confirming shows the view's recorder again and then deletes its audio.
 */
package com.obvalin.customview;

import android.os.Bundle;

import com.obvalin.dialog.OptionsDialog;

class CustomFieldAudioViewDeleteListener implements OptionsDialog.Listener {

    final CustomFieldAudioView audioView;

    CustomFieldAudioViewDeleteListener(CustomFieldAudioView audioView) {
        this.audioView = audioView;
    }

    @Override
    public void performNegativeAction(int requestCode, Bundle data) {

    }

    @Override
    public void performPositiveAction(int requestCode, Bundle data) {
        audioView.showRecorder();
        audioView.deleteAudio();
    }
}
