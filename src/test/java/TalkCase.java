import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Runs the real MIDlet in MicroEmulator's headless host, against the server stand-in in stubs/. */
public abstract class TalkCase {
    static TalkServer server;
    static TalkCanvas app;

    @BeforeClass
    public static void startTalk() throws Exception {
        server = TalkServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.http.getAddress().getPort());
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Talk"});
        waitFor(() -> Talk.mainScreen != null);
        app = Talk.mainScreen;
        waitFor(() -> app.screen >= 0);
    }

    /** Ends the MIDlet and starts it again, on the same record store or on an empty one. */
    static void restart(boolean emptyStore) throws Exception {
        TalkCanvas old = app;
        Talk.instance.quit();
        if (emptyStore) MIDletBridge.getRecordStoreManager().deleteStores();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> Talk.mainScreen != old);
        app = Talk.mainScreen;
        waitFor(() -> app.screen >= 0);
    }

    /** A user that the server knows, as if registered from another phone. */
    static void account(String login, String password) {
        TalkServer.User user = new TalkServer.User();
        user.password = password; user.email = ""; user.icq = "";
        server.users.put(login, user);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) { if (condition.getAsBoolean()) return; Thread.sleep(20); }
        fail("timed out");
    }

    /** Presses a key, then waits for the request it may have started. */
    static void press(int keyCode) throws InterruptedException {
        Thread before = app.worker;
        app.keyPressed(keyCode);
        if (app.worker != before) { app.worker.join(10000); waitFor(() -> !app.busy); }
    }

    static void left() throws InterruptedException { press(-21); }
    static void right() throws InterruptedException { press(-22); }
    static void select() throws InterruptedException { press(app.getKeyCode(Canvas.FIRE)); }
    static void down(int times) throws InterruptedException { for (int i = 0; i < times; i++) press(app.getKeyCode(Canvas.DOWN)); }

    /** Selects row {@code row} of the current form, opens its TextBox and answers OK with {@code text}. */
    static void type(int row, String text) throws InterruptedException {
        app.selectedIndex = row;
        select();
        app.textBox.setString(text);
        app.commandAction(app.okCommand, app.textBox);
    }

    static String row(int i) { return String.join(" ", (String[]) app.rows.elementAt(i)); }

    static void assertAlert(String text) throws InterruptedException {
        waitFor(() -> Talk.display.getCurrent() instanceof Alert);
        org.junit.Assert.assertEquals(text, ((Alert) Talk.display.getCurrent()).getString());
        Talk.display.setCurrent(app);
    }
}
