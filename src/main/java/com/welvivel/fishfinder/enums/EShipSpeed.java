/*
 * Speed steps whose codes rise by 0x10, from stop at 0 to four at 0x40.
 */
package com.welvivel.fishfinder.enums;

public enum EShipSpeed {
    stop(0), first(0x10), two(0x20), three(0x30), four(0x40);
    int value;

    EShipSpeed(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
