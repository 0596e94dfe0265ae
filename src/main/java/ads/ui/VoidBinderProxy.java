/*
 * Base class for binder calls whose reply carries no value. newRequestParcel writes the descriptor
 * token into a fresh parcel, and transactVoid sends it, checks the reply for a remote exception
 * and then drops the reply.
 */
package ads.ui;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base for binder proxies whose calls send a parcel and discard the reply.
 */
public class VoidBinderProxy implements IInterface
{
    private final IBinder remote;
    private final String  descriptor;

    protected VoidBinderProxy(IBinder remoteBinder, String interfaceName)
    {
        this.remote = remoteBinder;
        this.descriptor = interfaceName;
    }

    /**
     * Recycles both the request and the reply in every case, so callers must not touch the request
     * after this returns. A remote exception read from the reply is rethrown after that cleanup.
     */
    protected final void transactVoid(int method, Parcel obtainAndWriteInterfaceToken) throws RemoteException
    {
        Parcel result = Parcel.obtain();
        try
        {
            remote.transact(method, obtainAndWriteInterfaceToken, result, 0);
            result.readException();
        }
        finally
        {
            obtainAndWriteInterfaceToken.recycle();
            result.recycle();
        }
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
