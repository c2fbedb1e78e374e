/*
 * Starts itself on construction and records the process exit code; -10000 means still waiting,
 * -2000 means waiting failed.
 */
package pexit.util;

public class Waiter extends Thread {
    Process     process;
    int         exitCode;

    public Waiter(Process process) {
        this.process = process;
        this.exitCode = -10000;
        start();
    }

    public void run() {
        try {
            exitCode = process.waitFor();
        }
        catch (Exception ignored) {
            exitCode = -2000;
        }
    }
}
