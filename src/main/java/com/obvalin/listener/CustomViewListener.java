/*
 * Host-side callbacks that a custom-field view uses to reach the current task and record which
 * field or conditional item is active. Through it the view also deletes attached images or
 * documents, hands off barcode scanning and caption editing, and raises or lowers hit counts.
 * Conditional-field methods address an item by its parent, child and item positions.
 */
package com.obvalin.listener;

import android.view.View;

import com.obvalin.model.Task;

public interface CustomViewListener {

    Task getCurrentTask();

    void setCustomFieldPosition(int position);

    void setConditionalItemPosition(int parentItemPosition, int childItemPosition, int itemPosition);

    void onTaskDeleted(String message);

    void setBarcodeRequestCode(int barcodeRequestCode);

    void setBarcodeView(View barcodeView);

    void stopPlayer();

    void deleteCustomFieldImage(int position);

    void deleteCustomFieldDocument(int position);

    void deleteConditionalCustomFieldImage(int parentItemPosition, int childItemPosition, int itemPosition, int position);

    void deleteConditionalCustomFieldDocument(int parentItemPosition, int childItemPosition, int itemPosition, int position);

    void openAddCaptionsActivity(String filePath, int requestCode);

    void scanBarcodePopup(String message);

    void increaseHitCount(String hitName, String fieldUniqueId, int fieldType);

    void decreaseHitCount(String fieldUniqueId);
}
