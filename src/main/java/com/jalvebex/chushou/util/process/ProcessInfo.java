/*
 * Holds a process id and its command line, read once in the constructor, and opens that process's
 * cgroup, stat or status files on demand. Parcelling carries only cmdline and pid.
 */
package com.jalvebex.chushou.util.process;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;

public class ProcessInfo implements Parcelable {

    public final String cmdline;
    public final int pid;

    /**
     * A failure reading the cmdline file is swallowed, while an IOException from the ProcessStat
     * fallback does propagate to the caller.
     */
    static String readCmdline(int pid) throws IOException {
        String cmdline = null;
        try {
            // trim also strips leading and trailing NUL characters, since it removes every
            // character up to and including the space.
            cmdline = ProcFile.readFile(String.format("/proc/%d/cmdline", pid))
                .trim();
        }
        catch(IOException ignore) {

        }
        // empty or unreadable cmdline: fall back to the name from ProcessStat
        if (TextUtils.isEmpty(cmdline)){
            ProcessStat stat = ProcessStat.forPid(pid);
            cmdline = stat.name();
        }
        return cmdline;
    }

    public ProcessInfo(int pid) throws IOException {
        this.pid = pid;
        this.cmdline = readCmdline(pid);
    }

    /**
     * Each accessor rereads its file on every call, so the result reflects the process at that
     * moment.
     */
    public ProcessCgroup cgroup() throws IOException {
        return ProcessCgroup.forPid(pid);
    }

    public ProcessStat stat() throws IOException {
        return ProcessStat.forPid(pid);
    }

    public ProcessStatus status() throws IOException {
        return ProcessStatus.forPid(pid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the Parcel constructor: cmdline, then pid.
        dest.writeString(this.cmdline);
        dest.writeInt(this.pid);
    }

    protected ProcessInfo(Parcel in) {
        this.cmdline = in.readString();
        this.pid = in.readInt();
    }

    public static final Parcelable.Creator<ProcessInfo> CREATOR =
            new Parcelable.Creator<ProcessInfo>() {
        @Override
        public ProcessInfo createFromParcel(Parcel source) {
            return new ProcessInfo(source);
        }

        @Override
        public ProcessInfo[] newArray(int size) {
            return new ProcessInfo[size];
        }
    };
}
