/*
 * Holds a video waiting to be published, with its file, metadata and upload progress.
 * toContentValues maps the stored fields to named columns. clone and copy both return a shallow
 * copy made by Object.clone.
 */
package com.jalvebex.chushou.model;

import android.content.ContentValues;
import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * 
 * 待发布的视频
 * 
 */
public class PendingVideo implements Serializable, Cloneable {

    private final String typeName = "NoPubVideoInfo";
    public long id = 0;
    public int status = 0;
    public String filePath = null;
    public String name = null;

    public Bitmap thumbnail = null; /* 视频截图 */

    /* 视频信息 */
    public String title = null;
    public String category = null;
    public String desc = null;
    public long size = 0;
    public long duration = 0;
    public int progress = 0;
    public String extra = null;
    
    public String key = null;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so no exception comes out of this method. A failed copy gives null
        // instead.
        return copy();
    }
    
    /**
     * id, thumbnail and extra are not written. Each put maps one field to one column.
     */
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("UploadStatus", status);
        values.put("VideoCategory", category);
        values.put("VideoDesc", desc);
        values.put("VideoSize", size);
        values.put("VideoTitle", title);
        values.put("VideoFilePath", filePath);
        values.put("VideoDuration", duration);
        values.put("VideoName", name);
        values.put("UploadProcess", progress);
        values.put("VideoKey", key);
        return values;
    }

    @Override
    public String toString() {
        return "id = " + id + " path = " + filePath + " title = " + title
                + " category = " + category + " size = " + size
                + " duration = " + duration + " upload progress = " + progress
                + " status == " + status + " video name = " + name
                + " videoDesc = " + desc;

    }

    public PendingVideo copy() {

        PendingVideo fi = null;
        try {
            // The copy shares the thumbnail Bitmap and all strings with the source. Because the
            // class is Cloneable, this call does not throw CloneNotSupportedException.
            fi = (PendingVideo) super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fi;
    }
}
