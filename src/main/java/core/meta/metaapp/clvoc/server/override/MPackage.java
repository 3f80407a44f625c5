package core.meta.metaapp.clvoc.server.override;

import android.os.Parcel;

import meta.core.server.pm.parser.VPackage;

/**
 * The copy of a registered package that a client gets: what its Parcel carries, without the
 * server's setting.
 */
public class MPackage extends VPackage {
    public static MPackage from(VPackage pkg) {
        Parcel parcel = Parcel.obtain();
        try {
            pkg.writeToParcel(parcel, 0);
            // The parcel is rewound before reading; otherwise readFromParcel would start at the
            // end of what was just written.
            parcel.setDataPosition(0);
            MPackage copy = new MPackage();
            copy.readFromParcel(parcel);
            return copy;
        } finally {
            // The parcel is recycled even when writing or reading throws.
            parcel.recycle();
        }
    }
}
