/*
 * Holds launch statistics for one package (its name, last launch time in milliseconds, launch
 * count and an icon file path) and carries them across a Parcel. The icon path is derived from the
 * package name when the name is set, but a parcel read restores the stored path over it.
 */
package core.meta.metaapp.clvoc.server.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.ados.AppContextHolder;

import core.meta.metaapp.common.serialize.base.ParcelableFile;

import java.io.File;

public class PackageLaunchInfo extends ParcelableFile {

    private static final int[] SIZES = new int[]{640, 480, 320, 240, 213};
    private String packageName = null;
    private long lastLaunchTime = 0;
    private int launchCount = 0;
    private String iconPath = null;

    public static final Parcelable.Creator<PackageLaunchInfo> CREATOR = new Parcelable.Creator<PackageLaunchInfo>() {
        @Override
        public PackageLaunchInfo createFromParcel(Parcel in) {
            return new PackageLaunchInfo(in);
        }

        @Override
        public PackageLaunchInfo[] newArray(int len) {
            return new PackageLaunchInfo[len];
        }
    };

    public PackageLaunchInfo(String pkg) {
        setPackageName(pkg);
    }

    /**
     * Setting the name always recomputes iconPath, so a path that must differ has to be assigned
     * afterwards, as readFromParcel does; a null name yields "ic/null.png" through string
     * concatenation.
     */
    private void setPackageName(String pkg) {
        packageName = pkg;
        // Icon is kept as ic/<package>.png under the data directory
        iconPath = new File(AppContextHolder.AppDefaults.dataDir, "ic/" + packageName + ".png").getAbsolutePath();
    }

    public PackageLaunchInfo(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void readFromParcel(Parcel p) {
        // Fields are read in the order writeToParcel writes them (name, time, count, path); the
        // path read last replaces the one setPackageName just derived.
        setPackageName(p.readString());
        lastLaunchTime = p.readLong();
        launchCount = p.readInt();
        iconPath = p.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeLong(lastLaunchTime);
        dest.writeInt(launchCount);
        dest.writeString(iconPath);
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Stamps the current wall-clock time in milliseconds and adds one to the count, so launchCount
     * equals the number of calls since construction or the last parcel read.
     */
    public void recordLaunch()  {
        lastLaunchTime = System.currentTimeMillis();
        ++launchCount;
    }
}
