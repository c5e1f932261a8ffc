/*
 * Connection types demo, wifi_UDP, wifi_TCP and bt, with codes 0 to 3.
 */
package com.welvivel.fishfinder.enums;

public enum EConnType {
	demo(0),
	wifi_UDP(1),
	wifi_TCP(2),
	bt(3)
	;
	int value;
	EConnType(int value){
		this.value=value;
	}
	public int getValue(){
		return value;
	}
}
