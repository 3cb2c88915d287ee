package com.jalvebex.chushou.view.span;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * A spannable builder that appends a piece of text with the spans that style it.
 */
public class SpannableTextBuilder extends SpannableStringBuilder {

    public SpannableTextBuilder append(CharSequence text, Object... spans) {
        int start = length();
        append(text);
        for (Object span : spans) {
            setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }
}
