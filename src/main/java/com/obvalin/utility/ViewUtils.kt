/*
 * Top-level helpers that read or change the visibility, focusability, input type, compound
 * drawables and padding of Android views. Each setter applies one value to every vararg view in
 * turn. The functions share no state, and two of them choose between direction-aware and absolute
 * APIs by SDK level.
 */
@file:JvmName("ViewUtils")
@file:JvmMultifileClass

package com.obvalin.utility

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.EditText

fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE
fun isGone(view: View): Boolean = view.visibility == View.GONE
fun isInVisible(view: View): Boolean = view.visibility == View.INVISIBLE

fun show(vararg views: View) {
    views.forEach {
        it.visibility = View.VISIBLE
    }
}

/**
 * GONE frees the view's layout space, unlike INVISIBLE.
 */
fun hide(vararg views: View) {
    views.forEach {
        it.visibility = View.GONE
    }
}

/**
 * Before API 17 there is no layout direction to read, so the answer is false.
 */
fun isRTL(context: Context): Boolean =
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        false
    else
        context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

/**
 * From API 17, start and end follow layout direction; earlier they become left and right.
 */
fun setCompoundDrawables(start: Int, top: Int, end: Int, bottom: Int, vararg mViews: EditText) {
    if (Build.VERSION.SDK_INT >= 17) {
        mViews.forEach {
            it.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom)
        }
    } else {
        mViews.forEach {
            it.setCompoundDrawablesWithIntrinsicBounds(start, top, end, bottom)
        }
    }
}

fun setInputType(inputType: Int, vararg views: EditText) {
    views.forEach {
        it.inputType = inputType
    }
}

fun setFocusableInTouchMode(isFocusable: Boolean, vararg views: View) {
    views.forEach {
        it.isFocusableInTouchMode = isFocusable
    }
}

/**
 * Each value goes through Utils.dpToPx with the view's context before reaching setPadding.
 */
fun setPadding(mView: View, left: Int, top: Int, right: Int, bottom: Int) {
    val context = mView.context
    mView.setPadding(Utils.dpToPx(context, left.toFloat()), Utils.dpToPx(mView.context, top.toFloat()), Utils.dpToPx(context, right.toFloat()), Utils.dpToPx(context, bottom.toFloat()))
}
