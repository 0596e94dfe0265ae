/*
 * Base class for synchronous binder calls whose reply parcel is handed back to the caller, who
 * must read and recycle it. newRequestParcel prepares a request that starts with the descriptor
 * token, and transactAndRead consumes that request.
 */
package ads.identifier.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base for binder proxies that send parcels to a remote interface and
 * return the reply parcel.
 */
public class ParcelBinderProxy implements IInterface
{
    private final IBinder remote;
    private final String  descriptor;

    protected ParcelBinderProxy(IBinder remoteBinder, String interfaceName)
    {
        this.remote = remoteBinder;
        this.descriptor = interfaceName;
    }

    /**
     * Always recycles the request. It recycles the reply only when a RuntimeException escapes,
     * because on success the caller owns the reply. readException rethrows any exception the
     * remote side wrote into the reply.
     */
    protected final Parcel transactAndRead(int method, Parcel obtainAndWriteInterfaceToken)
            throws RemoteException
    {
        Parcel result = Parcel.obtain();
        try
        {
            // Flags of 0 make this a blocking call that waits for the reply.
            remote.transact(method, obtainAndWriteInterfaceToken, result, 0);
            result.readException();
        }
        catch (RuntimeException e)
        {
            result.recycle();
            throw e;
        }
        finally
        {
            obtainAndWriteInterfaceToken.recycle();
        }
        return result;
    }

    @Override
    public IBinder asBinder()
    {
        return remote;
    }

    protected final Parcel newRequestParcel()
    {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

}
