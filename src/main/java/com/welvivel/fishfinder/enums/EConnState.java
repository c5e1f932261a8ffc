/*
 * Connection states, each paired with a fixed integer code returned by getValue.
 */
package com.welvivel.fishfinder.enums;

public enum EConnState {
	disconnect(0),
	connect(1),
	connecting(2),
	error(3), ship_conn_ok(4);
	int value;
	EConnState(int value){
		this.value=value;
	}
	public int getValue(){
		return value;
	}
}
