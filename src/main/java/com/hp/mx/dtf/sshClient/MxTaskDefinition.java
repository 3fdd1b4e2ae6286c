package com.hp.mx.dtf.sshClient;

/**
 * A tool to run on a target: the task's ID, the command line, the user it runs as, the tool's
 * type (e.g. "MSA") and whether it is an application launch.
 */
public class MxTaskDefinition {
	private final String taskID;
	private final String commandLine;
	private final String runAsUser;
	private final String toolType;
	private final boolean appLaunchTool;

	public MxTaskDefinition(String taskID, String commandLine, String runAsUser, String toolType,
							boolean appLaunchTool) {
		this.taskID = taskID;
		this.commandLine = commandLine;
		this.runAsUser = runAsUser;
		this.toolType = toolType;
		this.appLaunchTool = appLaunchTool;
	}

	public String getTaskID() {
		return taskID;
	}

	public String getCommandLine() {
		return commandLine;
	}

	public String getRunAsUser() {
		return runAsUser;
	}

	public String getToolType() {
		return toolType;
	}

	public boolean isAppLaunchTool() {
		return appLaunchTool;
	}
}
