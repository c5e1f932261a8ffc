/*
 * Small-view states hide, show and drag, with no integer codes.
 */
package com.welvivel.fishfinder.enums;

public enum ESmallViewType {
    hide,show,drag;
}
