package com.jalvebex.chushou.view.span;

import android.content.Context;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * One piece of a chat text (a message's content or a nickname).
 */
public class ChatSegment {
    public String text;

    /** Plain text is one segment; empty text none. */
    public static ArrayList<ChatSegment> parse(String content) {
        ArrayList<ChatSegment> segments = new ArrayList<>();
        if (content != null && content.length() > 0) {
            ChatSegment segment = new ChatSegment();
            segment.text = content;
            segments.add(segment);
        }
        return segments;
    }

    /**
     * Appends the segments at textSizeSp, in color; -1 keeps the TextView's colour.
     */
    public static void appendSegments(Context context, SpannableTextBuilder builder, List<ChatSegment> segments, int textSizeSp, int color) {
        if (segments == null) {
            return;
        }
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, context.getResources().getDisplayMetrics()));
        for (ChatSegment segment : segments) {
            if (color != -1) {
                builder.append(segment.text, new AbsoluteSizeSpan(size), new ForegroundColorSpan(color));
            } else {
                builder.append(segment.text, new AbsoluteSizeSpan(size));
            }
        }
    }
}
