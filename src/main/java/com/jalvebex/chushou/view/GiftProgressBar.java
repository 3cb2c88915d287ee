/*
 * A vertical gift-count bar. It draws a rounded gradient bar along the right edge, evenly spaced
 * tick lines beside it, and a rounded bubble with an arrow that floats at the bar's top and shows
 * a count text. progressToY turns progress into a Y coordinate. setProgress stores the target
 * through applyProgress, then runs either a one-second linear rise or, for zero, a longer linear
 * fall that also counts the shown number down and fires ResetCallback at the end. The animations
 * only move currentY, and onDraw reads currentY for both the bar top and the bubble centre.
 * drawFloatText also records the bubble rectangle that onTouchEvent tests before calling the click
 * listener.
 */
package com.jalvebex.chushou.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.util.Logger;

public class GiftProgressBar extends View {


    private String logTag = GiftProgressBar.class.getSimpleName();
    /**
     * 进度条粗细
     */
    private float barWidth = 20;
    /**
     * 进度阴影
     */
    private float shadowRadius = 12;
    /**
     * 刻度数量
     */
    private int graduationCount = 10;
    /**
     * 刻度的颜色
     */
    private int lineColor = Color.GREEN;
    /**
     * 刻度线的宽度
     */
    private float lineWidth = 1;
    /**
     * 刻度线的长度
     */
    private float lineLength = 50;
    /**
     * 浮动文本的宽度
     */
    private float bubbleWidth = 80;
    /**
     * 浮动文本的高度
     */
    private float indicatorHeight = 60;
    /**
     * 起始颜色渐变
     */
    private int gradientStartColor = Color.parseColor("#e9cd07");

    /**
     * 终止颜色渐变
     */
    private int gradientEndColor = Color.parseColor("#fe585c");
    /**
     * 显示文本的大小
     */
    private float textSize = 14;
    /**
     * 显示文本的颜色
     */
    private int textColor = Color.WHITE;
    /**
     * 箭头图角
     */
    private float cornerRadius = indicatorHeight / 2;
    /**
     * 箭头的Y位置坐标
     */
    private float currentY = 0;
    /**
     * 刻度之间的渐变改变高度
     */
    private float gradientHeight = 100;
    /**
     * 浮动文本
     */
    private String floatText = ("0");
    /**
     * 箭头颜色值 默认为红色
     */
    private int bubbleColor = Color.RED;
    /**
     * 文本的水平内边距
     */
    private float horizontalPadding = 0;
    /**
     * 额外的内边距
     */
    private float extraPadding = 0;
    /**
     * 我们要更新的坐标
     */
    private float targetY = currentY;
    /**
     * 数值恢复重置走的回调
     */
    private ResetCallback resetCallback = null;
    /**
     * 箭头图形覆盖的整个范围
     */
    private RectF giftCountRect = new RectF();
    /**
     * 箭头的路径绘画
     */
    private Path arrowPath = new Path();
    /**
     * 坐标刻度画刷
     */
    private Paint barPaint = null;
    /**
     * 文本画刷
     */
    private Paint textPaint = null;
    /**
     * 箭头画刷
     */
    private Paint bubblePaint = null;
    /**
     * 刻度线画刷
     */
    private Paint linePaint = null;
    /**
     * 是否重置
     */
    private boolean resetDone = false;
    /**
     * 是否暂停
     */
    private boolean paused = false;
    /**
     * 是否第一次布局
     */
    private boolean firstLayout = true;
    /**
     * 减少动画
     */
    private ProgressAnimation decreaseAnimation = null;
    /**
     * Length in milliseconds of the fall to zero, 8000 by default. It is read each time
     * startDecreaseAnimation builds a new animation, so setDecreaseDuration affects only later
     * falls.
     */
    private long decreaseDuration = 8 * 1000;
    /**
     * 增长动画
     */
    private ProgressAnimation increaseAnimation = null;
    /**
     * 最大值
     */
    private int maxProgress = 100;
    /**
     * 当前的进度
     */
    private int currentProgress = 0;
    /**
     * 显示的数字
     */
    private int displayCount = 0;
    /**
     * Checked in initPaints and on every drawFloatText. INVISIBLE or GONE make the bubble and text
     * paints transparent, so the bubble still takes its space and its touch rectangle is still
     * updated.
     */
    private int floatTextVisibility = VISIBLE;
    private OnClickListener clickListener = null;

