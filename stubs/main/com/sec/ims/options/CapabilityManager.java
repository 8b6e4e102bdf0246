/*
 * Stand-in for the RCS capability service's client. One capability store per device, shared by
 * all instances; the connection is reported on the main looper, as from a service.
 */
package com.sec.ims.options;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.sec.ims.util.ImsUri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class CapabilityManager {
    private static final Map<Context, Map<String, Capabilities>> sStores = new WeakHashMap<>();

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    private final Map<String, Capabilities> mStore;

    public CapabilityManager(Context context) {
        synchronized (sStores) {
            Context app = context.getApplicationContext();
            Map<String, Capabilities> store = sStores.get(app);
            if (store == null) {
                store = new HashMap<>();
                sStores.put(app, store);
            }
            mStore = store;
        }
    }

    public void setConnectionListener(ConnectionListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onConnected);
    }

    /** With feature set the URIs get every feature, else none. */
    public void addFakeCapabilityInfo(List<ImsUri> uris, boolean feature) throws RemoteException {
        synchronized (mStore) {
            for (ImsUri uri : uris) {
                mStore.put(uri.toString(), new Capabilities(uri,
                        feature ? Capabilities.FEATURE_ALL : Capabilities.FEATURE_NONE));
            }
        }
    }

    public Capabilities getCapabilitiesByNumber(String number, int refreshType)
            throws RemoteException {
        synchronized (mStore) {
            return mStore.get("tel:" + number);
        }
    }
}
