/*
 * Reads the advertising id and the tracking flag directly from the Google Play services app,
 * without its client library. getGooglePlayServicesInfo binds to the ads identifier service and
 * waits for the binder through a one-slot queue. It then makes two binder transactions, through
 * readId and readLimitAdTracking, and unbinds whatever the outcome. The limit flag is inverted
 * into GooglePlayServicesInfo's trackingEnabled.
 */
package com.lanrevo.sdk.moontonsdk.deviceutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Asks the Google Play services app itself for the advertising id, over its binder. Must not be
 * called on the main thread.
 */
public class GooglePlayServicesClient {

    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final long BIND_TIMEOUT_SECONDS = 5;

    public static final class GooglePlayServicesInfo {

        private final String gpsAdid;
        private final Boolean trackingEnabled;

        GooglePlayServicesInfo(String gpsAdid, Boolean trackingEnabled) {
            this.gpsAdid = gpsAdid;
            this.trackingEnabled = trackingEnabled;
        }

        public String getGpsAdid() {
            return gpsAdid;
        }

        public Boolean isTrackingEnabled() {
            return trackingEnabled;
        }
    }

    /**
     * Throws when the service can't be bound within a few seconds.
     */
    public static GooglePlayServicesInfo getGooglePlayServicesInfo(Context context) throws Exception {
        // With capacity 1 and offer, only the first binder is kept, and later connections are
        // dropped instead of blocking the callback.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) {
                    binders.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent(ACTION);
        intent.setPackage(PACKAGE);
        // When bindService returns false, the call throws at once rather than waiting out the
        // timeout.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("Google Play services can't be bound");
        }

        try {
            // onServiceConnected arrives on the main thread, so waiting here on the main thread
            // blocks that callback and times out after 5 seconds. Off the main thread, poll
            // returns as soon as the binder is queued.
            IBinder binder = binders.poll(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IllegalStateException("Google Play services did not connect");
            }
            String adid = readId(binder);
            boolean limitAdTracking = readLimitAdTracking(binder);
            return new GooglePlayServicesInfo(adid, !limitAdTracking);
        } finally {
            // Runs on every path after a successful bind, including the timeout and a failed
            // transaction.
            context.unbindService(connection);
        }
    }

    private static String readId(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Each transaction starts with the interface token, which the service checks against
            // its descriptor.
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(1, data, reply, 0);
            // readException rethrows any exception the service reported, before the result is
            // read.
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels go back to the pool even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    private static boolean readLimitAdTracking(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(1);
            binder.transact(2, data, reply, 0);
            reply.readException();
            // Any nonzero int is read as true, and the caller negates it into trackingEnabled.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
