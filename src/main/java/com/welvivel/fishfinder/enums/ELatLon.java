/*
 * Compass-direction markers with codes 1, 2, 16 and 32, each a distinct single bit.
 */
package com.welvivel.fishfinder.enums;

public enum ELatLon {
    N(1),//北
    S(2),//南
    E(16),//东
    W(32),//西
    ;
    int value;

    ELatLon(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
