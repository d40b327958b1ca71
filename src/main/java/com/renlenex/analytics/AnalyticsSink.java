/*
 * Contract for a receiver of three analytics record kinds: network request records, event
 * parameters and analytics events.
 */
package com.renlenex.analytics;

import com.renlenex.analytics.data.EventParam;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.event.AnalyticsEvent;

public interface AnalyticsSink {
    void sendNetRequest(NetRequest request);
    void sendEventParam(EventParam request);
    void sendEvent(AnalyticsEvent request);
}
