// Part of the Kiwi SDK stand-in (no registry serves the SDK); see com.drabeza.kiwi.sdk.api.KiwiSDK.
package com.drabeza.kiwi.sdk.api.model;

import java.io.Serializable;

public class Subscription implements Serializable {

    private final SubscriptionStatus subscriptionStatus;
    private final long expiresAt;

    /** @param expiresAt end of the subscription, in epoch milliseconds */
    public Subscription(SubscriptionStatus subscriptionStatus, long expiresAt) {
        this.subscriptionStatus = subscriptionStatus;
        this.expiresAt = expiresAt;
    }

    public SubscriptionStatus getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
