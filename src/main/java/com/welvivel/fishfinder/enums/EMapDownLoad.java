/*
 * States of a map download, carrying no integer codes beyond their ordinals.
 */
package com.welvivel.fishfinder.enums;

public enum EMapDownLoad {
    undefined, downloaded, downloading, update, pause
    ;
}
