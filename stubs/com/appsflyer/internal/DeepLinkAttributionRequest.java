package com.appsflyer.internal;

import java.util.Map;

/**
 * Stand-in for the attribution SDK's deep-link request: only the callback type it answers through.
 */
public final class DeepLinkAttributionRequest {

    private DeepLinkAttributionRequest() {
    }

    public interface Callback {
        void onSuccess(Map<String, String> result);

        void onFailure(String error);
    }
}
