/*
 * Client side of the advertising-id binder interface. Each method builds a request headed by the
 * interface token, sends it with a fixed transaction code through the base class, reads one value
 * from the reply and recycles the reply.
 */
package ads.identifier.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdIdServiceProxy extends ParcelBinderProxy implements AdIdService
{
    AdIdServiceProxy(IBinder remote)
    {
        super(remote, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean isAdTrackingLimited() throws RemoteException
    {
        // Code 6 with an empty request body, whose reply carries a single boolean.
        Parcel result = transactAndRead(6, newRequestParcel());
        boolean out = ParcelHelper.readBoolean(result);
        result.recycle();
        return out;
    }

    @Override
    public final boolean setAdTrackingLimited(boolean trackByAbsence) throws RemoteException
    {
        Parcel data = newRequestParcel();
        ParcelHelper.writeBoolean(data, true);
        // transactAndRead recycles the request parcel itself, so only the reply must be recycled
        // here.
        Parcel result = transactAndRead(2, data);
        boolean out = ParcelHelper.readBoolean(result);
        result.recycle();
        return out;
    }

    @Override
    public final String getId() throws RemoteException
    {
        Parcel result = transactAndRead(1, newRequestParcel());
        String out = result.readString();
        result.recycle();
        return out;
    }
}
