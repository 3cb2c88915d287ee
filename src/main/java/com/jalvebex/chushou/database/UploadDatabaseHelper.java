package com.jalvebex.chushou.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local upload queue of UploadService: one row of Upload_Table per video, its _id being the
 * video's id.
 */
public class UploadDatabaseHelper extends SQLiteOpenHelper
{
    public UploadDatabaseHelper(Context context)
    {
        super(context, "upload.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE Upload_Table (_id INTEGER PRIMARY KEY AUTOINCREMENT, UploadStatus INTEGER,"
                + " VideoCategory TEXT, VideoDesc TEXT, VideoSize INTEGER, VideoTitle TEXT, VideoFilePath TEXT,"
                + " VideoDuration INTEGER, VideoName TEXT, UploadProcess INTEGER, VideoKey TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
