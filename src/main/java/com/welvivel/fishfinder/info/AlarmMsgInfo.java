package com.welvivel.fishfinder.info;

/**
 * One on-screen alarm or notice. A null sText shows the text of nType (Define.PWMID_*).
 */
public class AlarmMsgInfo {
    public String sText;
    public int nType = -1;
}
