/*
 * Wraps the java.util.logging logger named after the given class. enter and exit log ENTRY and
 * RETURN at FINER, with the logger name as the source class. exception logs the throwable at
 * WARNING with its text as the message. log, error, fine, finer and finest go to INFO, SEVERE and
 * the three fine levels.
 */
package com.hp.mx.utilities.debug;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace output of one class, written to the java.util.logging logger named after that class.
 */
public class MxTracer {
	private final Logger logger;

	public MxTracer(Class c) {
		logger = Logger.getLogger(c.getName());
	}

	public void enter(String method) {
		logger.logp(Level.FINER, logger.getName(), method, "ENTRY");
	}

	public void exit(String method) {
		logger.logp(Level.FINER, logger.getName(), method, "RETURN");
	}

	public void exception(Throwable t) {
		logger.log(Level.WARNING, t.toString(), t);
	}

	public void log(String msg) {
		logger.info(msg);
	}

	public void error(String msg) {
		logger.severe(msg);
	}

	public void fine(String msg) {
		logger.fine(msg);
	}

	public void finer(String msg) {
		logger.finer(msg);
	}

	public void finest(String msg) {
		logger.finest(msg);
	}
}
