package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the callback interface of the printer service built into Sunmi POS devices
 * (an AIDL interface of that device), written from its callers: in-process only.
 */
public interface ICallback extends IInterface {
    void onRunResult(boolean isSuccess, int code, String msg) throws RemoteException;

    abstract class Stub extends Binder implements ICallback {
    }
}
