package com.jalvebex.chushou.util.process;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One line of /proc/[pid]/cgroup: "id:subsystems:group".
 */
public class CgroupEntry implements Parcelable {
    public final int id;
    public final String subsystems;
    public final String group;

    public CgroupEntry(String line) {
        String fields[] = line.split(":");
        id = Integer.parseInt(fields[0]);
        subsystems = fields[1];
        group = fields[2];
    }

    protected CgroupEntry(Parcel in) {
        this.id = in.readInt();
        this.subsystems = in.readString();
        this.group = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.subsystems);
        dest.writeString(this.group);
    }

    public static final Creator<CgroupEntry> CREATOR = new Creator<CgroupEntry>() {
        @Override
        public CgroupEntry createFromParcel(Parcel source) {
            return new CgroupEntry(source);
        }

        @Override
        public CgroupEntry[] newArray(int size) {
            return new CgroupEntry[size];
        }
    };
}
