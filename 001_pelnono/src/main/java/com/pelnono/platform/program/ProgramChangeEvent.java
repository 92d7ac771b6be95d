/*
 * Event carrying a program and a change type, one of CREATED, REMOVED, HIDDEN or SHOWN; the
 * two-argument constructor defaults to CREATED.
 */
package com.pelnono.platform.program;

import java.util.EventObject;

public class ProgramChangeEvent extends EventObject {
	
	public static final int CREATED = 0;
	public static final int REMOVED = 1;
	public static final int HIDDEN = 2;
	public static final int SHOWN = 3;
	
	
	private AbstractPepperProgram program;
	/**
	 * Not validated; the three-argument constructor stores any int.
	 */
	private int type = CREATED;
	
	public ProgramChangeEvent(Object source, AbstractPepperProgram program) {
		this(source, program, CREATED);
	}

	public ProgramChangeEvent(Object source, AbstractPepperProgram program, int type) {
		super(source);
		this.program = program;
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
	
	public AbstractPepperProgram getProgram() {
		return program;
	}

}
