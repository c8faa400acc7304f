/*
 * Defines a Binder interface that delivers an integer result code and an optional Bundle across
 * processes. A caller holding only an IBinder uses asInterface, which returns the local object
 * when the binder lives in this process and otherwise wraps it in a proxy. The proxy packs the
 * arguments into a Parcel and sends a one-way call. onTransact on the stub unpacks that same
 * layout and hands it to the subclass's onReceiveResult.
 */
package app.fennera.support;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ResultReceiver extends IInterface
{
  public abstract void onReceiveResult(int resultCode, Bundle resultData);
  
  public abstract class ResultReceiverStub extends Binder
    implements ResultReceiver
  {
    private static class ResultReceiverProxy
      implements ResultReceiver
    {
      private IBinder remote;
      
      ResultReceiverProxy(IBinder remote)
      {
        this.remote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.remote;
      }
      
      // Sends the result in the form read back by ResultReceiverStub.onTransact.
      public void onReceiveResult(int resultCode, Bundle resultData)
      {
        Parcel data = Parcel.obtain();
        try
        {
          // The token must match the one enforceInterface checks on the receiving side, or the
          // call is rejected there with a SecurityException.
          data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
          data.writeInt(resultCode);
          // A 1 or 0 flag goes before the Bundle so that the receiver can tell a null Bundle apart
          // from an empty one.
          if (resultData != null) {
            data.writeInt(1);
            resultData.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // FLAG_ONEWAY makes transact return without waiting for the receiver, which is why no
          // reply parcel is passed.
          this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        }
        catch (RemoteException e)
        {
        }
        finally
        {
          data.recycle();
        }
      }
    }
    
    public ResultReceiverStub()
    {
      attachInterface(this, "android.support.v4.os.IResultReceiver");
    }
    
    public static ResultReceiver asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface("android.support.v4.os.IResultReceiver");
      // A local match means the binder is in this process, so calls go straight to the object with
      // no parceling.
      if ((iin != null) && ((iin instanceof ResultReceiver))) {
        return (ResultReceiver)iin;
      }
      return new ResultReceiverProxy(obj);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      // Answers the framework's descriptor query with the same string used for the interface
      // token.
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString("android.support.v4.os.IResultReceiver");
        return true;
      case IBinder.FIRST_CALL_TRANSACTION:
        data.enforceInterface("android.support.v4.os.IResultReceiver");
        int resultCode = data.readInt();
        Bundle resultData;
        // Any nonzero flag means a Bundle follows, matching the 1 the proxy writes before a
        // non-null Bundle.
        if (0 != data.readInt()) {
          resultData = Bundle.CREATOR.createFromParcel(data);
        } else {
          resultData = null;
        }
        onReceiveResult(resultCode, resultData);
        return true;
      }
    }
  }
}
