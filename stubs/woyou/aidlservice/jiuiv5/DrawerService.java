package woyou.aidlservice.jiuiv5;

import android.os.RemoteException;

/**
 * Stand-in for the POS device's printer service: its cash drawer is a count of openings, and each
 * openDrawer reports success to the callback.
 */
public class DrawerService extends IWoyouService.Stub {
    public int drawerOpenings;

    @Override
    public void openDrawer(ICallback callback) throws RemoteException {
        drawerOpenings++;
        callback.onRunResult(true, 0, "");
    }
}
