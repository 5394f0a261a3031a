// Stand-in for Play services' FusedLocationProviderClient: reads the platform LocationManager
// (GPS and network providers) and hands the fixes on as LocationResults.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    /** LocationCallback or PendingIntent -> its platform listener (shared by all clients). */
    private static final HashMap<Object, LocationListener> REGISTRATIONS = new HashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private interface Receiver {
        void deliver(LocationResult result);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        return start(callback, request, looper, callback::onLocationResult);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        return start(pendingIntent, request, null, result -> {
            Intent fillIn = new Intent().putExtra(LocationResult.EXTRA_LOCATION_RESULT, result);
            try {
                pendingIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                stop(pendingIntent);
            }
        });
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        stop(callback);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        stop(pendingIntent);
        return Tasks.forResult(null);
    }

    private Task<Void> start(Object key, LocationRequest request, Looper looper, Receiver receiver) {
        stop(key);
        if (looper == null) looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Each platform fix goes out alone as a one-location result, while Play services can batch
        // several fixes into one result.
        LocationListener listener = location -> receiver.deliver(LocationResult.create(Collections.singletonList(location)));
        SecurityException denied = null;
        boolean registered = false;
        Location last = null;
        for (String provider : PROVIDERS) {
            try {
                if (!manager.isProviderEnabled(provider)) continue;
                // Only the interval is passed on: priority and fastest interval are ignored and
                // the minimum distance is zero, while Play services tunes its fused provider by
                // them.
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
                registered = true;
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
            } catch (SecurityException e) {
                denied = e;
            }
        }
        if (!registered) {
            return denied != null ? Tasks.forException(denied) : Tasks.forResult(null);
        }
        REGISTRATIONS.put(key, listener);
        if (last != null) {
            // The freshest known fix goes out at once, as the first result.
            final Location first = last;
            new Handler(looper).post(() -> {
                if (REGISTRATIONS.get(key) == listener) listener.onLocationChanged(first);
            });
        }
        return Tasks.forResult(null);
    }

    private void stop(Object key) {
        LocationListener listener = REGISTRATIONS.remove(key);
        if (listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
        }
    }
}
