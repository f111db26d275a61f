package com.obvalin.utility;

import android.widget.TextView;

public final class TextUtils {

    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    public static boolean isEmpty(TextView textView) {
        return textView == null || isEmpty(textView.getText());
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }
}
