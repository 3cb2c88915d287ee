package com.jalvebex.chushou.model;

public class TransferTask {
    public String filePath;
    public String url;
    public String md5;
    public String fileName;
    public long downloadedBytes;
    public long totalBytes;
    public long lastModified;
    public long startTime;
    /**
     * status starts at 1, not 0; byte counters and times start at zero.
     */
    public int status = 1;
}
