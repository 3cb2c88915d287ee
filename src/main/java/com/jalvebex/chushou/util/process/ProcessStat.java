package com.jalvebex.chushou.util.process;

import java.io.IOException;

/**
 * /proc/[pid]/stat
 */
public final class ProcessStat extends ProcFile {
    public static ProcessStat forPid(int pid) throws IOException {
        return new ProcessStat(String.format("/proc/%d/stat", pid));
    }

    private ProcessStat(String path) throws IOException {
        super(path);
    }

    /** The comm field: the process name between the parentheses. */
    public String name() {
        return content.substring(content.indexOf('(') + 1, content.lastIndexOf(')'));
    }
}
