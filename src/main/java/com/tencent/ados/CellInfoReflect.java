/*
 * Holds reflective int-field handles for NeighboringCellInfo's mRssi, mLac and mCid, with TYPE set
 * by Reflector.load when the class initializes.
 */
package com.tencent.ados;

import android.telephony.NeighboringCellInfo;

public class CellInfoReflect {
    public static Class<?> TYPE = Reflector.load(CellInfoReflect.class, NeighboringCellInfo.class);

    public static IntFieldRef mRssi;
    public static IntFieldRef mLac;
    public static IntFieldRef mCid;
}
