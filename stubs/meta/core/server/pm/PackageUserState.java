// Stand-in for the virtual-app runtime's per-user state of an installed package.
package meta.core.server.pm;

import android.os.Parcel;
import android.os.Parcelable;

public class PackageUserState implements Parcelable {
    public static final Creator<PackageUserState> CREATOR = new Creator<PackageUserState>() {
        @Override
        public PackageUserState createFromParcel(Parcel in) {
            return new PackageUserState(in.readByte() != 0, in.readByte() != 0, in.readByte() != 0);
        }

        @Override
        public PackageUserState[] newArray(int size) {
            return new PackageUserState[size];
        }
    };

    public boolean launched;
    public boolean hidden;
    public boolean installed;

    public PackageUserState(boolean launched, boolean hidden, boolean installed) {
        this.launched = launched;
        this.hidden = hidden;
        this.installed = installed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (launched ? 1 : 0));
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeByte((byte) (installed ? 1 : 0));
    }
}
