package com.hp.mx.dtf.sshClient;

import com.hp.mx.dtf.MxTargetLiaisonIfc;

/**
 * The thread that runs one task's tool on one target and reports to the task's liaison. However
 * the tool ends, the client hears of it through taskComplete.
 */
public abstract class MxToolRunner extends Thread {
	protected final String myTarget;
	protected final MxTaskDefinition myTask;
	protected final MxTargetLiaisonIfc myLiaison;
	protected final MxSshClientImpl myClient;

	protected MxToolRunner(String target, MxTaskDefinition task, MxTargetLiaisonIfc liaison,
						   MxSshClientImpl client) {
		super("tool " + task.getTaskID() + " on " + target);
		myTarget = target;
		myTask = task;
		myLiaison = liaison;
		myClient = client;
	}

	public String getTaskID() {
		return myTask.getTaskID();
	}

	public void run() {
		try {
			runTool();
		} catch (Exception e) {
			myLiaison.toolFailed(e.toString());
		} finally {
			myClient.taskComplete(this);
		}
	}

	/**
	 * Runs the tool, handing its output and exit status to the liaison.
	 */
	protected abstract void runTool() throws Exception;
}
