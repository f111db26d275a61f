/*
 * Callback reporting a selection as two ints: a list identifier and an item position.
 */
package com.obvalin.listener;

public interface OnListItemClickListener {
    void onListItemSelected(int NEW_LIST, int ITEM_postition);
}
