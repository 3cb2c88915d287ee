package com.jalvebex.chushou.view;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class DividerDecorationTest {

    /** Four 10px rows; dividers 3px high, hidden under row 1 by the provider. */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DividerProvider, DividerVisibilityProvider {
        @Override public Paint getDividerPaint(int position, RecyclerView parent) {
            Paint paint = new Paint();
            paint.setStrokeWidth(3);
            return paint;
        }
        @Override public boolean isDividerHidden(int position, RecyclerView parent) {
            return position == 1;
        }
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = new View(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
            return new RecyclerView.ViewHolder(row) { };
        }
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
        @Override public int getItemCount() { return 4; }
    }

    private int[] rowTops(DecorationBuilder builder) {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        Rows rows = new Rows();
        list.setAdapter(rows);
        list.addItemDecoration(builder.paintProvider(rows).visibilityProvider(rows).build());
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 200);
        int[] tops = new int[list.getChildCount() + 1];
        for (int i = 0; i < list.getChildCount(); i++) {
            tops[i] = list.getChildAt(i).getTop();
        }
        // where a row after the last would start
        RecyclerView.LayoutManager lm = list.getLayoutManager();
        View last = list.getChildAt(list.getChildCount() - 1);
        tops[list.getChildCount()] = lm.getDecoratedBottom(last);
        return tops;
    }

    @Test public void hiddenRowsAndLastRowGetNoDivider() {
        Context context = RuntimeEnvironment.getApplication();
        assertArrayEquals(new int[] {0, 13, 23, 36, 46}, rowTops(new DecorationBuilder(context)));
        // showLastDivider gives the last row one too; the hidden row still has none
        assertArrayEquals(new int[] {0, 13, 23, 36, 49}, rowTops(new DecorationBuilder.DividerDecorationBuilder(context).showLastDivider()));
    }
}
