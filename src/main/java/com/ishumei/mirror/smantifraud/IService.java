/*
 * Defines a binder interface with one boolean query, hasMagiskMount, and both of its sides.
 * Callers get an IService through Stub.asInterface: in the same process they receive the Stub
 * itself, otherwise a Proxy2 that sends the call as transaction 1. On the serving side,
 * Stub.onTransact checks the interface token, runs the implementation and writes a no-exception
 * marker followed by 0 or 1, which Proxy2 reads back in that order.
 */
package com.ishumei.mirror.smantifraud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IService
  extends IInterface
{
  public abstract boolean hasMagiskMount()
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IService
  {
    private static final String DESCRIPTOR = "com.ishumei.mirror.smantifraud.ISolateDetectorS";
    /**
     * Code 1 is the transaction that both onTransact and Proxy2 use for hasMagiskMount.
     */
    private static int TRANSACTION_hasMagiskMount = 1;
    
    public Stub()
    {
      // Registering the descriptor lets queryLocalInterface return this object to same-process
      // callers, so they skip marshalling.
      attachInterface(this, "com.ishumei.mirror.smantifraud.ISolateDetectorS");
    }
    
    public static IService asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null) {
        return null;
      }
      IInterface localIInterface = paramIBinder.queryLocalInterface("com.ishumei.mirror.smantifraud.ISolateDetectorS");
      if ((localIInterface != null) && ((localIInterface instanceof IService))) {
        return (IService)localIInterface;
      }
      return new Proxy2(paramIBinder);
    }
    
    /**
     * Installs a fallback only once: a second call while one is set throws, and a null argument
     * leaves it unset and returns false.
     */
    private static boolean setDefaultImpl2(IService paramIService)
    {
      if (Proxy2.sDefaultImpl == null)
      {
        if (paramIService != null)
        {
          Proxy2.sDefaultImpl = paramIService;
          return true;
        }
      }
      else {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      return false;
    }
    
    public static IService getDefaultImpl()
    {
      return Proxy2.sDefaultImpl;
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      if (paramInt1 != 1)
      {
        // 1598968902 is the interface descriptor query transaction
        if (paramInt1 != 1598968902) {
          return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
        }
        paramParcel2.writeString("com.ishumei.mirror.smantifraud.ISolateDetectorS");
        return true;
      }
      // Rejects a parcel whose interface token differs from the descriptor before running the
      // query.
      paramParcel1.enforceInterface("com.ishumei.mirror.smantifraud.ISolateDetectorS");
      // The boolean travels as an int, true as 1 and false as 0, and this reply layout must match
      // what Proxy2 reads.
      paramInt1 = hasMagiskMount() ? 1 : 0;
      paramParcel2.writeNoException();
      paramParcel2.writeInt(paramInt1);
      return true;
    }
    
    static final class Proxy2
      implements IService
    {
      public static IService sDefaultImpl;
      private IBinder mRemote;
      
      Proxy2(IBinder paramIBinder)
      {
        mRemote = paramIBinder;
      }
      
      private static String getInterfaceDescriptor()
      {
        return "com.ishumei.mirror.smantifraud.ISolateDetectorS";
      }
      
      public final IBinder asBinder()
      {
        return mRemote;
      }
      
      public final boolean hasMagiskMount()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          boolean bool;
          localParcel1.writeInterfaceToken("com.ishumei.mirror.smantifraud.ISolateDetectorS");
          // When transact returns false and a default implementation is set, the answer comes from
          // that implementation instead of the reply parcel.
          if ((!mRemote.transact(1, localParcel1, localParcel2, 0)) && (Stub.getDefaultImpl() != null))
          {
            bool = Stub.getDefaultImpl().hasMagiskMount();
            return bool;
          }
          // readException rethrows an exception the remote side wrote; otherwise any nonzero int
          // counts as true.
          localParcel2.readException();
          int i = localParcel2.readInt();
          bool = false;
          if (i != 0) {
            bool = true;
          }
          return bool;
        }
        finally
        {
          // Both pooled parcels are recycled on every exit path, including the early fallback
          // return and thrown exceptions.
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
    }
  }
  
  /**
   * Implementation with no binder that always reports false.
   */
  public static final class NullService
    implements IService
  {
    public final IBinder asBinder()
    {
      return null;
    }
    
    public final boolean hasMagiskMount()
    {
      return false;
    }
  }
}
