package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's UiSettings. The plain map draws no compass; the
 * flag is only kept.
 */
public final class UiSettings {
    private boolean bCompass = true;

    public void setCompassEnabled(boolean enabled) {
        bCompass = enabled;
    }
}
