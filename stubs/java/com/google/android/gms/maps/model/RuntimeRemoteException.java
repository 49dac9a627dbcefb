// Stand-in for Google Maps' RuntimeRemoteException: an unchecked wrapper of a RemoteException
// from the (absent) Play services process.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public final class RuntimeRemoteException extends RuntimeException {

    public RuntimeRemoteException(RemoteException e) {
        super(e);
    }
}
