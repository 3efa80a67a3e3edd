package app.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;

/**
 * Registers listeners by origin and forwards analytics event bundles.
 */
public interface EventHandlerFactory {

    /**
     * Declares no members, so implementing it adds no behaviour.
     */
    interface EmptyMarker {
    }

    /** Registers a listener for the given origin and returns a handle, or null if nothing was registered. */
    AnalyticsConnector.AnalyticsConnectorHandle createHandler(String subscriberName, AnalyticsConnector.AnalyticsConnectorListener nativeHandler);

    /**
     * Forwards an analytics event bundle.
     *
     * @param bundle raw bundle data
     */
    void onEventBundle(Bundle bundle);
}
