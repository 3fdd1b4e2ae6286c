package com.hp.mx.utilities;

import com.hp.mx.utilities.debug.MxTracer;

/**
 * The tracer of a subsystem; the subsystem's name only describes it.
 */
public class DebugSubsystem extends MxTracer {

	public DebugSubsystem(Class c) {
		super(c);
	}

	public DebugSubsystem(Class c, String subsystem) {
		super(c);
	}
}
