/*
 * Reads /proc/<pid>/cgroup and parses each line into a CgroupEntry, dropping lines that fail to
 * parse. findEntry looks up an entry by one name from its comma-separated subsystems list. Over a
 * Parcel, the parsed list is sent after the path and content that ProcFile writes.
 */
package com.jalvebex.chushou.util.process;

import android.os.Parcel;

import java.io.IOException;
import java.util.ArrayList;

public final class ProcessCgroup extends ProcFile {
    public static ProcessCgroup forPid(int pid) throws IOException {
        return new ProcessCgroup(String.format("/proc/%d/cgroup", pid));
    }

    private ProcessCgroup(String path) throws IOException {
        super(path);

        String contentLines[] = content.split("\n");
        entries = new ArrayList<>();
        for (String line : contentLines) {
            try {
                // Any exception from one line skips just that line, so entries can hold fewer
                // items than the file has lines.
                entries.add(new CgroupEntry(line));
            } catch (Exception e) {
            }
        }
    }

    public final ArrayList<CgroupEntry> entries;

    /**
     * Returns the first entry whose comma-split subsystems contain an exact match, so "cpu"
     * matches "cpu,cpuacct" but not "cpuset"; returns null if none match.
     */
    public CgroupEntry findEntry(String subsystems) {
        for (CgroupEntry e : entries) {
            String split[] = e.subsystems.split(",");
            for (String sub : split) {
                if (sub.equals(subsystems))
                    return e;
            }
        }
        return null;
    }

    private ProcessCgroup(Parcel in) {
        super(in);
        // Reads the list after super has read path and content, matching the write order below.
        entries = in.createTypedArrayList(CgroupEntry.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(this.entries);
    }

    public static final Creator<ProcessCgroup> CREATOR =
            new Creator<ProcessCgroup>() {
        @Override
        public ProcessCgroup createFromParcel(Parcel source) {
            return new ProcessCgroup(source);
        }

        @Override
        public ProcessCgroup[] newArray(int size) {
            return new ProcessCgroup[size];
        }
    };
}
