package com.welvivel.fishfinder.enums;

/**
 * Action codes use only the high nibble, stepping by 0x10 from 0x00 to 0xb0. The low nibble is
 * always zero.
 */
public enum EShipAction {
    M_STOP(0x00),
    M_FORWARD(0x10), //前进
    M_BACKWARD(0x20), //后退
    M_LEFT(0x30), //原地左转向
    M_RIGHT(0x40), //原地右转向
    M_LEFT_FORWARD(0x50),// 左前进处理
    M_RIGHT_FORWARD(0x60),// 右前进处理
    M_LEFT_BACKWARD(0x70),// 左后退处理
    M_RIGHT_BACKWARD(0x80),// 右后退处理
    M_FIXED_POINT(0x90),//定点
    M_AUTO_HOME(0xa0),//自动回到点
    M_LP_AUTO_HOME(0xb0),//低电自动回家
    ;
    int value;
    EShipAction(int value){
        this.value=value;
    }
    public int getValue(){
        return value;
    }
}
