/*
 * Callbacks for document paths, custom-field key/value updates and additional-document selection.
 */
package com.obvalin.listener;

public interface OnStripListener {

    void updateDocument(String path, boolean isAdditionalDoc);

    void onCustomFieldUpdated(String key, String value);

    void isAdditionalDocSelected(boolean isAdditionalDoc);
}
