package installer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * Stand-in for the installer program, not the real one: it plays the installer's part for the
 * custom actions in pexit.iacustom. "install" runs each action's install for the given folder,
 * "uninstall" runs each action's uninstall in reverse order. Each action's uninstall log is kept in
 * the folder's UninstallerData, as an installer keeps it, and removed once it has been read back.
 *
 * Usage: StandInInstaller install|uninstall folder [action class ...]
 */
public class StandInInstaller {

	static final String[] ACTIONS = {"pexit.iacustom.PexKiller", "pexit.iacustom.Action", "pexit.iacustom.Uninstall"};

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: StandInInstaller install|uninstall folder [action class ...]");
			System.exit(2);
		}
		String[] actions = ACTIONS;
		if (args.length > 2) {
			actions = new String[args.length - 2];
			System.arraycopy(args, 2, actions, 0, actions.length);
		}
		if (args[0].equals("install")) install(args[1], actions);
		else uninstall(args[1], actions);
	}

	public static void install(String folder, String[] actions) throws Exception {
		// Only USER_INSTALL_DIR is set here, where InstallAnywhere gives custom code many more
		// installer variables.
		Map<String, String> variables = new HashMap<String, String>();
		variables.put("USER_INSTALL_DIR", new File(folder).getAbsolutePath());
		for (int i = 0; i < actions.length; i++) {
			CustomCodeAction action = (CustomCodeAction)Class.forName(actions[i]).getDeclaredConstructor().newInstance();
			System.out.println(action.getInstallStatusMessage());
			InstallerProxy ip = new InstallerProxy(variables, log(folder, actions[i]));
			try {
				action.install(ip);
			}
			finally {
				ip.close();
			}
		}
	}

	public static void uninstall(String folder, String[] actions) throws Exception {
		for (int i = actions.length - 1; i >= 0; i--) {
			CustomCodeAction action = (CustomCodeAction)Class.forName(actions[i]).getDeclaredConstructor().newInstance();
			System.out.println(action.getUninstallStatusMessage());
			File log = log(folder, actions[i]);
			UninstallerProxy up = new UninstallerProxy(log);
			try {
				action.uninstall(up);
			}
			finally {
				up.close();
				log.delete();
			}
		}
		new File(folder, "UninstallerData").delete();
	}

	static File log(String folder, String action) {
		return new File(new File(folder, "UninstallerData"), action + ".log");
	}
}
