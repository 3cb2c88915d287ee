package com.jalvebex.chushou.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.jalvebex.chushou.api.QiniuUploader;
import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

/**
 * Console and file logger.
 */
public class Logger
{
	private static boolean debugMode = false;
	
    /** By default the logging statements are not enabled. */
    private static boolean logEnabled = false;
    private static boolean fileLogEnabled = false;
    private static final int
        ioschedPrefixLength = "iosched_".length();
	public static final String logDir = new File(StoragePaths.rootDir, "DebugLogs").getAbsolutePath();
    public static String logFilePath = logDir + "/log_.log";
    private static final SimpleDateFormat
        timestampFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");

    private Logger() {}
    static
    {
		// If chushoulu.kas exists on external storage, file logging turns on and setLogEnabled
		// keeps it on from then on. Logcat output depends only on chushoulu.debug under rootDir.
		String chushouKasPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/chushoulu.kas";
		fileLogEnabled = new File(chushouKasPath).exists();
	    Logger.setLogEnabled(fileLogEnabled);
	    
	    File chushoulDebug = new File(StoragePaths.rootDir + "/chushoulu.debug");
	    debugMode = chushoulDebug.exists();
    }
    
    public static void uploadLogs()
    {
    	// Each successful upload renames its local file to .uploadlog and then prunes old logs.
    	QiniuUploader.UploadListener listener = new QiniuUploader.UploadListener()
		{
			@Override
			public void onProgress(String key, double per)
			{
			}
			
			@Override
			public void onComplete(String key, ResponseInfo hr, JSONObject response)
			{
				// The substring keeps the leading slash. The doubled slash in the rebuilt path
				// still resolves to the same file.
				if (hr.isOK())
				{
					renameToUploaded(key.substring(key.lastIndexOf("/")));
					deleteOldLogs();
				}
			}
		};
    	
    	File logDirFile = new File(logDir);
    	String[] logNames = logDirFile.list(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				// Only log_*.log names are sent, so files already renamed to .uploadlog are not
				// uploaded again.
				return filename.endsWith(".log") && filename.startsWith("log_");
			}
		});
    	if (logNames != null)
    	{
    		for (String logName : logNames)
    		{
    			// The remote key groups logs by the room id from AppPreferences. One uploader per
    			// log, since an uploader keeps only its latest key and file.
    			new QiniuUploader(listener, 2).startUpload("jellyfish/rec/log/" + AppPreferences.getInstance().getRoomId() + "/" + logName, logDir + "/" + logName);
    		}
    	}
    }
    
    public static void renameToUploaded(String name)
    {
    	File oldFile = new File(logDir + "/" + name);
    	if (oldFile.exists())
    	{
    		File newFile = new File(logDir + "/" + name.substring(0, name.lastIndexOf(".log")) + ".uploadlog");
    		oldFile.renameTo(newFile);
    	}
    }

    /**
     * Turn on logging.
     *
     * @param on
     */
    public static void setLogEnabled(boolean on)
    {
    	// A new timestamped file is started only on an off-to-on change. Repeated enabling keeps
    	// writing to the current file.
    	if ( on && !logEnabled )
        {
            // If the log file is not turned on, create new one. Otherwise,
            // append to the existing file.
    		File dir = new File(logDir);
    		dir.mkdirs();
    		synchronized (timestampFormat)
    		{
    			logFilePath = logDir + "/log_" + timestampFormat.format(new Date()) + ".log";
    		}
        }
    	// Once fileLogEnabled is set, passing false cannot turn logging off.
    	logEnabled = on || fileLogEnabled;
    }
    
    public static void deleteOldLogs()
    {
    	File f = new File(logDir);
		if (f.isDirectory())
		{
			File[] fs = f.listFiles();
			// Pruning starts only when the directory holds more than 20 entries.
			if (fs != null && fs.length > 20)
			{
				for (File delFile : fs)
				{
					String delFileName = delFile.getName();
					// The file currently being written to is never deleted.
					if (!new File(logFilePath).getName().equals(delFileName))
					{
						int index = delFileName.indexOf("log_");
						if (index >= 0)
						{
							// The text between "log_" and the last dot is read as the timestamp,
							// so both .log and .uploadlog files qualify.
							String date = delFileName.substring(
									index + "log_".length(), delFileName.lastIndexOf("."));
							if (isOlderThanYesterday(date))
							{
								delFile.delete();
							}
						}
					}
				}
			}
		}
    }

    /**
     * @param dateString	datestring with format yyyy-MM-dd_HH:mm:ss
     * @return 	true if dateString is older than one day before now,
     * 			false otherwise
     */
    private static boolean isOlderThanYesterday(String dateString)
    {
    	boolean isOld = false;
    	Calendar cal = Calendar.getInstance();
    	cal.add(Calendar.DAY_OF_MONTH, -1);
    	Date yesterday = cal.getTime();
    	try
    	{
			// Names that do not parse are treated as not old and are kept.
			Date date;
			synchronized (timestampFormat)
			{
				date = timestampFormat.parse(dateString);
			}
			isOld = date.before(yesterday);
		}
    	catch (ParseException e){}
    	return isOld;
    }

    /**
     * Append the log message to the log file. The line will be in the format
     * yyyy-MM-dd_HH:mm:ss    LEVEL    TAG    MESSAGE.
     *
     * @param levelStr	"V" for Log.v, "D" for Log.d,
     * 					"I" for Log.i, "W" for Log.w,
     * 					"E" for Log.e
     * @param tag
     * @param msg
     */
    private static void appendToFile(String levelStr, String tag, String msg)
    {
        String time;
        synchronized (timestampFormat)
        {
            time = timestampFormat.format(new Date());
        }
        StringBuilder logString = new StringBuilder();
        logString.append(time).append("    ").append(levelStr).append("    ")
            .append(tag).append("    ").append(msg);
        File logFile = new File(logFilePath);
        try
        {
			// The file is opened and closed for every line, so each line is on disk once the call
			// returns.
			if (logFile.exists() || logFile.createNewFile())
            {
                FileWriter fileWriter = new FileWriter(logFile, true);
                BufferedWriter buf = new BufferedWriter(fileWriter);
                try
                {
                    buf.write(logString.toString());
                    buf.newLine();
                }
                finally
                {
                    try
                    {
                        buf.close();
                    }
                    finally
                    {
                        fileWriter.close();
                    }
                }
            }
		}
        catch (IOException e)
        {
			e.printStackTrace();
		}
    }
    /**
     * {@link android.util.Log#d(String tag, String msg)}
     *
     * @param tag
     * @param msg
     */
    public static void debug(String tag, String msg)
    {
    	if (debugMode)
    	{
    		Log.d(tag, msg);
    	}
    	
		if (logEnabled)
		{
			appendToFile("D", tag, msg);
		}
    }

    /**
     * {@link android.util.Log#v(String tag, String msg)}
     *
     * @param tag
     * @param msg The message you would like to be logged.
     */
	public static void verbose(String tag, String msg)
	{
		if (debugMode)
    	{
    		Log.v(tag, msg);
    	}
		
		if (logEnabled)
		{
			appendToFile("V", tag, msg);
		}
	}

    /**
     * {@link android.util.Log#i(String tag, String msg)}
     *
     * @param tag
     * @param msg The message you would like to be logged.
     */
    public static void info(String tag, String msg)
    {
    	if (debugMode)
    	{
    		Log.i(tag, msg);
    	}
    	
		if (logEnabled)
		{
			appendToFile("I", tag, msg);
		}
    }
    

    /**
     * {@link android.util.Log#w(String tag, String msg)}
     *
     * @param tag
     * @param msg The message you would like to be logged.
     */
    public static void warn(String tag, String msg)
    {
    	if (debugMode)
    	{
    		Log.w(tag, msg);
    	}
    	
		if (logEnabled)
		{
			appendToFile("W", tag, msg);
		}
    }
    
    /**
     * {@link android.util.Log#e(String tag, String msg)}
     *
     * @param tag
     * @param msg The message you would like to be logged.
     */
    public static void error(String tag, String msg)
    {
    	if (debugMode)
    	{
    		Log.e(tag, msg);
    	}
    	
		if (logEnabled)
		{
			appendToFile("E", tag, msg);
		}
    }

    /**
     * {@link android.util.Log#e(String tag, String msg, Throwable tr)}
     *
     * @param tag
     * @param msg
     * @param tr An exception to log
     */
    public static void logError(String tag, String msg, Throwable tr)
    {
        // Logcat always receives this entry with its stack trace, regardless of debugMode. The
        // file gets only the message.
        Log.e(tag, msg, tr);
        if (logEnabled)
            appendToFile("E", tag, msg);
    }
}
