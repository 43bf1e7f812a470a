/*
 * Checks the settings and help screens and the record store, using an account kim signed up once
 * for the class. A login changed in settings takes effect after exit and start, and the font
 * setting rewraps the help text. The saved groups, messages, lastId and font come back on a
 * restart that keeps the store. Exit shows as MIDletBridge no longer holding a Talk MIDlet.
 */
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

public class SettingsTest extends TalkCase {
    @BeforeClass
    public static void signIn() throws Exception {
        signUp("kim");
    }

    @Test
    public void changedAccountIsUsedAfterExitAndStart() throws Exception {
        account("lee", "lee-pw");
        // lee's mail is already on the server, so it can reach the app only after the restart
        // signs in as lee.
        TalkServer.Message mail = post(0, 0, 0, "kim", "For lee", "Hi lee");
        mail.to = "lee";
        mainMenu(3);
        // Item 3 of the main menu opens settings on screen 12.
        assertEquals(12, app.screen);
        type(0, "lee");
        type(1, "lee-pw");
        assertEquals("Login: lee", row(0));
        assertEquals("Password: ******", row(1));
        // Traffic shows in whole kilobytes by integer division: 3000 bytes give 2Kb.
        assertEquals("Traffic: " + app.traffic / 1024 + "Kb", row(3));
        // The first left returns to the main menu with the settings row still selected; the second
        // left exits the MIDlet.
        left();
        assertEquals(2, app.screen);
        assertEquals(3, app.selectedIndex);
        left();
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Talk);
        restart(false);
        assertEquals(2, app.screen);
        assertEquals("lee", app.login);
        right();
        assertEquals("Hi lee", new String(((MessageState) app.messages.lastElement()).payload));
    }

    static int helpLines() throws InterruptedException {
        mainMenu(4);
        assertEquals("Help", app.title);
        // Help is a single row whose array holds the wrapped lines, so its length is the line
        // count.
        return ((String[]) app.rows.elementAt(0)).length;
    }

    @Test
    public void fontRewrapsTheRowsAndHelpReturns() throws Exception {
        mainMenu(3);
        moveTo(2);
        // Each selection of row 2 changes the font value. This test expects 2 and then 0, and the
        // help line counts for them must differ.
        select();
        assertEquals("Font: 2", row(2));
        assertEquals(Font.SIZE_LARGE, app.normalFont.getSize());
        int large = helpLines();
        left();
        assertEquals(2, app.screen);
        assertEquals(4, app.selectedIndex);
        mainMenu(3);
        moveTo(2);
        select();
        assertEquals("Font: 0", row(2));
        assertNotEquals(large, helpLines());
        // Key 0 leaves help for the main menu.
        press('0');
        assertEquals(2, app.screen);
    }

    @Test
    public void savedStoreIsLoadedAtTheNextStart() throws Exception {
        // The group created here is the last one on both sides. Its discussion and reply are
        // received, then loaded by Update, so the text and the reply are both held.
        mainMenu(0);
        menu(0);
        type(0, "Kept");
        right();
        TalkServer.Group group = server.groups.get(server.groups.size() - 1);
        TalkServer.Message discussion = post(group.id, 2, 0, "kim", "Saved", "Saved text");
        post(group.id, 10, discussion.id, "kim", "", "Saved reply");
        press('0');
        right();
        mainMenu(0);
        moveTo(groupNames().indexOf("Kept"));
        select();
        moveTo(2);
        select();
        select();
        menu(0);
        int lastId = app.lastId, messages = app.messages.size(), font = app.fontSize;
        String login = app.login;
        // The restart keeps the store, so every value read just before it must be loaded again.
        restart(false);
        assertEquals(2, app.screen);
        assertEquals(login, app.login);
        assertEquals(font, app.fontSize);
        assertEquals(lastId, app.lastId);
        assertEquals("Kept", groupNames().get(groupNames().size() - 1));
        assertEquals(messages, app.messages.size());
        MessageState saved = (MessageState) app.messages.lastElement();
        assertEquals("Saved text", new String(saved.payload));
        assertEquals("Saved reply", new String(((MessageState) saved.messages.elementAt(0)).payload));
        mainMenu(3);
        // Once the store has been written, the Free row must not show ???.
        assertNotEquals("Free: ???", row(4));
    }

    @Test
    public void exitFromTheEnterForm() throws Exception {
        // On a fresh First start the right key opens the Enter form and left exits there; the
        // restart brings the MIDlet back for the tests that follow.
        restart(true);
        right();
        assertEquals(1, app.screen);
        left();
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Talk);
        restart(false);
    }
}