    public GiftProgressBar(Context context) {
        this(context, null);
    }

    public GiftProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GiftProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by index within the GiftProgressBar styleable, and each default
        // replaces the field initialiser. So here the bar width defaults to 0 and the corner
        // radius to 30.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.GiftProgressBar, 0, 0);
        barWidth = typedArray.getDimension(1, 0);
        shadowRadius = typedArray.getDimension(0, 12);
        graduationCount = typedArray.getInteger(3, 10);
        lineLength = typedArray.getDimension(4, 50);
        lineColor = typedArray.getColor(13, Color.GREEN);
        lineWidth = typedArray.getDimension(14, 1);
        bubbleWidth = typedArray.getDimension(7, 80);
        indicatorHeight = typedArray.getDimension(8, 60);
        textSize = typedArray.getDimension(9, 14);
        textColor = typedArray.getColor(11, Color.WHITE);
        cornerRadius = typedArray.getDimension(12, 30);
        bubbleColor = typedArray.getColor(10, Color.RED);
        horizontalPadding = typedArray.getDimension(15, 0);
        ;
        extraPadding = typedArray.getDimension(16, 0);
        ;
        typedArray.recycle();

        // The paints copy shadowRadius, barWidth, text and line settings at this moment, so they
        // must be built after the attributes are read.
        initPaints();

    }

    private void initPaints() {
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setAntiAlias(true);
        // On many Android versions a shadow layer on shapes is drawn only with a software layer
        // under hardware acceleration, so the whole view is rendered in software.
        setLayerType(LAYER_TYPE_SOFTWARE, barPaint);
        barPaint.setShadowLayer(shadowRadius, 0.0f, 0.0f, Color.BLACK);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setStrokeWidth(barWidth);
        textPaint = new Paint();
        if (floatTextVisibility == INVISIBLE || floatTextVisibility == GONE) {
            textPaint.setColor(Color.TRANSPARENT);
        } else {
            textPaint.setColor(textColor);
        }
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (floatTextVisibility == INVISIBLE || floatTextVisibility == GONE) {
            bubblePaint.setColor(Color.TRANSPARENT);
        } else {
            bubblePaint.setColor(bubbleColor);
        }
        bubblePaint.setAntiAlias(true);
        bubblePaint.setStyle(Paint.Style.FILL);
        linePaint = new Paint();
        linePaint.setColor(lineColor);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(lineWidth);
        // The rise animation is created once and reused with a fixed one-second linear timing;
        // only its listener changes per call.
        increaseAnimation = new ProgressAnimation();
        increaseAnimation.setInterpolator(new LinearInterpolator());
        increaseAnimation.setDuration(1000);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int desiredWidth;
        int desiredHeight;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);  // 父控件给出的控件长度
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);// 父控件给出的控件高度

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        Log.d("", " onMeasure coming width == " + widthSize + " height == " + heightSize);

        // Width needed for the bubble, the bar with its shadow, and a third of the bubble width.
        // Example with bubbleWidth 80, barWidth 0 and shadowRadius 12: 80 + 0 + 12 + 26.67,
        // truncated to 118.
        int desiredIndicatorWidth = (int) (bubbleWidth + barWidth + shadowRadius + bubbleWidth / 3);
        int desiredIndicatorHeight = (int) (indicatorHeight);
        desiredWidth = desiredIndicatorWidth;
        desiredHeight = desiredIndicatorHeight;


        // EXACTLY keeps the given size but never less than the desired width, AT_MOST takes the
        // full offered size, and UNSPECIFIED keeps the desired width.
        switch (widthMode) {
            // 控件长度跟随指定的长度
            case MeasureSpec.EXACTLY:
                if (widthSize < desiredIndicatorWidth) {
                    desiredWidth = desiredIndicatorWidth;
                } else {
                    desiredWidth = widthSize;
                }
                break;
            // 控件长度跟随父控件给出的最大长度
            case MeasureSpec.AT_MOST:
                desiredWidth = widthSize;
                break;
            case MeasureSpec.UNSPECIFIED:
        }


        // Same rules for the height, with one bubble height as the minimum.
        switch (heightMode) {
            // 控件高度跟随指定的高度
            case MeasureSpec.EXACTLY:
                if (heightSize < desiredIndicatorHeight) {
                    desiredHeight = desiredIndicatorHeight;
                } else {
                    desiredHeight = heightSize;
                }
                break;
            // 控件高度跟随父控件给出的最大高度
            case MeasureSpec.AT_MOST:
                desiredHeight = heightSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                break;

        }

        setMeasuredDimension(desiredWidth, desiredHeight);


    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Ticks are drawn first, then the bar, then the bubble, so the bubble is painted over the
        // others.
        drawGraduations(canvas);
        //draw progress
        drawBar(canvas);
        // draw float text
        drawFloatText(canvas);
    }

    private void drawGraduations(Canvas canvas) {
        // Ticks are evenly spaced over the height minus one bubble height, starting half a bubble
        // above the bottom. Example: height 660, indicatorHeight 60 and 10 ticks give a spacing of
        // 60, with lines at y 630, 570 … 90, each spanning the rightmost lineLength pixels.
        float lineHeight = (getMeasuredHeight() - indicatorHeight) * 1.f / graduationCount;
        for (int i = 0; i < graduationCount; i++) {
            float startX = getMeasuredWidth() - lineLength;
            float startY = getMeasuredHeight() - i * lineHeight - indicatorHeight / 2;
            float endX = getMeasuredWidth();
            float endY = getMeasuredHeight() - i * lineHeight - indicatorHeight / 2;
            canvas.drawLine(startX, startY, endX, endY, linePaint);
        }
    }

    private void drawFloatText(Canvas canvas) {
        float centerY = currentY;
        // Width the text needs, including both paddings. The bubble widens to this when it exceeds
        // bubbleWidth; otherwise it keeps bubbleWidth.
        float strWidth = textPaint.measureText(floatText) + horizontalPadding + extraPadding;
        float startX = getMeasuredWidth() - shadowRadius - barWidth - bubbleWidth - bubbleWidth / 3;
        float startY = centerY - indicatorHeight / 2;
        float endX = bubbleWidth + startX;

        if (strWidth > bubbleWidth) {
            startX = getMeasuredWidth() - shadowRadius - barWidth - bubbleWidth / 3 - strWidth;
            endX = startX + strWidth;
        }
        float endY = indicatorHeight + startY;

        float rectWidth = endX - startX;
        // The bubble's right edge sits one arrow length (a quarter of indicatorHeight) left of the
        // tick lines, so the arrow tip reaches where the ticks begin.
        float rectLeft = getMeasuredWidth() - indicatorHeight / 4 - rectWidth - lineLength;
        // giftCountRect must be set before createArrowPath, which takes its width. It stays in
        // view coordinates for onTouchEvent.
        giftCountRect.set(rectLeft, startY, rectLeft + rectWidth, endY);
        Path arrowPath = createArrowPath(centerY);
        if (floatTextVisibility == INVISIBLE || floatTextVisibility == GONE) {
            bubblePaint.setColor(Color.TRANSPARENT);
        } else {
            bubblePaint.setColor(bubbleColor);
        }
        // The path and text are drawn after shifting right to the bubble's left edge, so both
        // start at x 0; restoreToCount undoes the shift.
        int saveCount = canvas.save();
        float translateY = 0;

        float translateX = getMeasuredWidth() - indicatorHeight / 4 - giftCountRect.width() - lineLength;  //分别是箭头的长度、气泡的宽度和刻度线的长度
        canvas.translate(translateX, translateY);
        canvas.drawPath(arrowPath, bubblePaint);

        if (floatTextVisibility == INVISIBLE || floatTextVisibility == GONE) {
            textPaint.setColor(Color.TRANSPARENT);
        } else {
            textPaint.setColor(textColor);
        }
        RectF textBounds;
        if (strWidth > bubbleWidth) {
            textBounds = new RectF(0, centerY - indicatorHeight / 2, strWidth, centerY + indicatorHeight / 2);
        } else {
            textBounds = new RectF(0, centerY - indicatorHeight / 2, bubbleWidth, centerY + indicatorHeight / 2);
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Baseline that centres the font's top-to-bottom extent in the bubble. Example: a bubble
        // 60 tall, fm.top -15 and fm.bottom 4 give top + (60 - 19) / 2 + 15 = top + 35.5.
        float baseline = textBounds.top + ((textBounds.bottom - textBounds.top) - fm.bottom + fm.top) / 2 - fm.top;
        canvas.drawText(floatText, textBounds.centerX(), baseline, textPaint);
        canvas.restoreToCount(saveCount);
    }


    /**
     * Builds a rounded rectangle centred on y with the width of giftCountRect. A triangle is added
     * from its right edge, between 3/8 and 5/8 of the height, to a tip a quarter of
     * indicatorHeight further right. Example with indicatorHeight 60: the base runs from y - 7.5
     * to y + 7.5 and the tip is 15 pixels out.
     */
    private Path createArrowPath(float y) {
        //以y为中心，根据float文本的长度，绘制箭头的path
        Path arrowPath = new Path();
        arrowPath.addRoundRect(new RectF(0, y - indicatorHeight / 2,
                        giftCountRect.width(), y + indicatorHeight / 2),
                cornerRadius,
                cornerRadius,
                Path.Direction.CW);
        //箭头
        arrowPath.moveTo(giftCountRect.width()
                , y - indicatorHeight / 2 + indicatorHeight / 8 * 3);
        arrowPath.lineTo(giftCountRect.width() + (int) (indicatorHeight / 4)
                , y - indicatorHeight / 2 + indicatorHeight / 2);
        arrowPath.lineTo(giftCountRect.width()
                , y - indicatorHeight / 2 + indicatorHeight / 8 * 5);

        arrowPath.close();
        this.arrowPath = arrowPath;
        return arrowPath;
    }

    private void drawBar(Canvas canvas) {
        // On the first draw the bubble starts at the bottom resting position.
        if (firstLayout) {
            currentY = getMeasuredHeight() - indicatorHeight / 2;
            firstLayout = false;
        }
        // With no animation running, currentY snaps to the stored progress, so only a running
        // animation holds the bar elsewhere.
        if (getAnimation() == null || (getAnimation() != null && getAnimation().hasEnded())) {
            currentY = progressToY(getCurrentProgress());
        }
        int saveCount = canvas.save();
        // The gradient runs from the start colour at the bar top to the end colour gradientHeight
        // pixels below and clamps after that, so it moves with the top.
        barPaint.setShader(new LinearGradient(0, currentY, barWidth, currentY + gradientHeight, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP));
        float translateX = getMeasuredWidth() - barWidth;
        canvas.translate(translateX, 0);
        // The bar spans from currentY down to half a bubble above the bottom, at the view's right
        // edge after the shift.
        canvas.drawRoundRect(new RectF(0, currentY, barWidth, getMeasuredHeight() - indicatorHeight / 2), barWidth, barWidth, barPaint);
        canvas.restoreToCount(saveCount);
    }

    public float getGraduationHeight() {
        // Same spacing that drawGraduations uses. It relies on the measured height, which is 0
        // before measurement.
        return (1.0f * (getMeasuredHeight() - indicatorHeight)) / getGraduationCount();
    }

    public int getGraduationCount() {
        return graduationCount;
    }

    private Shader getShader() {
        return null;
    }

    /**
     * 设置进度条的进度
     */
    public void setProgress(int progress) {
        // applyProgress runs first because both animations read targetY. Zero cancels a running
        // rise and starts the slow fall. Any other value starts a rise from wherever the bubble is
        // now, so a new value set mid-animation continues from the current position.
        applyProgress(progress);
        if (progress == 0) {
            if (increaseAnimation != null) {
                increaseAnimation.cancel();
            }
            startDecreaseAnimation();
        } else {
            startIncreaseAnimation(currentY, currentY - targetY);
        }
    }

    public void setProgressImmediate(int progress) {
        applyProgress(progress);
        // Jumps straight to the target with no animation.
        currentY = targetY;
        invalidate();
    }


    public void setProgressAnimated(int progress, boolean anim) {
        if (anim) {
            setProgress(progress);
        } else {
            setProgressImmediate(progress);
        }
    }


    public void applyProgress(int progress) {
        if (progress == 0) {
            // The old progress is kept, before it is overwritten, as the number the fall counts
            // down from.
            displayCount = getCurrentProgress();
        }
        // Values above max are clamped.
        if (progress > getMaxProgress()) {
            progress = getMaxProgress();
        }
        currentProgress = progress;
        resetDone = false;
        // targetY depends on the measured height, so a value set before measurement is computed
        // for a height of 0.
        targetY = (progressToY(progress));
        Log.d("", " mfloat height == " + currentY + " measured height == " + getMeasuredHeight());
        if (currentProgress == 0) {
            // Zero rests at the bottom, the same point the first draw starts from.
            targetY = getMeasuredHeight() - indicatorHeight / 2;

        }
    }


    private float progressToY(int progress) {
        // Maps progress linearly so the maximum lands on the highest tick and zero on the bottom
        // rest. Example: height 660, indicatorHeight 60, 10 ticks (spacing 60), max 100: progress
        // 50 gives 0.5 * 540 + 60 + 30 = 360, 100 gives 90, and 0 gives 630.
        return (1 - 1.0f * progress / getMaxProgress())
                * (1.0f * getMeasuredHeight() - indicatorHeight - getGraduationHeight())
                + getGraduationHeight() + indicatorHeight / 2f;

    }

    //缩小动画
    private void startDecreaseAnimation() {
        decreaseAnimation = new ProgressAnimation();
        decreaseAnimation.setDuration(decreaseDuration);
        decreaseAnimation.setInterpolator(new LinearInterpolator());
        // Start and distance are captured now, so later changes to currentY or targetY do not
        // alter this fall's path.
        final float startY = currentY;
        final float delta = targetY - currentY;
        decreaseAnimation.setListener(new FloatUpdateListener() {
            @Override
            public void onUpdate(float ratio) {
                currentY = startY + delta * ratio;
                // While distance is left, the shown count drops each frame by the count divided by
                // the remaining pixels, so it falls faster near the end, and int truncation drops
                // fractions. Example: a count of 50 with 100 pixels left becomes 49.
                // setFloatTextStr also triggers the redraw that moves the bubble.
                if ((displayCount > 0 && (targetY - currentY) > 0)) {
                    displayCount = (int) (displayCount - (displayCount) / (targetY - currentY));
                    setFloatTextStr(String.valueOf(displayCount));
                } else {
                    displayCount = 0;
                    setFloatTextStr(String.valueOf(displayCount));
                }
                // At the end, the reset is reported only if progress is still zero and a callback
                // is set, and only then is resetDone set.
                if (ratio == 1) {
                    if (getCurrentProgress() == 0) {
                        if (resetCallback != null) {
                            currentY = targetY;
                            resetCallback.onReset();
                            resetDone = true;
                        }
                    }
                }
            }
        });
        startAnimation(decreaseAnimation);
    }

    public void setDecreaseDuration(long duration) {
        decreaseDuration = duration;
    }


    //增长动画
    private void startIncreaseAnimation(float start, float delta) {
        // Removes any attached view animation, such as a running fall, before reusing the rise
        // animation.
        clearAnimation();
        final float startY = start;
        final float deltaY = delta;
        increaseAnimation.setListener(new FloatUpdateListener() {
            @Override
            public void onUpdate(float ratio) {
                // Moves up by deltaY over the animation; ratio 1 lands exactly on targetY.
                currentY = startY - deltaY * ratio;
                invalidate();
            }
        });
        startAnimation(increaseAnimation);
    }


    public void setMaxProgress(int maxProgress) {
        // The bubble position is recomputed with maxProgressToY and redrawn only when the maximum
        // grows from a value other than 100; otherwise just the value changes. When no animation
        // runs, drawBar replaces currentY with progressToY on the next frame.
        if (maxProgress > this.maxProgress && this.maxProgress != 100) {
            this.maxProgress = maxProgress;
            currentY = maxProgressToY(getCurrentProgress());
            invalidate();
        } else {
            this.maxProgress = maxProgress;
        }
        Logger.info(logTag, " current max progress = " + this.maxProgress);
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }


    private float maxProgressToY(int progress) {
        // Example: height 660, 10 ticks, progress 50 of 200: 0.75 * (660 - 66) = 445.5.
        return (1 - 1.0f * progress / getMaxProgress()) * (1.0f * getMeasuredHeight() - 1.0f * getMeasuredHeight() / graduationCount);
    }

    private float getStartPosition() {
        return getMeasuredHeight() - indicatorHeight / 2;
    }

    public float getProBarMarginBottom() {
        return indicatorHeight / 2;
    }

    public class ProgressAnimation extends Animation {
        private FloatUpdateListener listener = null;

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if (listener != null) {
                listener.onUpdate(interpolatedTime);
            }
        }

        public void setListener(FloatUpdateListener listener) {
            this.listener = listener;
        }
    }

    public void setFloatTextStr(String str) {
        floatText = str;
        invalidate();
    }

    public void setResetCallback(ResetCallback callback) {
        this.resetCallback = callback;
    }

    public interface ResetCallback {
        /**
         * 成功恢复到初始状态时回调该接口
         */
        public void onReset();
    }

    public interface FloatUpdateListener {
        /**
         * 执行过程中需要更新绘制
         *
         * @param progress 进行到当前的比例[0-1]
         */
        public void onUpdate(float progress);
    }

    public void setFloatTextVisibility(int v) {
        // Takes effect at the next drawFloatText; no redraw is requested here.
        floatTextVisibility = v;
    }

    public RectF getCurGiftCountRect() {
        RectF giftCountRect = new RectF();
        // Builds a fresh rectangle from x 0 to bubbleWidth, centred on the current bubble Y.
        // Unlike giftCountRect, it ignores the bubble's horizontal position and any widening.
        giftCountRect.set(0, currentY - indicatorHeight / 2, bubbleWidth, currentY + indicatorHeight / 2);
        return giftCountRect;
    }

    public void setOnGiftCountTvClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (decreaseAnimation != null || increaseAnimation != null) {
            clearAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("", " event x == " + event.getX() + " event Y == " + event.getY() + " gift rect = " + giftCountRect);

        // Tests against the rectangle from the last draw; the arrow lies outside it. The listener
        // is called for every event inside, whatever its action, and the event still goes on to
        // View's own handling.
        if (giftCountRect.contains(event.getX(), event.getY())) {
            Log.d("", " event x == comming ");
            if (clickListener != null) {
                clickListener.onClick(this);
            }

        }
        return super.onTouchEvent(event);
    }
}
