/*
 * Wraps a resolved service entry for the list. getAddress needs the host that resolution sets, and
 * isCasting compares address and port with the client's static target, so only the receiver of the
 * open session reports true.
 */
package com.lantemex.smartcast.model;

import android.net.nsd.NsdServiceInfo;

import com.lantemex.smartcast.airplay.AirplayClient;

/** An AirPlay receiver as discovery resolved it. */
public class AirplayServerInfo {
    private final NsdServiceInfo mInfo;

    public AirplayServerInfo(NsdServiceInfo info) {
        mInfo = info;
    }

    public String getName() {
        return mInfo.getServiceName();
    }

    public String getAddress() {
        return mInfo.getHost().getHostAddress();
    }

    public int getPort() {
        return mInfo.getPort();
    }

    public boolean isCasting() {
        return AirplayClient.isCastingTo(getAddress(), getPort());
    }
}
