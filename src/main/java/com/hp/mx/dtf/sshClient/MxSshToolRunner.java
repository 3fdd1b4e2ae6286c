package com.hp.mx.dtf.sshClient;

import com.hp.mx.dtf.MxTargetLiaisonIfc;
import com.sshtools.ssh.SshAuthentication;
import com.sshtools.ssh.SshClient;
import com.sshtools.ssh.SshSession;

/**
 * Runs a task's command line on its target over SSH, logged in as the task's run-as user with
 * the server's private key.
 */
public class MxSshToolRunner extends MxToolRunner {
	private volatile SshClient mySsh;
	protected volatile boolean killed;

	public MxSshToolRunner(String target, MxTaskDefinition task, MxTargetLiaisonIfc liaison,
						   MxSshClientImpl client) {
		super(target, task, liaison, client);
	}

	protected void runTool() throws Exception {
		String user = myTask.getRunAsUser();
		mySsh = MxSshClientUtils.myOpenSshConnection(myTarget, user);
		try {
			int state = MxSshClientUtils.keyAuthenticate(mySsh, user);
			if (state != SshAuthentication.COMPLETE)
				throw new MxSshFailedException(myTarget, "key authentication of " + user + " failed: "
						+ MxSshClientUtils.printAuthenticationProtocolState(state));
			SshSession session = mySsh.openSessionChannel();
			// with a terminal, the node hangs the tool up when killTask closes the connection
			session.requestPseudoTerminal("dumb", 80, 24, 0, 0);
			int status = MxSshClientUtils.executeSshCommand(session, myTask.getCommandLine(),
					myLiaison::toolOutput);
			report(status);
		} finally {
			mySsh.disconnect();
		}
	}

	/**
	 * Tells the liaison how the tool ended.
	 */
	protected void report(int status) {
		if (killed)
			myLiaison.toolFailed("killed");
		else
			myLiaison.toolExited(status);
	}

	/**
	 * Stops the tool by closing its connection.
	 */
	public void killTask() {
		killed = true;
		SshClient ssh = mySsh;
		if (ssh != null)
			ssh.disconnect();
	}
}
