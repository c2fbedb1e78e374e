/*
 * Keeps the install directory across install and uninstall and later cleans generated files out of
 * it. install writes the path into the installer log as an int length followed by its chars.
 * uninstall reads the same int, then that many chars, lists that directory and deletes each file
 * ending in .pex, .bak or .new. Any exception is swallowed in both steps, so they never abort the
 * installer.
 */
package pexit.iacustom;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

/**
 * アンインストール処理
 */
public class Uninstall extends CustomCodeAction {

	/**
	* インストール時に実行され、インストールパスをログに保存する。
	*
	* @param ip インストーラに関する情報を提供するオブジェクト。
	*/
	public void install(InstallerProxy ip) throws InstallException {
	
		// アンインストール時に使うため、インストールパスを保存
		try {
			String s = ip.substitute("$USER_INSTALL_DIR$");
			// The length is written first so uninstall knows how many chars to read back.
			ip.getLogOutput().writeInt(s.length());
			ip.getLogOutput().writeChars(s);
		}
		catch (Exception ex) {}
	}


	/**
	 * アンインストール処理
	 */
	public void uninstall(UninstallerProxy up) throws InstallException {

		try {
			// インストール時に保存したインストールパスを取り出す
			StringBuffer sb = new StringBuffer();
			int l;
			// The read order must mirror install: readInt, then one readChar per char written by
			// writeChars.
			l = up.getLogInput().readInt();
			for (int i=0; i<l; i++) {
				sb.append(up.getLogInput().readChar());
			}
			String instDir = sb.toString();
			File f = new File(instDir);
			// Only file names directly in the install directory are listed, so subdirectories are
			// not searched.
			String[] ls = f.list();
			for (int i=0; i<ls.length; i++) {
				// .pex, .bak, .new ファイルを削除
				if (ls[i].endsWith(".pex") || ls[i].endsWith(".bak") || ls[i].endsWith(".new")) {
					(new File(instDir + File.separator + ls[i])).delete();
				}
			}
		}
		catch (Exception ex) {}
		
	}


	public String getInstallStatusMessage() {
		return "Icon";
	}


	public String getUninstallStatusMessage() {
		// Label the uninstaller shows while this action runs.
		return ".pex, plugins, help, data";
	}
}
