/*
 * Recording callbacks: start, cancel, finish with the recorded time, or under one second.
 */
package com.obvalin.listener;

public interface OnRecordListener {

    void onStart();

    void onCancel();

    void onFinish(long recordTime);

    void onLessThanSecond();
}
