/*
 * Radio button that, after its normal drawing, paints a bar centred at its bottom edge: in the
 * current text colour when checked, transparent otherwise.
 */
package com.jalvebex.chushou.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.jalvebex.chushou.lu.R;

public class CsRadioButton extends RadioButton
{
	private Paint paint = null;

	public CsRadioButton(Context context)
	{
		super(context);
		initPaint();
	}

	public CsRadioButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaint();
	}

	public CsRadioButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint()
	{
		paint = new Paint();
		paint.setStrokeWidth(getResources().getDimension(R.dimen.cs_title_tab_selected_heigh));
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int height = getMeasuredHeight();
		// The bar width is read from resources again on each draw.
		float strokeWidth = getResources().getDimensionPixelSize(R.dimen.cs_title_tab_selected_stroke);
		if(isChecked())
		{
			paint.setColor(getCurrentTextColor());
		}
		else
		{
			paint.setColor(Color.TRANSPARENT);
		}
		// The bar covers the last 3 pixels of height and is strokeWidth wide, centred: with width
		// 100 and strokeWidth 20 it runs from x 40 to 60.
		canvas.drawRect((getMeasuredWidth() - strokeWidth) / 2, height - 3, (getMeasuredWidth() - strokeWidth) / 2 + strokeWidth, height, paint);
	}
}
