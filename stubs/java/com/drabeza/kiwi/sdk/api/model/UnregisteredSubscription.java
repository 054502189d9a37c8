// Part of the Kiwi SDK stand-in (no registry serves the SDK); see com.drabeza.kiwi.sdk.api.KiwiSDK.
package com.drabeza.kiwi.sdk.api.model;

/** A store purchase not yet tied to an account; the stand-in has none. */
public class UnregisteredSubscription {
}
