/*
 * Reads /proc/<pid>/status and looks up its "Name: value" lines on demand; uid pulls the first
 * number from the Uid line.
 */
package com.jalvebex.chushou.util.process;

import android.os.Parcel;

import java.io.IOException;

public final class ProcessStatus extends ProcFile {

    public static ProcessStatus forPid(int pid) throws IOException {
        return new ProcessStatus(String.format("/proc/%d/status", pid));
    }

    private ProcessStatus(String path) throws IOException {
        super(path);
    }

    /**
     * Returns the trimmed text after the first line that starts with name plus a colon, or null if
     * none; "Uid:\t1000\t1000" gives "1000\t1000".
     */
    public String field(String name) {
        String lines[] = content.split("\n");
        for (String line : lines) {
            if (line.startsWith(name + ":")) {
                String split[] = line.split(name + ":");
                return split[1].trim();
            }
        }

        return null;
    }

    /**
     * Takes the first whitespace-separated number of the Uid value; any failure, including a
     * missing Uid line, leaves -1.
     */
    public int uid() {
        int uid = -1;
        try {
            String uids = field("Uid");
            String parts[] = uids.split("\\s+");
            uid = Integer.parseInt(parts[0]);
        } catch(Exception e) {
            // pass
        }
        return uid;
    }

    private ProcessStatus(Parcel in) {
        super(in);
    }

    public static final Creator<ProcessStatus> CREATOR =
            new Creator<ProcessStatus>() {
        @Override
        public ProcessStatus createFromParcel(Parcel source) {
            return new ProcessStatus(source);
        }

        @Override
        public ProcessStatus[] newArray(int size) {
            return new ProcessStatus[size];
        }
    };
}
