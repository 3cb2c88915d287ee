/*
 * Draws a splash bitmap that slides down the view as an animation runs, then hides the view when
 * the animation ends. startSplashAnimation runs a linear SplashAnimation whose progress sets
 * revealHeight and redraws. onDraw then maps the bitmap into a band whose bottom edge sits at
 * revealHeight. setSplashDuration must be called first, because the duration field starts at zero.
 */
package com.jalvebex.chushou.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.jalvebex.chushou.lu.R;

@Deprecated
public class SplashView extends View
{
    private int cornerRadius = 0;

    private boolean mirrored = false;

    /**
     * Y coordinate of the bitmap's bottom edge, growing from 0 to viewHeight plus bitmapHeight
     * over the animation.
     */
    private int revealHeight = 0;

    /**
     * viewHeight, halfWidth and bitmapHeight are captured in onDraw, so the progress formula
     * relies on at least one draw having happened.
     */
    private int viewHeight = 0;

    private int bitmapHeight = 0;

    private int halfWidth = 0;

    private int splashDuration;

    public SplashView(Context context)
    {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        viewHeight = getHeight();
        halfWidth = getWidth() / 2;

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.online_live_end_splash);

        Paint paint = new Paint();

        int saveCount = 0;

        saveCount = canvas.getSaveCount();
        if (!mirrored)
        {
            canvas.translate(-halfWidth, 0);
        }

        Path path = new Path();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        path.addRoundRect(new RectF(0, 0, halfWidth * 2, viewHeight), cornerRadius, cornerRadius, Path.Direction.CCW);
        path.close();
        paint.setColor(Color.GREEN);
        canvas.clipPath(path);

        bitmapHeight = bitmap.getHeight();

        canvas.restoreToCount(saveCount);

        Rect rect1 = null;
        Rect rect2 = null;
        // Until the whole bitmap has entered, only its bottom revealHeight rows are drawn at the
        // top. With bitmap height 200 and revealHeight 100, source rows 100 to 200 go to view rows
        // 0 to 100; at 500, the whole bitmap goes to rows 300 to 500.
        if (revealHeight < bitmap.getHeight())
        {
            rect1 = new Rect(0, bitmap.getHeight() - revealHeight, bitmap.getWidth(), bitmap.getHeight());
            rect2 = new Rect(0, 0, halfWidth * 2, revealHeight);
        }
        else
        {
            rect1 = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            rect2 = new Rect(0, revealHeight - bitmap.getHeight(), halfWidth * 2, revealHeight);
        }

        canvas.drawBitmap(bitmap, rect1, rect2, paint);
    }

    public void startSplashAnimation()
    {
        SplashAnimation animation = new SplashAnimation();
        animation.setDuration(splashDuration);
        animation.setInterpolator(new LinearInterpolator());
        animation.setListener(new SplashAnimationListener()
        {
            @Override
            public void onProgress(float progress)
            {
                // Progress covers the view height plus the bitmap height, so the bitmap ends fully
                // below the view. For example, with 800 and 200, progress 0.5 gives 500.
                revealHeight = (int) ((viewHeight + bitmapHeight) * progress);
                invalidate();
                // At full progress the bitmap is off-screen and the view is removed from layout.
                if (progress >= 1.0d)
                {
                    SplashView.this.setVisibility(View.GONE);
                }
            }
        });

        startAnimation(animation);
    }

    public interface SplashAnimationListener
    {
        public void onProgress(float progress);
    }

    /**
     * Forwards each frame's interpolated time to the listener; with the LinearInterpolator it runs
     * from 0 to 1 in step with elapsed time.
     */
    public class SplashAnimation extends Animation
    {
        private SplashAnimationListener listener = null;

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            super.applyTransformation(interpolatedTime, t);
            if (listener != null)
            {
                listener.onProgress(interpolatedTime);
            }
        }

        public void setListener(SplashAnimationListener listener)
        {
            this.listener = listener;
        }
    }

    public void setSplashDuration(int duration)
    {
        this.splashDuration = duration;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }
}
