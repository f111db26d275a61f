/*
 * ArrayList that tells one optional listener after single-element adds and removes, passing true
 * for an add and false for a remove. Only these four overrides notify, so calls such as addAll,
 * set or clear change the list silently.
 */
package com.obvalin.structure;

import java.util.ArrayList;

public class ResponsiveList<T> extends ArrayList<T> {
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onUpdate(boolean isAdded);
    }

    @Override
    public void add(int index, T element) {
        super.add(index, element);
        if (null != listener) listener.onUpdate(true);
    }

    @Override
    public boolean add(T t) {
        boolean val = super.add(t);
        if (null != listener) listener.onUpdate(true);
        return val;
    }

    @Override
    public boolean remove(Object object) {
        // Notifies even when the object was absent and nothing was removed.
        boolean val = super.remove(object);
        if (null != listener) listener.onUpdate(false);
        return val;
    }

    @Override
    public T remove(int index) {
        // An out-of-range index throws from super.remove before the listener is called.
        T val = super.remove(index);
        if (null != listener) listener.onUpdate(false);
        return val;
    }
}
