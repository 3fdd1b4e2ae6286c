package com.hp.mx.dtf.sshClient;

import com.hp.mx.dtf.MxTargetLiaisonIfc;
import com.hp.mx.utilities.MxCMS;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Runs a task's command line on this server, in the environment that the client captured.
 */
public class MxLocalToolRunner extends MxSshToolRunner {
	private volatile Process myProcess;

	public MxLocalToolRunner(String target, MxTaskDefinition task, MxTargetLiaisonIfc liaison,
							 MxSshClientImpl client) {
		super(target, task, liaison, client);
	}

	protected void runTool() throws Exception {
		String env = myClient.getEnv();
		String[] shell = MxCMS.isWindows() ? new String[]{"cmd", "/c", myTask.getCommandLine()}
				: new String[]{"/bin/sh", "-c", myTask.getCommandLine()};
		myProcess = Runtime.getRuntime().exec(shell, env == null ? null : env.split("\n"));
		myProcess.getOutputStream().close();
		MxSshClientUtils.drain(myProcess.getErrorStream());
		BufferedReader in = new BufferedReader(new InputStreamReader(myProcess.getInputStream()));
		for (String line = in.readLine(); line != null; line = in.readLine())
			myLiaison.toolOutput(line);
		report(myProcess.waitFor());
	}

	public void killTask() {
		killed = true;
		Process p = myProcess;
		if (p != null) {
			// the shell first, so that it starts nothing more once its children are gone
			List<ProcessHandle> children = p.descendants().toList();
			p.destroyForcibly();
			children.forEach(ProcessHandle::destroyForcibly);
		}
	}
}
