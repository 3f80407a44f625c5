// Stand-in for the virtual-app runtime's parsed package: its name and signing certificates.
package meta.core.server.pm.parser;

import android.content.pm.Signature;
import android.os.Parcel;

import core.meta.metaapp.common.serialize.base.ParcelableEx;

public class VPackage implements ParcelableEx {
    public static final Creator<VPackage> CREATOR = new Creator<VPackage>() {
        @Override
        public VPackage createFromParcel(Parcel in) {
            VPackage pkg = new VPackage();
            pkg.readFromParcel(in);
            return pkg;
        }

        @Override
        public VPackage[] newArray(int size) {
            return new VPackage[size];
        }
    };

    public String packageName;
    public Signature[] mSignatures;
    /**
     * The PackageSetting, on the server side only: it does not cross a Parcel.
     */
    public Object mExtras;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeTypedArray(mSignatures, flags);
    }

    @Override
    public void readFromParcel(Parcel in) {
        packageName = in.readString();
        mSignatures = in.createTypedArray(Signature.CREATOR);
    }
}
