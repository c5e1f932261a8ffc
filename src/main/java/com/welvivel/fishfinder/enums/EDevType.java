/*
 * Device types with integer codes; getType maps a code back to its constant.
 */
package com.welvivel.fishfinder.enums;

public enum EDevType {
	unknown(0),
	TPOD(1),//鱼探
	TBOX(2),//一分二
	BT(7),//蓝牙roolfish
	SHIP(8),//智能船
	;
	int value;

	EDevType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}


	/**
	 * Any code other than 1, 2, 7 or 8 (for example 0, 3 or 5) gives unknown.
	 */
	public static EDevType getType(int value) {
		EDevType type=unknown;
		if(value==1){
			type=TPOD;
		} else if(value==2){
			type=TBOX;
		} else if(value==7){
			type=BT;
		} else if(value==8){
			type=SHIP;
		}

		return type;
	}


}
