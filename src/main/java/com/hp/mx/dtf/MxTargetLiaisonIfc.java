package com.hp.mx.dtf;

/**
 * What the caller of startJob hands in: it hears, from the runner of a tool on a target, each line
 * of the tool's output and then how the tool ended.
 */
public interface MxTargetLiaisonIfc {

	void toolOutput(String line);

	/**
	 * The tool has ended with this exit status.
	 */
	void toolExited(int exitStatus);

	/**
	 * The tool could not be run, or its run broke off, for this reason.
	 */
	void toolFailed(String reason);
}
