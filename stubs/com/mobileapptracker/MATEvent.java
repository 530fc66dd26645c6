/*
 * Stand-in for Tune's tracker SDK (analytics service, not served): an event that keeps what its
 * with* calls set, so the measured event can be logged.
 */
package com.mobileapptracker;

public class MATEvent {
    private final String name;
    private String contentId;
    private String currencyCode;
    private double revenue;

    public MATEvent(String name) {
        this.name = name;
    }

    public MATEvent withContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    public MATEvent withCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public MATEvent withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    @Override
    public String toString() {
        return name + " contentId=" + contentId + " currency=" + currencyCode + " revenue=" + revenue;
    }
}
