// Stands in for Google Mobile Ads' AdRequest: a request the ad-less stand-in never sends anywhere.
package com.google.android.gms.ads;

public final class AdRequest {
    AdRequest() {}

    public static final class Builder {
        /**
         * Ignores the id, unlike real AdRequest.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
