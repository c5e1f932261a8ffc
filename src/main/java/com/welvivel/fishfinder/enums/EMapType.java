/*
 * Map providers with integer codes: baidu is 0, google is 1.
 */
package com.welvivel.fishfinder.enums;

public enum EMapType {
    baidu(0),
    google(1);
    int value;
    EMapType(int value){
        this.value=value;
    }
    public int getValue(){
        return value;
    }
}
