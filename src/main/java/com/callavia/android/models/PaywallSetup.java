package com.callavia.android.models;

/**
 * The paywall's texts from the configuration.
 */
public class PaywallSetup {
    public String paywall_description;
}
