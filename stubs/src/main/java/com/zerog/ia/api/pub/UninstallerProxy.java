package com.zerog.ia.api.pub;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the installer API's UninstallerProxy, not the real one: what a custom action sees
 * of the installer while it uninstalls, i.e. the log its InstallerProxy wrote at install time.
 */
public class UninstallerProxy {

	private final File log;
	private DataInputStream logInput;

	public UninstallerProxy(File log) {
		this.log = log;
	}

	public DataInput getLogInput() throws IOException {
		if (logInput == null) logInput = new DataInputStream(new FileInputStream(log));
		return logInput;
	}

	/** Called by the installer when the action is done. */
	public void close() throws IOException {
		if (logInput != null) logInput.close();
	}
}
