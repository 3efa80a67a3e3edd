package com.google.firebase.analytics.connector.internal;

import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.components.ComponentContainer;

/**
 * Stand-in for firebase-analytics' AnalyticsConnectorRegistrar (no registry serves it): only the
 * component factory lambda the app's copy calls. No measurement service can be had here to build a
 * connector on, so it hands out the analytics connector the container holds.
 */
public class AnalyticsConnectorRegistrar {
    public static AnalyticsConnector _lambda$getComponents$0(ComponentContainer container) {
        return container.get(AnalyticsConnector.class);
    }
}
