/*
 * Sonar UI modes common and scene, with integer codes 0 and 1.
 */
package com.welvivel.fishfinder.enums;

public enum ESonarUIModel {
	common(0),scene(1)
	;
	int value;
	ESonarUIModel(int value){
		this.value=value;
	}
	public int getValue(){
		return value;
	}
}
