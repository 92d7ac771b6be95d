/*
 * Adds string parameters to a Swing ActionEvent and keeps the single parameter equal to the
 * array's first slot.
 */
package com.pelnono.platform.program;

import java.awt.event.ActionEvent;

/**
 * Makes it easy to create an ActionEvent that has
 * an additional string parameter.
 */
public class ActionEventWithParams extends ActionEvent {
	
	private String parameter = null;
	private String[] paramArray = null;

	public ActionEventWithParams(Object source, int id, String command, String aParameter) {
		super(source, id, command);
		parameter = aParameter;
		paramArray = new String[1];
		paramArray[0] = aParameter;
	}

	/**
	 * A null array becomes an empty one, and an empty array leaves getParam null.
	 */
	public ActionEventWithParams(Object source, int id, String command, String[] aParamArray) {
		super(source, id, command);
		if (aParamArray != null) {
			paramArray = aParamArray;
			if (aParamArray.length >= 1) {
				parameter = aParamArray[0];
			}
		} else {
			paramArray = new String[0];
		}
	}

	public String getParam() {
		return parameter;
	}
	
	public String[] getParamArray() {
		return paramArray;
	}
	
	/**
	 * An empty array grows to one slot, so slot 0 matches the new value.
	 */
	public void setParam(String aParameter) {
		parameter = aParameter;
		if (paramArray.length < 1) {
			paramArray = new String[1];
		}
		paramArray[0] = aParameter;
	}
}
