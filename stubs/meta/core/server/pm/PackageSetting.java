// Stand-in for the virtual-app runtime's install record of one package, as the registry file keeps it.
package meta.core.server.pm;

import android.os.Parcel;
import android.util.SparseArray;

public class PackageSetting {
    public String packageName;
    public int appId;
    public int versionCode;
    public int flags;
    public int pkgFlags;
    public long firstInstallTime;
    public long lastUpdateTime;
    public SparseArray<PackageUserState> userState = new SparseArray<>();

    public PackageSetting() {
    }

    /**
     * Reads a record that writeToParcel wrote; the registry file's version is handed in by its reader.
     */
    public PackageSetting(int version, Parcel in) {
        packageName = in.readString();
        appId = in.readInt();
        versionCode = in.readInt();
        flags = in.readInt();
        pkgFlags = in.readInt();
        firstInstallTime = in.readLong();
        lastUpdateTime = in.readLong();
        userState = in.readSparseArray(PackageUserState.class.getClassLoader());
    }

    /**
     * Sets the package's state for one user.
     */
    public void init(int userId, boolean launched, boolean hidden, boolean installed) {
        userState.put(userId, new PackageUserState(launched, hidden, installed));
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(appId);
        dest.writeInt(versionCode);
        dest.writeInt(this.flags);
        dest.writeInt(pkgFlags);
        dest.writeLong(firstInstallTime);
        dest.writeLong(lastUpdateTime);
        dest.writeSparseArray(userState);
    }
}
