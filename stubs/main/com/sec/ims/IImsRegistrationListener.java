/*
 * Stand-in for the IMS service's registration callback interface.
 */
package com.sec.ims;

import android.os.RemoteException;

public interface IImsRegistrationListener {
    void onRegistered(ImsRegistration registration) throws RemoteException;

    void onDeregistered(ImsRegistration registration, ImsRegistrationError error)
            throws RemoteException;

    abstract class Stub implements IImsRegistrationListener {
    }
}
