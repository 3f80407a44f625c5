package com.tencent.ados;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class IdentityClearingBinder extends Binder {

  private Binder delegate;

  public IdentityClearingBinder(Binder delegate) {
    this.delegate = delegate;
  }

  @Override
  public final void attachInterface(IInterface owner, String descriptor) {
    delegate.attachInterface(owner, descriptor);
  }

  @Override
  public final String getInterfaceDescriptor() {
    return delegate.getInterfaceDescriptor();
  }

  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply,
      int flags) throws RemoteException {
    // Saves the real caller's identity so that finally can restore it even if transact throws.
    long identity = Binder.clearCallingIdentity();

    try {
      // Makes the delegate see this process's own uid and pid as the caller.
      Binder.restoreCallingIdentity(identityToken());

      return delegate.transact(code, data, reply, flags);
    } finally {
      Binder.restoreCallingIdentity(identity);
    }
  }

  @Override
  public final IInterface queryLocalInterface(String descriptor) {
    return delegate.queryLocalInterface(descriptor);
  }


  /**
   * Packs uid into the high 32 bits and pid into the low 32 bits. For example, uid 10001 and pid
   * 1234 give (10001L << 32) | 1234.
   */
  protected long identityToken() {
    return ((long) uid()) << 32 | pid();
  }

  protected int uid() {
    return android.os.Process.myUid();
  }

  protected int pid() {
    return android.os.Process.myPid();
  }
}
