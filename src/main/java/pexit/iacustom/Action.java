/*
 * Install-time action that swaps in an alternate icon: if tpexit.ico exists in the install
 * directory, any pexit.ico there is deleted and tpexit.ico is renamed to pexit.ico.
 */
package pexit.iacustom;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

/**
 * インストール処理
 */
public class Action extends CustomCodeAction {

	/**
	* インストール時に実行され、tpexit.icoがあればpexit.icoに置き換える。
	*
	* @param ip インストーラに関する情報を提供するオブジェクト。
	*/
	public void install(InstallerProxy ip) throws InstallException {
		// The installer resolves the directory variable; the separator is appended so file names
		// can be concatenated directly.
		String instDir =  ip.substitute("$USER_INSTALL_DIR$") + File.separator;
		File ftico = new File(instDir + "tpexit.ico");
		if (ftico.exists() == true) {
			File fico = new File(instDir + "pexit.ico");
			// The old icon is deleted first because File.renameTo may fail when the target already
			// exists on some platforms.
			fico.delete();
			ftico.renameTo(fico);
		}
	}


	/**
	 * この機能は使用しません。
	 */
	public void uninstall(UninstallerProxy up) throws InstallException {
	}


	/**
	 * Label the installer shows while this action runs.
	 */
	public String getInstallStatusMessage() {
		return "Icon";
	}


	public String getUninstallStatusMessage() {
		return "Icon*";
	}
}
