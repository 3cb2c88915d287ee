/*
 * ImageView whose background is a frame animation, started after being posted to the view's
 * message queue. For a one-shot animation it sums the frame durations and, that many milliseconds
 * after starting, notifies the CompletionCallback through a Handler. The animation comes either
 * from the XML background at construction or from setMyBackground.
 */
package com.jalvebex.chushou.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 播放帧动画的加载图片控件
 */

public class MyLoadingImageView extends ImageView
{
    private AnimationDrawable frameAnimation;
    private int totalTime;

    public interface CompletionCallback
    {
        void onComplete();
    }

    private CompletionCallback callback;

    public void setCallback(CompletionCallback cb)
    {
        this.callback = cb;
    }

    /**
     * Handler on the thread that constructs the view. Any message, whatever its what value, fires
     * the callback.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (callback != null)
            {
                callback.onComplete();
            }
        }
    };

    public MyLoadingImageView(Context context)
    {
        super(context);
        initAnimation();
    }

    public MyLoadingImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAnimation();
    }

    /*
    * 初始化动画
    * */
    private void initAnimation()
    {
        // The background must be an AnimationDrawable or null; any other drawable fails the cast.
        frameAnimation = (AnimationDrawable) getBackground();
        if (frameAnimation != null)
        {
            computeTotalTime();
            // Starting is deferred through the view's message queue instead of running in the
            // constructor.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    frameAnimation.start();
                    //动画只播放一次
                    if (frameAnimation.isOneShot())
                    {
                        // Looping animations never report completion. Each one-shot start queues
                        // its own delayed message, so repeated starts can fire the callback more
                        // than once.
                        handler.sendEmptyMessageDelayed(0, totalTime);
                    }
                }
            });
        }

    }

    /*
    * 动态加载动画
    * */
    public void setMyBackground(int resId)
    {
        // Resource id 0 is ignored and the current background is kept.
        if (resId != 0)
        {
            setBackgroundResource(resId);
            frameAnimation = (AnimationDrawable) getBackground();
            if (frameAnimation != null)
            {
                computeTotalTime();
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        frameAnimation.start();
                        //动画只播放一次
                        if (frameAnimation.isOneShot())
                        {
                            handler.sendEmptyMessageDelayed(0, totalTime);
                        }
                    }
                });
            }
        }
    }

    /*
    * 计算播放动画需要的时间
    * */
    private int computeTotalTime()
    {
        // Sums each frame's duration; for example, three frames of 100 ms give 300.
        int total = frameAnimation.getNumberOfFrames();
        totalTime = 0;
        for (int i = 0; i < total; i++)
        {
            totalTime += frameAnimation.getDuration(i);
        }
        return totalTime;
    }

    /*
    * 获得动画播放毫秒时间
    * */
    public int getTotalTime()
    {
        return totalTime;
    }
}
