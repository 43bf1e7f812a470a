/*
 * Checks registering and entering an account through the key presses of TalkCase, against the
 * TalkServer running in the same JVM. Each test first restarts on an empty record store, so it
 * begins on screen 0. A form that succeeds leads to screen 2 and saves the login. A wrong
 * password, a server that cannot be reached or an answer that cannot be read leaves the form on
 * screen 1 with an alert.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class AccountTest extends TalkCase {
    @Before
    public void firstStart() throws Exception {
        // restart(true) deletes the record stores, so a login saved by an earlier test cannot skip
        // the First start screen.
        restart(true);
        assertEquals(0, app.screen);
    }

    @Test
    public void registerReachesTheMainMenuAndSavesTheLogin() throws Exception {
        left();
        type(0, "ann");
        type(1, "pw");
        type(2, "ann@example.org");
        type(3, "123");
        right();
        assertEquals(2, app.screen);
        assertEquals("Talk Mobile 3.0", app.title);
        assertNotNull(server.users.get("ann"));
        assertEquals("ann@example.org", server.users.get("ann").email);
        // Restarting on the kept store proves the login was written to it: the app opens straight
        // at the main menu, with the same login and password.
        restart(false);
        assertEquals(2, app.screen);
        assertEquals("ann", app.login);
        assertEquals("pw", app.password);
    }

    @Test
    public void enterLoadsTheUsersGroups() throws Exception {
        account("bob", "secret");
        TalkServer.Group group = new TalkServer.Group();
        group.id = 7; group.name = "Chess";
        group.members.put("bob", 1);
        server.groups.add(group);
        enter("bob", "secret");
        assertEquals(2, app.screen);
        assertEquals(1, app.groups.size());
        assertEquals(7, ((CodedMessage) app.groups.elementAt(0)).code);
        assertEquals("Chess", ((CodedMessage) app.groups.elementAt(0)).message);
    }

    @Test
    public void wrongPasswordKeepsTheForm() throws Exception {
        account("cid", "right");
        enter("cid", "wrong");
        // For a wrong password the server answers an E request with status byte 1 and no groups,
        // so the groups list stays empty.
        assertAlert("Such user already exists. Enter right password.");
        assertEquals(1, app.screen);
        assertEquals(0, app.groups.size());
    }

    @Test
    public void noServerKeepsTheForm() throws Exception {
        answering(null, 0, () -> {
            enter("dan", "pw");
            assertAlert("Cannot connect to server.");
            assertEquals(1, app.screen);
        });
    }

    @Test
    public void unreadableAnswersFailAsNone() throws Exception {
        // An answer holding only the '%' byte lacks the status byte that TalkServer writes before
        // it, and the app treats it the same as no server.
        answering("%".getBytes(), 1, () -> {
            enter("eve", "pw");
            assertAlert("Cannot connect to server.");
            assertEquals(1, app.screen);
        });
        // Here the Content-Length of 10 promises more than the two bytes sent, and readResponse
        // must give an empty array rather than the partial body.
        answering(new byte[] {0, '%'}, 10, () -> {
            app.client.openPost("http://talk.example/tm2.php", 1);
            app.client.writeBody("S".getBytes());
            assertEquals(0, app.client.readResponse().length);
        });
    }
}
