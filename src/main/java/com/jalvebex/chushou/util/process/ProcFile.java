/*
 * A File whose text is read once, when it is built, and kept in content; length reports that
 * text's length rather than asking the file system. ProcessCgroup and ProcessStatus build on it,
 * and it travels through a Parcel as its absolute path followed by its content.
 */
package com.jalvebex.chushou.util.process;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ProcFile extends File implements Parcelable {
    /**
     * Joins lines with \n and adds no trailing newline, so "a\nb\n" reads as "a\nb" and an empty
     * file gives an empty string. The reader is closed even when reading throws.
     */
    protected static String readFile(String path) throws IOException {
        BufferedReader reader = null;
        try {
            StringBuilder output = new StringBuilder();
            reader = new BufferedReader(new FileReader(path));
            String     line = null, delimiter = "";
            for (line = reader.readLine(); line != null; line = reader.readLine()) {
                output.append(delimiter).append(line);
                delimiter = "\n";
            }
            return output.toString();
        } finally {
            if (reader != null)
                reader.close();
        }
    }

    protected ProcFile(String path) throws IOException {
        super(path);
        this.content = readFile(path);
    }

    public final String content;

    @Override
    public long length() {
        // Counts characters of the cached text, not bytes on disk.
        return content.length();
    }

    /**
     * Reads in the same order writeToParcel writes: path, then content.
     */
    protected ProcFile(Parcel in) {
        super(in.readString());
        this.content = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getAbsolutePath());
        dest.writeString(this.content);
    }

    public static final Creator<ProcFile> CREATOR =
            new Creator<ProcFile>() {
        @Override
        public ProcFile createFromParcel(Parcel source) {
            return new ProcFile(source);
        }

        @Override
        public ProcFile[] newArray(int size) {
            return new ProcFile[size];
        }
    };
}
