/*
 * Forwards init and destroy calls to whichever of its two map-info fields matches the given
 * EMapType.
 */
package com.welvivel.fishfinder.info;

import com.welvivel.fishfinder.enums.EMapType;

public class MapInfo {
    public BaiduMapInfo bd;
    public GoogleMapInfo gl;



    /**
     * Only the field matching the type is used, and it must already be set because this class
     * never assigns it. A null type does nothing.
     */
    public void onInit(EMapType type) {
        if (type == EMapType.baidu) {
            bd.init();
        } else if (type == EMapType.google) {
            gl.init();
        }
    }
    public void onDestroy(EMapType type) {
        if (type == EMapType.baidu) {
            bd.destroy();
        } else if (type == EMapType.google) {
            gl.destroy();
        }
    }


}
