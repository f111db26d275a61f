/*
 * Reports the checked item's position and text, or a cancel.
 */
package com.obvalin.listener;

public interface OnItemCheckedListener {

    void onItemChecked(int position, String text);

    void onCancel();
}
