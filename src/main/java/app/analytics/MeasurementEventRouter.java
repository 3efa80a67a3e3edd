package app.analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.e1_2;
import com.google.android.gms.internal.measurement.k1_2;

import checks.Checks;

import app.measurement.EventListenerRelay;

import connector.ConnectorListener;

import origins.ClxOriginListener;
import origins.FiamOriginListener;
import origins.OriginRules;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps at most one listener wrapper per origin, and the first registration for an origin wins.
 */
public final class MeasurementEventRouter implements EventHandlerFactory {

    public static volatile MeasurementEventRouter instance = null;

    public final EventListenerRelay measurementService;

    /**
     * ConcurrentHashMap with a key of origin string (e.g.
     * "clx","crash","fiam") and a value of a wrapped listener object.
     */
    public final ConcurrentHashMap<String, Object> handlers;

    public MeasurementEventRouter(EventListenerRelay measurementService) {
        Checks.checkNotNull(measurementService);
        this.measurementService = measurementService;
        this.handlers = new ConcurrentHashMap();
    }

    /** Registers a listener wrapper for a supported origin that is not registered yet. */
    @Override
    public ListenerHandle createHandler(
            String origin, ConnectorListener nativeHandler) {
        // A blocked origin is refused before any wrapper is built or stored.
        if (OriginRules.blockedOrigins.contains(origin)) {
            return null;
        }

        Object service = null;
        // This is true only for a non-empty origin that is already mapped to a wrapper. Such a
        // repeat registration stores nothing and returns null.
        boolean forApa = !(origin.isEmpty() || !handlers.containsKey(origin) || handlers.get(origin) == null);
        if (!forApa) {
            // Only "fiam", "crash" and "clx" get a wrapper, and the last two share one wrapper
            // type. Any other origin, including an empty one, returns null.
            if ("fiam".equals(origin)) {
                service = new FiamOriginListener(measurementService, nativeHandler);
            } else if ("crash".equals(origin) || "clx".equals(origin)) {
                service = new ClxOriginListener(measurementService, nativeHandler);
            }

            if (service != null) {
                handlers.put(origin, service);
                return new ListenerHandle();
            }
        }
        return null;
    }

    /** Logs the bundle as an "_ae" event of origin "clx" unless a blocked rule applies. */
    @Override
    public void onEventBundle(Bundle bundle) {
        // While the "clx" origin is blocked, every bundle is dropped.
        if (OriginRules.blockedOrigins.contains("clx")) {
            return;
        }
        boolean origin = !OriginRules.blockedEvents.contains("_ae");
        if (origin) {
            // Any blocked parameter in the bundle prevents logging.
            Iterator iterator = OriginRules.blockedParams.iterator();
            while (iterator.hasNext()) {
                if (bundle.containsKey((String) iterator.next())) {
                    origin = false;
                    break;
                }
            }
        }
        if (!origin) {
            return;
        }

        // This writes into the caller's bundle, so the caller sees "_r" afterwards.
        bundle.putLong("_r", 1L);
        k1_2 measurement = measurementService.delegate;
        // This throws NullPointerException when delegate is null, before any event is built.
        measurement.getClass();
        measurement.b(new e1_2(measurement, "clx", "_ae", bundle));
    }
}
