/*
 * Declares the binder interface of a remote advertising-id service: read the id, read the
 * tracking-limit flag, and set that flag.
 */
package ads.identifier.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdIdService extends IInterface
{

    public boolean isAdTrackingLimited() throws RemoteException;

    public boolean setAdTrackingLimited(boolean doNotTrack) throws RemoteException;

    public String getId() throws RemoteException;

}
