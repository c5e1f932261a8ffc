/*
 * Screens that can be shown large or as the small view: sonar, video and map.
 */
package com.welvivel.fishfinder.enums;

public enum EViewType {
    sonar,video,map
    ;
}
