package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the interface of the printer service built into Sunmi POS devices (an AIDL
 * interface of that device), written from its callers: asInterface finds a service in this
 * process only.
 */
public interface IWoyouService extends IInterface {
    String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

    void openDrawer(ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder binder) {
            return binder == null ? null : (IWoyouService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
