/*
 * Shares one TalkServer, one MicroEmulator host and the current TalkCanvas among all tests through
 * static fields, with helpers that act as a phone user. startTalk points the HTTP proxy at the
 * server so the app's requests reach it, and restart swaps in a new MIDlet and updates app to its
 * canvas. The key helpers run keyPressed on the display's event thread, then wait for any worker
 * thread the key started, so the assertions after them see the finished request. The data helpers
 * write users, groups and messages straight into the server's collections.
 */
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Runs the real MIDlet in MicroEmulator's headless host, against the server stand-in in stubs/. */
public abstract class TalkCase {
    static TalkServer server;
    static TalkCanvas app;
    /**
     * True when the canvas was first seen on screen -1, which is read before waiting for a screen
     * of 0 or more.
     */
    static boolean splashFirst;

    @BeforeClass
    public static void startTalk() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from http below.
        server = TalkServer.start(0);
        // The app's HTTP requests go through this proxy, which is the server itself.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.http.getAddress().getPort());
        // The flags ask for an in-memory record store and for the system class loader, so tests
        // can read Talk's static fields directly.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Talk"});
        waitFor(() -> Talk.mainScreen != null);
        app = Talk.mainScreen;
        splashFirst = app.screen == -1;
        waitFor(() -> app.screen >= 0);
    }

    /** Ends the MIDlet and starts it again, on the same record store or on an empty one. */
    static void restart(boolean emptyStore) throws Exception {
        TalkCanvas old = app;
        // Talk.instance is quit only while it is still the current MIDlet; after the app has
        // exited itself, this step is skipped.
        if (MIDletBridge.getCurrentMIDlet() == Talk.instance) Talk.instance.quit();
        // Deleting every record store makes the next start show First start.
        if (emptyStore) MIDletBridge.getRecordStoreManager().deleteStores();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // A mainScreen other than old proves the new MIDlet built its canvas; the second wait lets
        // it leave the splash.
        waitFor(() -> Talk.mainScreen != old);
        app = Talk.mainScreen;
        waitFor(() -> app.screen >= 0);
    }

    /** Registers a new account (password "pw") from the First start screen of an empty phone. */
    static void signUp(String login) throws Exception {
        restart(true);
        left();
        type(0, login);
        type(1, "pw");
        right();
        assertEquals(2, app.screen);
    }

    /** Enters with an account from the First start screen. */
    static void enter(String login, String password) throws Exception {
        // From First start the right key opens the Enter form, and the last right sends it; the
        // caller checks the result.
        right();
        assertEquals("Enter", app.title);
        type(0, login);
        type(1, password);
        right();
    }

    /** Key 0 back to the main menu, then down to {@code row} and select. */
    static void mainMenu(int row) throws InterruptedException {
        // KEY_NUM0 is the key code of '0', the same key that press('0') sends.
        press(Canvas.KEY_NUM0);
        moveTo(row);
        select();
    }

    /** Opens the right soft key's Menu and chooses item {@code item}. */
    static void menu(int item) throws InterruptedException {
        // The Menu opens on its first item, so item n is reached with n presses of down.
        right();
        assertTrue(app.menuOpen);
        down(item);
        right();
    }

    static TalkServer.Group group(String name, int defStatus, String... members) {
        TalkServer.Group group = new TalkServer.Group();
        // Ids follow the list size, so groups must never be removed. Section is left at 0, and
        // every member gets the default status.
        group.id = server.groups.size() + 1; group.name = name; group.defStatus = defStatus;
        for (String member : members) group.members.put(member, defStatus);
        server.groups.add(group);
        return group;
    }

    /** A message stored on the server, as if sent by {@code author} from another phone. */
    static TalkServer.Message post(int group, int type, int parent, String author, String subject, String text) {
        TalkServer.Message m = new TalkServer.Message();
        // Message ids count the stored messages, as the server numbers the ones the app sends;
        // every message gets the same fixed time.
        m.id = server.messages.size() + 1; m.group = group; m.type = type; m.parent = parent; m.author = author;
        m.to = ""; m.subject = subject; m.text = text.getBytes(); m.time = 29000000;
        server.messages.add(m);
        return m;
    }

    static List<String> groupNames() {
        List<String> names = new ArrayList<>();
        // Reads the group names the app holds, in its own order.
        for (int i = 0; i < app.groups.size(); i++) names.add(((CodedMessage) app.groups.elementAt(i)).message);
        return names;
    }

    /** A user that the server knows, as if registered from another phone. */
    static void account(String login, String password) {
        TalkServer.User user = new TalkServer.User();
        // email and icq are empty strings, not null.
        user.password = password; user.email = ""; user.icq = "";
        server.users.put(login, user);
    }

    interface Steps { void run() throws Exception; }

    /**
     * Runs {@code steps} with the app's requests going to a server that answers each with {@code body}
     * under a Content-Length of {@code length}, or to no server when {@code body} is null.
     */
    static void answering(byte[] body, int length, Steps steps) throws Exception {
        // Port 0 again picks a free port, and the proxy port is switched to this server for the
        // steps.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            // Because the length is passed separately, a test can send a body shorter than its
            // Content-Length.
            exchange.sendResponseHeaders(200, length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        System.setProperty("http.proxyPort", "" + other.getAddress().getPort());
        other.start();
        // With a null body the server is stopped before any request, so nothing listens on the
        // proxy port and connections fail.
        if (body == null) other.stop(0);
        try {
            steps.run();
        } finally {
            other.stop(0);
            System.setProperty("http.proxyPort", "" + server.http.getAddress().getPort());
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms up to 500 times, so a condition has about 10 seconds to become true.
        for (int i = 0; i < 500; i++) { if (condition.getAsBoolean()) return; Thread.sleep(20); }
        fail("timed out");
    }

    /** Runs {@code event} on the host's event thread, as the host runs key presses and commands. */
    static void onEventThread(Runnable event) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially queues the event behind the host's own events, and the latch makes the
        // caller wait until it has run, for up to 10 seconds.
        Talk.display.callSerially(() -> { event.run(); done.countDown(); });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Presses a key, then waits for the request it may have started. */
    static void press(int keyCode) throws InterruptedException {
        // A key that starts a request replaces app.worker. Only then does press join that thread
        // for up to 10 seconds and wait for busy to clear.
        Thread before = app.worker;
        onEventThread(() -> app.keyPressed(keyCode));
        if (app.worker != before) { app.worker.join(10000); waitFor(() -> !app.busy); }
    }

    static void left() throws InterruptedException { press(-21); }
    static void right() throws InterruptedException { press(-22); }
    /**
     * FIRE and DOWN are game actions, so the canvas maps them to its own key codes.
     */
    static void select() throws InterruptedException { press(app.getKeyCode(Canvas.FIRE)); }
    static void down(int times) throws InterruptedException { for (int i = 0; i < times; i++) press(app.getKeyCode(Canvas.DOWN)); }

    /** Moves the selection down, wrapping, to row {@code row} of the current list. */
    static void moveTo(int row) throws InterruptedException {
        while (app.selectedIndex != row) down(1);
    }

    /** Selects row {@code row} of the current form, opens its TextBox and answers OK with {@code text}. */
    static void type(int row, String text) throws InterruptedException {
        // The selection is set directly rather than moved to, and select opens that row's TextBox.
        // OK is then delivered as a command on the event thread.
        app.selectedIndex = row;
        select();
        app.textBox.setString(text);
        onEventThread(() -> app.commandAction(app.okCommand, app.textBox));
    }

    /**
     * Each row is an array of wrapped pieces, joined here with spaces.
     */
    static String row(int i) { return String.join(" ", (String[]) app.rows.elementAt(i)); }

    static void assertAlert(String text) throws InterruptedException {
        // Waits for an Alert and compares its text, then puts the canvas back on the display so
        // the next key reaches the app.
        waitFor(() -> Talk.display.getCurrent() instanceof Alert);
        assertEquals(text, ((Alert) Talk.display.getCurrent()).getString());
        Talk.display.setCurrent(app);
    }
}
