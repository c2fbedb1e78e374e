package com.zerog.ia.api.pub;

/**
 * Stand-in for the installer API's InstallException, not the real one: thrown by a custom
 * action to tell the installer that its step failed.
 */
public class InstallException extends Exception {

	public InstallException() {
	}

	public InstallException(String message) {
		super(message);
	}
}
