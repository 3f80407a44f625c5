/*
 * Holds one app's listing and install details and carries them across Android Parcels. The details
 * include package name, path, download URLs, display name, rating, sizes, status bits and feature
 * flags. writeToParcel and readFromParcel walk the same fields in the same order, each boolean as
 * one byte, and CREATOR builds instances through the Parcel constructor. from copies another
 * instance field by field, and is tests status against a mode mask.
 */
package core.meta.metaapp.common.serialize.item;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.ados.AppContextHolder;
import com.tencent.ados.Generator;

public class AppInfo implements Parcelable {

    /**
     * When this is set, loadIcon uses it instead of icon. Neither it nor icon goes into the
     * parcel, and from does not copy it.
     */
    public Generator<Drawable> iconGenerator = null;
    public Drawable icon = null;
    public String packageName = "", path = "";
    public boolean fastOpen = true, hasAPK = false;
    public String iconUrl = "", apkUrl = "";
    public CharSequence name = "";
    public int cloneCount = 0;
    public String imageUrl = "";
    public String description = "";
    public double averageRating = 0;
    /**
     * from copies this flag, but it is not written to the parcel, so an instance rebuilt from a
     * parcel keeps its own value: false when new.
     */
    public boolean notCopyApk = false;
    public boolean noApkStreaming = false; // 无流版本
    public boolean only64Bit = false;
    public boolean forceSkipLocalInstall = false;

    public int status = AppContextHolder.AppConstants.DEFAULT_STATUS;

	public long apkSize = 0;
	public long needToDownloadSize = -1;

    public AppInfo() {
    }

    protected AppInfo(Parcel in) {
        readFromParcel(in);
    }

	public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match readFromParcel exactly. The Parcel carries no field
        // names, so a swapped or added field shifts every later read.
        dest.writeString(packageName);
        dest.writeString(path);
        dest.writeByte((byte) (fastOpen ? 1 : 0));     //if fastOpen == true, byte == 1
        dest.writeByte((byte) (hasAPK ? 1 : 0));     //if hasAPK == true, byte == 1
        dest.writeString(iconUrl);
        dest.writeString(apkUrl);
        // name is a CharSequence, so only its text survives the parcel; it comes back as a plain
        // String.
        dest.writeString(name.toString());
        dest.writeInt(cloneCount);
        dest.writeString(imageUrl);
        dest.writeString(description);
        dest.writeDouble(averageRating);
        dest.writeInt(status);
        dest.writeLong(apkSize);
        dest.writeLong(needToDownloadSize);
        dest.writeByte((byte) (noApkStreaming ? 1 : 0));
        dest.writeByte((byte) (only64Bit ? 1 : 0));
        dest.writeByte((byte) (forceSkipLocalInstall ? 1 : 0));
    }

    public void from(AppInfo other) {
        icon = other.icon;
        packageName = other.packageName;
        path = other.path;
        fastOpen = other.fastOpen;
        hasAPK = other.hasAPK;
        iconUrl = other.iconUrl;
        apkUrl = other.apkUrl;
        name = other.name;
        cloneCount = other.cloneCount;
        imageUrl = other.imageUrl;
        description = other.description;
        averageRating = other.averageRating;
        notCopyApk = other.notCopyApk;
        noApkStreaming = other.noApkStreaming;
        only64Bit = other.only64Bit;
        status = other.status;
        apkSize = other.apkSize;
        needToDownloadSize = other.needToDownloadSize;
        forceSkipLocalInstall = other.forceSkipLocalInstall;
    }

    public String getAppName() {
        // String.valueOf turns a null name into the text "null" instead of throwing.
        return String.valueOf(name);
    }

    public String getIconUrl() {
        return iconUrl;
    }

	public String getPackageName() {
        return packageName;
    }

    /**
     * Mode 0 asks whether no status bit is set. Any other mode is a mask that matches when it
     * shares at least one bit with status. Example: status 6 with mode 2 gives 6 & 2 = 2, so true;
     * mode 1 gives 0, so false; mode 3 gives 2, so true.
     */
    public boolean is(int mode) {
        if (mode == 0) {
            return status == 0;
        }

        return (mode & status) != 0;
    }

    public Drawable loadIcon() {
        if (iconGenerator == null) {
            return icon;
        } else {
            return iconGenerator.generate();
        }
    }

	@Override
	public int describeContents() {
        return 0;
    }

	/**
	 * Reads into the current object, so it can refresh an existing instance. Fields that are not
	 * in the parcel, namely icon, iconGenerator and notCopyApk, keep their values.
	 */
	public void readFromParcel(Parcel in) {
        packageName = in.readString();
        path = in.readString();
        fastOpen = in.readByte() != 0;
        hasAPK = in.readByte() != 0;
        iconUrl = in.readString();
        apkUrl = in.readString();
        name = in.readString();
        cloneCount = in.readInt();
        imageUrl = in.readString();
        description = in.readString();
        averageRating = in.readDouble();
        status = in.readInt();
	    apkSize = in.readLong();
	    needToDownloadSize = in.readLong();
	    noApkStreaming = in.readByte() != 0;
        only64Bit = in.readByte() != 0;
        forceSkipLocalInstall = in.readByte() != 0;
    }

}
