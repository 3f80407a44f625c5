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

  public void readFromParcel(Parcel in, int version) {
    packageName = in.readString();
    // Read and discarded so the parcel position stays in step with the writer's field order.
    in.readString();
    in.readString();
    hasFlag = in.readByte() != 0;
    versionCode = in.readInt();
    userStates = in.readSparseArray(PackageUserState.class.getClassLoader());
    in.readByte();

    // flags is read only for versions above 3; otherwise it keeps its previous value.
    if (version > 3) {
      flags = in.readInt();
    }
  }
}
