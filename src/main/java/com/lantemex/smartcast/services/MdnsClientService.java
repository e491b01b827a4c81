/*
 * Browses DNS-SD for "_raop._tcp" and resolves each service found before handing it to the
 * listener, so airplayServiceAdded always receives a host and port. Lost services go to
 * airplayServiceRemoved as discovery reports them, without resolving. init must run before start,
 * since start uses both the manager and the listener it stores. Resolve failures and every
 * discovery state callback are ignored, so a service that fails to resolve never reaches the
 * listener.
 */
package com.lantemex.smartcast.services;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.lantemex.smartcast.IAirplaySrvListener;

/** Hands each AirPlay receiver found and resolved to the listener, and each lost one. */
public class MdnsClientService {
    private NsdManager mNsdManager;
    private IAirplaySrvListener mListener;

    public void init(Context context, IAirplaySrvListener listener) {
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        mListener = listener;
    }

    public void start() {
        mNsdManager.discoverServices("_raop._tcp", NsdManager.PROTOCOL_DNS_SD, new NsdManager.DiscoveryListener() {
            @Override
            public void onServiceFound(NsdServiceInfo info) {
                // A separate resolve listener per found service, so several resolutions can be
                // pending at once.
                mNsdManager.resolveService(info, new NsdManager.ResolveListener() {
                    @Override
                    public void onServiceResolved(NsdServiceInfo resolved) {
                        mListener.airplayServiceAdded(resolved);
                    }

                    @Override
                    public void onResolveFailed(NsdServiceInfo failed, int errorCode) {
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo info) {
                // The entry here is unresolved and so carries the name and type, not necessarily a
                // host.
                mListener.airplayServiceRemoved(info);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }
        });
    }
}
