package core.meta.metaapp.common.serialize.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable that can also fill an existing object from a parcel.
 */
public interface ParcelableEx extends Parcelable {
    /**
     * This reads the fields writeToParcel wrote, in the same order, into this existing object.
     */
    void readFromParcel(Parcel in);
}
