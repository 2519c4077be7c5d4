package com.google.android.gms.ads;

import android.location.Location;

/** Stand-in for an ad request: it only carries the location the app attaches. */
public final class AdRequest {

    public final Location location;

    AdRequest(Location location) {
        this.location = location;
    }

    public static final class Builder {

        private Location location;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(location);
        }
    }
}
