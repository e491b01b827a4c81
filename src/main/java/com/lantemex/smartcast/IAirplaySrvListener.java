package com.lantemex.smartcast;

import android.net.nsd.NsdServiceInfo;

/** Discovery and the recorders call the activity through this, off the UI thread too. */
public interface IAirplaySrvListener {
    void screenCaptureStopped();

    void audioCaptureStopped();

    void airplayServiceAdded(NsdServiceInfo info);

    void airplayServiceRemoved(NsdServiceInfo info);
}
