package com.jalvebex.chushou.view.span;

import android.content.Context;
import android.graphics.Color;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One piece of a chat text (a message's content or a nickname) with its own colour. The server
 * sends either plain text, or a JSON array of pieces such as [{"text":"hi","color":"#ff8800"}].
 */
public class ChatSegment {
    public String text;
    /** 0 = no colour of its own. */
    public int color = 0;

    /**
     * Example: "hello" gives one segment "hello"; [{"text":"a"},{"text":"b","color":"#ff0000"}]
     * gives "a" and a red "b". Text that is not such an array is one segment; empty text none.
     */
    public static ArrayList<ChatSegment> parse(String content) {
        ArrayList<ChatSegment> segments = new ArrayList<>();
        if (content == null || content.length() == 0) {
            return segments;
        }
        try {
            if (content.startsWith("[")) {
                JSONArray array = new JSONArray(content);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    ChatSegment segment = new ChatSegment();
                    segment.text = item.optString("text");
                    String color = item.optString("color");
                    if (color.length() > 0) {
                        segment.color = Color.parseColor(color);
                    }
                    segments.add(segment);
                }
                return segments;
            }
        } catch (Exception e) {
            // not an array of pieces: plain text
            segments.clear();
        }
        ChatSegment segment = new ChatSegment();
        segment.text = content;
        segments.add(segment);
        return segments;
    }

    /**
     * Appends the segments at textSizeSp. A color other than -1 colours every segment; with -1 each
     * keeps its own colour, or the TextView's if it has none.
     */
    public static void appendSegments(Context context, SpannableTextBuilder builder, List<ChatSegment> segments, int textSizeSp, int color) {
        if (segments == null) {
            return;
        }
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, context.getResources().getDisplayMetrics()));
        for (ChatSegment segment : segments) {
            int segmentColor = color != -1 ? color : segment.color;
            if (segmentColor != 0) {
                builder.append(segment.text, new AbsoluteSizeSpan(size), new ForegroundColorSpan(segmentColor));
            } else {
                builder.append(segment.text, new AbsoluteSizeSpan(size));
            }
        }
    }
}
