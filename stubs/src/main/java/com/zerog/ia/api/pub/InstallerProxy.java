package com.zerog.ia.api.pub;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the installer API's InstallerProxy, not the real one: what a custom action sees of
 * the installer while it installs. It substitutes the installer's $VARIABLES$ and gives the action
 * a log that its UninstallerProxy reads back at uninstall time.
 */
public class InstallerProxy {

	private final Map<String, String> variables;
	private final File log;
	private DataOutputStream logOutput;

	/**
	 * @param variables the installer variables by name without the dollar signs, e.g. USER_INSTALL_DIR
	 * @param log the file that keeps this action's uninstall log
	 */
	public InstallerProxy(Map<String, String> variables, File log) {
		this.variables = variables;
		this.log = log;
	}

	/** Replaces every $NAME$ whose NAME is a known variable by its value. */
	public String substitute(String s) {
		for (Map.Entry<String, String> e : variables.entrySet())
			s = s.replace("$" + e.getKey() + "$", e.getValue());
		return s;
	}

	public DataOutput getLogOutput() throws IOException {
		if (logOutput == null) {
			log.getParentFile().mkdirs();
			logOutput = new DataOutputStream(new FileOutputStream(log));
		}
		return logOutput;
	}

	/** Called by the installer when the action is done. */
	public void close() throws IOException {
		if (logOutput != null) logOutput.close();
	}
}
