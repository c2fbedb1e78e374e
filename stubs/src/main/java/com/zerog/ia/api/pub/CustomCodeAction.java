package com.zerog.ia.api.pub;

/**
 * Stand-in for the installer's custom code action API, not the real one: only the members the
 * project's installer actions (pexit.iacustom) use. An installer calls install when it installs
 * and uninstall when it uninstalls.
 */
public abstract class CustomCodeAction {

	public abstract void install(InstallerProxy ip) throws InstallException;

	public abstract void uninstall(UninstallerProxy up) throws InstallException;

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();
}
