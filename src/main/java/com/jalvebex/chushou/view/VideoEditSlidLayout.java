/*
 * A video trim bar: a black strip of thumbnail images with a start handle, an end handle and a
 * play-position handle laid over it. Handles are placed purely through layout margins. A drag
 * changes a handle's margin and clamps it against the strip edges and the other handles. It then
 * lays the handle out again and turns the margin into a position in playerDuration's unit for the
 * SeekPositionListener. updatePlayPosition runs the reverse mapping to move the play handle from
 * playback time. setPlayerDuration has to be called, and the view measured, before these mappings
 * give meaningful numbers.
 */
package com.jalvebex.chushou.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.screenrecord.ScreenRecorder;
import com.jalvebex.chushou.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class VideoEditSlidLayout extends RelativeLayout {
    /**
     * Names the handle a change concerns; notifyThumbChanged and updatePlayPosition branch on it.
     */
    public enum ThumbType {
        START, END, PLAY
    }

    private Bitmap thumbBitmap = null;
    private Bitmap playThumbBitmap = null;
    private Rect hitRect = null;
    private ImageView startThumb = null;
    private ImageView endThumb = null;
    private ImageView playThumb = null;
    private LinearLayout thumbContainer = null;
    /**
     * Also gates notifyThumbChanged's bookkeeping: with no listener set, drags do not update
     * startPosition or endPosition.
     */
    private SeekPositionListener seekListener = null;
    private int playerDuration = 0;
    private RelativeLayout.LayoutParams startLayoutParams = null;
    private RelativeLayout.LayoutParams endLayoutParams = null;
    private RelativeLayout.LayoutParams playLayoutParams = null;
    private RelativeLayout.LayoutParams containerLayoutParams = null;
    /**
     * For each handle, the raw screen x at ACTION_DOWN and the margin at that moment. A drag sets
     * the margin to the saved margin plus the finger's travel, so the handle follows the finger
     * without jumping.
     */
    private float startDownX = 0;
    private float endDownX = 0;
    private float playDownX = 0;
    private float endStartMargin = 0;
    private float startStartMargin = 0;
    private float playStartMargin = 0;
    private int thumbWidth = 0;
    private int thumbMargin = 0;
    private SlideAnimation progressAnimation = null;
    /**
     * The last start and end times reported to the listener. setPlayerDuration sets endPosition to
     * the full duration.
     */
    private int startPosition = 0;
    private int endPosition = 0;

    public VideoEditSlidLayout(Context context) {
        this(context, null);
    }

    public VideoEditSlidLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditSlidLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Each frame of this linear one-second animation is forwarded to a ProgressListener; see
        // SlideAnimation.
        progressAnimation = new SlideAnimation();
        progressAnimation.setInterpolator(new LinearInterpolator());
        progressAnimation.setDuration(1000L);
        getResources().getDimensionPixelSize(R.dimen.video_thumb_layout_height);
        thumbWidth = getResources().getDimensionPixelSize(R.dimen.video_thumb_width);
        thumbContainer = new LinearLayout(getContext());
        thumbContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The strip fills the width at the thumbnail height and is centred vertically within this
        // layout.
        containerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R
                .dimen.video_thumb_layout_height));
        containerLayoutParams.addRule(CENTER_VERTICAL);
        thumbMargin = getResources().getDimensionPixelSize(R.dimen.video_thumb_layout_margin);
        thumbContainer.setBackgroundColor(Color.BLACK);
        addView(thumbContainer, containerLayoutParams);
        // The padding insets the thumbnails by thumbMargin on both sides, and getStartEndMargin
        // centres the handles on those inner edges.
        thumbContainer.setPadding(thumbMargin, 0, thumbMargin, 0);
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.video_edit_thumb_p);
        playThumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.play_edit_thumb_n);
        startThumb = new ImageView(getContext());
        startThumb.setImageBitmap(thumbBitmap);
        startLayoutParams = new LayoutParams(thumbWidth, LayoutParams.WRAP_CONTENT);
        // With thumbWidth 16 and thumbMargin 20 the margin is 12. The start handle then spans x 12
        // to 28, with its centre at 20, the strip's inner left edge.
        startLayoutParams.leftMargin = getStartEndMargin();
        startLayoutParams.addRule(ALIGN_PARENT_LEFT);
        addView(startThumb, startLayoutParams);
        startThumb.setId('>');
        endThumb = new ImageView(getContext());
        endThumb.setImageBitmap(thumbBitmap);
        endLayoutParams = new LayoutParams(thumbWidth, LayoutParams.WRAP_CONTENT);
        // Mirrors the start handle from the right. Its margin is measured from the right edge, so
        // the touch and mapping code has to convert it.
        endLayoutParams.rightMargin = getStartEndMargin();
        endLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        addView(endThumb, endLayoutParams);
        endThumb.setId('I');
        playThumb = new ImageView(getContext());
        playThumb.setImageBitmap(playThumbBitmap);
        playThumb.setId('T');
        playLayoutParams = new LayoutParams(thumbWidth, LayoutParams.WRAP_CONTENT);
        playLayoutParams.leftMargin = getStartEndMargin();
        // Inserted at index 1, after the strip but before the start and end handles. Those two
        // therefore draw over it and get touches first where they overlap.
        addView(playThumb, 1, playLayoutParams);
        // Stays hidden until updatePlayPosition or showMiddleThumb makes it visible.
        playThumb.setVisibility(View.GONE);
        setupTouchListeners();
    }

    private void setupTouchListeners() {
        startThumb.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking drops the pointer index bits, so multi-touch variants compare equal to
                // the base actions.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the handle itself moves during
                        // the drag, which would shift coordinates taken relative to it.
                        startDownX = event.getRawX();
                        startStartMargin = startLayoutParams.leftMargin;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float start = event.getRawX() - startDownX;
                        int previousStart = startLayoutParams.leftMargin;
                        startLayoutParams.leftMargin = (int) (start + startStartMargin);
                        // Clamps at the rest position, so the handle's centre cannot go left of
                        // the strip's inner edge.
                        if (startLayoutParams.leftMargin < getStartEndMargin()) {
                            startLayoutParams.leftMargin = getStartEndMargin();
                        }
                        // Accepts the move only while the start handle's right edge stays left of
                        // the end handle's left edge. With width 1080, thumbWidth 16 and an end
                        // margin of 12, margins below 1080 - 12 - 32 = 1036 pass. Otherwise the
                        // previous margin is restored and nothing is reported.
                        if (getMeasuredWidth() - endLayoutParams.rightMargin - thumbWidth * 2 > startLayoutParams
                                .leftMargin) {
                            updateViewLayout(startThumb, startLayoutParams);
                            notifyThumbChanged(ThumbType.START, startLayoutParams.leftMargin);
                            // Pushes the play handle along, so it never sits left of the start
                            // handle, matching the play drag's lower clamp.
                            if (startLayoutParams.leftMargin > playLayoutParams.leftMargin) {
                                playLayoutParams.leftMargin = startLayoutParams.leftMargin;
                                updateViewLayout(playThumb, playLayoutParams);
                            }
                        } else {
                            startLayoutParams.leftMargin = previousStart;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    default:
                        break;
                }
                // Returning true for every action, DOWN included, claims the whole gesture so that
                // MOVE events keep arriving.
                return true;
            }
        });
        endThumb.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        endDownX = event.getRawX();
                        endStartMargin = endLayoutParams.rightMargin;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Negated because the right margin grows as the finger moves left.
                        float end = -(event.getRawX() - endDownX);
                        int previousEnd = endLayoutParams.rightMargin;
                        endLayoutParams.rightMargin = (int) (end + endStartMargin);
                        if (endLayoutParams.rightMargin < getStartEndMargin()) {
                            endLayoutParams.rightMargin = getStartEndMargin();
                        }
                        // Applies the start handle's rule from the right: the end handle's left
                        // edge must stay right of the start handle's right edge.
                        if (getMeasuredWidth() - startLayoutParams.leftMargin - thumbWidth * 2 > endLayoutParams
                                .rightMargin) {
                            updateViewLayout(endThumb, endLayoutParams);
                            // Reports the end handle's right-edge x, not a margin. The END branch
                            // of notifyThumbChanged subtracts the handle width.
                            notifyThumbChanged(ThumbType.END, getMeasuredWidth() - endLayoutParams.rightMargin);
                        } else {
                            endLayoutParams.rightMargin = previousEnd;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        playThumb.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        playDownX = event.getRawX();
                        playStartMargin = playLayoutParams.leftMargin;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float end = event.getRawX() - playDownX;
                        // Unlike the start and end drags, the play drag clamps the margin instead
                        // of reverting it, so the handle always moves and a position is always
                        // reported.
                        playLayoutParams.leftMargin = (int) (end + playStartMargin);
                        // The play handle is held between the start handle's left margin and the
                        // end handle's left edge.
                        if (playLayoutParams.leftMargin < startLayoutParams.leftMargin) {
                            playLayoutParams.leftMargin = startLayoutParams.leftMargin;
                        }
                        // At rest the upper bound is 1080 - 12 - 16 = 1052 with the example sizes.
                        if (playLayoutParams.leftMargin > getMeasuredWidth() - endLayoutParams.rightMargin - thumbWidth) {
                            Log.d("VideoEditSlidLayout", " current middle thumb left margin = " + playLayoutParams
                                    .leftMargin);
                            playLayoutParams.leftMargin = getMeasuredWidth() - endLayoutParams.rightMargin - thumbWidth;
                        }
                        Log.d("VideoEditSlidLayout", " current middle thumb left margin = " + playLayoutParams
                                .leftMargin + " sss = " + (getMeasuredWidth() - getStartEndMargin()));
                        updateViewLayout(playThumb, playLayoutParams);
                        // Reported on every move event, even when clamping left the margin
                        // unchanged.
                        notifyThumbChanged(ThumbType.PLAY, playLayoutParams.leftMargin);
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    // Margin that centres a thumb on the edge of the thumbnail strip.
    private int getStartEndMargin() {
        // This is negative whenever half the handle is wider than thumbMargin, which lets the
        // handle overhang the layout's edge.
        return thumbMargin - thumbWidth / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);
        Rect startRect = new Rect();
        Rect endRect = new Rect();
        Rect playRect = new Rect();
        startThumb.getHitRect(startRect);
        playThumb.getHitRect(playRect);
        endThumb.getHitRect(endRect);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (startRect.contains((int) event.getX(), (int) event.getY())) {

                }
                break;
            case MotionEvent.ACTION_MOVE:

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return super.onTouchEvent(event);
    }

    private int getTimerWidth() {
        // The width of the track swept by a handle's left margin, from getStartEndMargin() up to
        // the width minus getStartEndMargin() minus thumbWidth. With the example sizes that is
        // 1080 - 24 - 16 = 1040. Margins map linearly onto 0 to playerDuration over this track.
        int current = getMeasuredWidth() - getStartEndMargin() * 2 - thumbWidth;
        Logger.debug("VideoEditSlidLayout", " current mearsure  = " + current + " thumb margin = "
                + thumbMargin + " thumb width == " + thumbWidth);
        return current;
    }

    private int getRLTimerWidth() {
        return getMeasuredWidth() - (thumbMargin * 2 - thumbWidth);
    }

    private void notifyThumbChanged(ThumbType type, int currentLeftMagin) {
        // Maps the margin linearly and truncates the result. With duration 60000 and margin 272,
        // (272 - 12) / 1040 * 60000 = 15000. Float arithmetic keeps the fraction before the
        // multiply.
        int currentPosition = (int) (((float) (currentLeftMagin - getStartEndMargin())
                / (float) (getTimerWidth()) * playerDuration));
        if (seekListener != null) {
            switch (type) {
                case START:
                    Logger.debug("VideoEditSlidLayout", " left margin = " + (currentLeftMagin - getStartEndMargin())
                            + " time width = " + getTimerWidth() + " real position = " + currentPosition);
                    startPosition = currentPosition;
                    seekListener.onStartChanged(currentPosition);
                    break;
                case PLAY:
                    // The play position is only reported, never stored.
                    seekListener.onPlayChanged(currentPosition);
                    break;
                case END:
                    // END takes the right-edge x as input, so the handle width is taken off to map
                    // it on the same track as START and PLAY. Right edge 1068 gives (1068 - 16 -
                    // 12) / 1040 = 1, the full duration.
                    endPosition = (int) (((float) (currentLeftMagin - thumbWidth - getStartEndMargin()) / (float) (getTimerWidth()) * playerDuration));
                    seekListener.onEndChanged(endPosition);
                    break;
            }
        }
    }

    public void updatePlayPosition(ThumbType type, int currentPosition) {
        switch (type) {
            case START:

                break;
            case PLAY:
                // The inverse of notifyThumbChanged: 30000 of 60000 gives round(0.5 * 1040) = 520,
                // and the margin becomes 12 + 520 = 532. This needs a non-zero playerDuration and
                // a measured width.
                int center = Math.round((float) currentPosition/ playerDuration * getTimerWidth());
                int finalMargin = (getStartEndMargin() + center);
                playLayoutParams.leftMargin = finalMargin;
                updateViewLayout(playThumb, playLayoutParams);
                // Any update makes the handle visible, so a hidden play handle reappears as
                // playback moves.
                if (playThumb.getVisibility()== View.GONE) {
                    playThumb.setVisibility(View.VISIBLE);
                }
                // Hides it again once its left edge reaches or passes the end handle's right edge,
                // that is, once playback is past the trimmed end.
                if(getMeasuredWidth() - endLayoutParams.rightMargin - playLayoutParams.leftMargin <= 0){
                    playThumb.setVisibility(View.GONE);
                }
                Logger.debug("VideoEditSlidLayout", " middle thumb test == " + center + " get wiii == " + (getTimerWidth()) + " current position == " + (getMeasuredWidth() - endLayoutParams.rightMargin - playLayoutParams.leftMargin));
                break;
            case END:

                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels any view animation still running on this layout once it leaves the window.
        clearAnimation();
    }

    /**
     * Both toggles check the current visibility first, so repeated calls change nothing further.
     */
    public void hideMiddleThumb(){
        if(playThumb.getVisibility() == View.VISIBLE){
            playThumb.setVisibility(GONE);
        }
    }

    public void showMiddleThumb(){
        if(playThumb.getVisibility() == View.GONE){
            playThumb.setVisibility(VISIBLE);
        }
    }
    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    /**
     * Also resets the end to the full duration, so the selection ends at the clip's end until the
     * end handle is dragged. startPosition keeps its last value.
     */
    public void setPlayerDuration(int duration) {
        playerDuration = duration;
        endPosition = playerDuration;
    }

    public void loadThumbnails(ArrayList<String> paths) {
        // Divides the screen width, not this view's width, minus both paddings among the
        // thumbnails, so they fill the strip only when the view spans the screen. Integer
        // truncation can leave a few pixels unused. An empty list skips the loop, and the float
        // division by zero here does not throw.
        final int perWidth = (int) (((float) getResources().getDisplayMetrics().widthPixels - thumbMargin * 2)
                / paths.size());
        // Appends to any thumbnails already present; nothing is removed first.
        for (String item : paths) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams iParams = new LinearLayout.LayoutParams(perWidth, LayoutParams.MATCH_PARENT);
            thumbContainer.addView(imageView, iParams);
            String uri = Uri.fromFile(new File(item)).toString();
            // The path becomes a file URI, and Universal Image Loader loads it asynchronously. The
            // loader has to be initialised before this call.
            ImageLoader.getInstance().displayImage(uri, imageView);
        }
    }

    public void setSeekPositionListener(SeekPositionListener listener) {
        seekListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public static int getThumbCount(Context context, int duration) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDimensionPixelSize(R.dimen.video_thumb_layout_height);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.video_thumb_layout_margin) * 2;
        // Sets one thumbnail's width from the strip height: 16:12 when ScreenRecorder's static
        // orientation is ROTATION_0, 9:12 otherwise.
        final int perWidth = (int) ((ScreenRecorder.orientation == Surface.ROTATION_0 ? 16f / 12f : 9f / 12f) * height);
        // With screen width 1080, total margin 40 and height 90, perWidth is 120 and count is 1040
        // / 120 = 8.
        int count = (width - margin) / perWidth;
        // Returns the time each thumbnail covers rather than a count: duration 60000 gives 7500 in
        // the example. A count of 0 throws ArithmeticException from the integer division.
        return duration / count;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public class SlideAnimation extends Animation {
        private ProgressListener progressListener = null;

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if (progressListener != null) {
                progressListener.onProgress(interpolatedTime);
            }
        }
    }

    /**
     * Positions are in the same unit as the value passed to setPlayerDuration.
     */
    public interface SeekPositionListener {
        void onStartChanged(int currentPosition);

        void onEndChanged(int currentPosition);

        void onPlayChanged(int currentPosition);
    }

    public interface ProgressListener {
        void onProgress(float interpolatedTime);

    }
}
