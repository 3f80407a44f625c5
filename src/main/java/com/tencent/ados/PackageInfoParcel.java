package com.tencent.ados;

import android.os.Parcel;
import android.util.SparseArray;

import meta.core.server.pm.PackageUserState;

public class PackageInfoParcel {

  public String packageName;
  public boolean hasFlag;
  public int versionCode;
  public SparseArray<PackageUserState> userStates;
  public int flags;

  public void readFromParcel(Parcel dest, int version) {
    packageName = dest.readString();
    // Read and discarded so the parcel position stays in step with the writer's field order.
    dest.readString();
    dest.readString();
    hasFlag = dest.readByte() != 0;
    versionCode = dest.readInt();
    userStates = dest.readSparseArray(PackageUserState.class.getClassLoader());
    dest.readByte();

    // flags is read only for versions above 3; otherwise it keeps its previous value.
    if (version > 3) {
      flags = dest.readInt();
    }
  }
}
