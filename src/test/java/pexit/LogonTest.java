package pexit;

import static org.junit.Assert.*;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import pexit.pex.Server;

/**
 * The logon jobs through Main and Peer against the registrar stand-in, started here on a free
 * loopback port to which the shipped registrar record is pointed.
 */
public class LogonTest {
    static final String PASSWORD = "Pa55w0rd!x";

    @BeforeClass
    public static void startRegistrar() throws Exception {
        NetBoot.start();
        int port = NetBoot.freePort();
        Thread registrar = new Thread(() -> {
            try {
                Server.main(new String[] {"" + port});
            } catch (Exception e) {}
        });
        registrar.setDaemon(true);
        registrar.start();
        assertTrue(NetBoot.await(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }));
        ((Object[])Main.db.getServers(0).elementAt(0))[4] = "127.0.0.1:" + port;
    }

    static Object field(Class c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) throws Exception {
        Field f = Main.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** 6 once the registrar accepted the logon, 3 when it refused it (Main.loggedonOK). */
    static int result() {
        return (Byte)field(Main.class, "logonResult");
    }

    /** The Logon dialog's OK in a fresh home (checkLogon found no saved password): a new account. */
    static void register(String user, String password) throws Exception {
        Main.password = null;
        set("newAccount", true);
        set("logonResult", (byte)1);
        Main.setUser(user, password, user + "@example.org");
        assertTrue(NetBoot.await(() -> result() >= 3));
    }

    @Test
    public void newAccount() throws Exception {
        register("ann", PASSWORD);
        assertEquals(6, result());
        assertEquals("ann", Main.getMyself(3));
    }

    @Test
    public void logonWithSavedPassword() throws Exception {
        register("ben", PASSWORD);
        String saved = Main.getPassword();
        Main.password = null; // as at the next start: the password comes from the configuration
        DefaultPlugin.load(Main.main);
        assertEquals(saved, Main.getPassword());
        assertTrue(Main.main.checkLogon(null, false));
        assertEquals(6, result());
    }

    @Test
    public void passwordChange() throws Exception {
        register("cat", PASSWORD);
        assertTrue(Main.setPassword("N3w-pass!", "cat@example.org"));
        Hashtable passwords = (Hashtable)field(Server.class, "passwords");
        assertTrue(NetBoot.await(() -> Main.getPassword().equals(passwords.get("cat"))));
        assertTrue(Main.main.checkLogon(null, false));
        assertEquals(6, result());
    }

    @Test
    public void wrongPasswordRefused() throws Exception {
        register("dan", PASSWORD);
        register("dan", "Wr0ng-pass!");
        assertEquals(3, result());
        assertFalse(Main.loggedOn);
    }

    /** An existing account's name and right password in a fresh home: "Name in use", the retry logs on; logoff (Exit and Shutdown) ends the session. */
    @Test
    public void logoff() throws Exception {
        register("eve", PASSWORD);
        register("eve", PASSWORD);
        assertEquals(6, result());
        Hashtable online = (Hashtable)field(Server.class, "online");
        assertTrue(online.containsKey("eve"));
        assertTrue(Main.logoff());
        assertTrue(NetBoot.await(() -> !online.containsKey("eve")));
    }

    /** A room made under /Chat/Chatrooms (ZoneChanger's Create) hands its record to the registrar, the owner since the logon; the log off after it still ends the session. */
    @Test
    public void logoffAfterARoomIsMade() throws Exception {
        register("fay", PASSWORD);
        Object[] room = Main.db.newChildZone(Main.db.getZone("/Chat/Chatrooms"), true);
        room[3] = "/Chat/Chatrooms/Fay";
        assertTrue(Main.pex.create(room));
        Hashtable online = (Hashtable)field(Server.class, "online");
        assertTrue(Main.logoff());
        assertTrue(NetBoot.await(() -> !online.containsKey("fay")));
    }

    /** Closing the Logon dialog with an edited name, Cancel in "Save Changes?": the dialog stays open for more editing. */
    @Test(timeout = 60000)
    public void closingWithEditsKeptKeepsTheDialogOpen() throws Exception {
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        WindowBoot.later(() -> new Logon(null, "gus", PASSWORD, PASSWORD, "gus@example.org", 0, true, false, false));
        Dialog logon = WindowBoot.dialog("Register New User");
        WindowBoot.type(logon, 0, "gustav");
        WindowBoot.later(() -> logon.dispatchEvent(new WindowEvent(logon, WindowEvent.WINDOW_CLOSING)));
        Dialog box = WindowBoot.dialog("Save Changes?");
        WindowBoot.press(box, "Cancel");
        assertTrue(WindowBoot.await(() -> !box.isShowing()));
        WindowBoot.now(() -> {});
        assertTrue(logon.isShowing());
        WindowBoot.press(logon, "Cancel");
    }
}
