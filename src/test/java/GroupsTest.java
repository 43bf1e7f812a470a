/*
 * Drives the groups screens for the account gus, which is signed up once for the whole class. The
 * tests therefore share that login and whatever groups earlier tests left on the server. They
 * cover creating a group, joining the marked groups of a section, leaving and deleting a group,
 * and a join or leave that fails. Each test compares the app's list with the TalkServer's group
 * records and, where stated, with what survives a restart on the same store.
 */
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GroupsTest extends TalkCase {
    @BeforeClass
    public static void signIn() throws Exception {
        signUp("gus");
    }

    @Test
    public void newGroupIsSavedWithItsDefaultStatus() throws Exception {
        // Item 0 of the main menu opens the user's groups on screen 6, and item 0 of its Menu
        // opens the new group form on screen 5.
        mainMenu(0);
        assertEquals(6, app.screen);
        menu(0);
        assertEquals(5, app.screen);
        type(0, "Poetry");
        // Selecting row 1 changes the default status, which must then read Write; the server
        // stores it as defStatus 2.
        down(1);
        select();
        assertEquals("DefStatus: Write", row(1));
        right();
        assertEquals(6, app.screen);
        TalkServer.Group poetry = server.groups.get(server.groups.size() - 1);
        assertEquals("Poetry", poetry.name);
        assertEquals(0, poetry.section);
        assertEquals(2, poetry.defStatus);
        // The server always gives the creator status 2, whatever default status the group has.
        assertEquals(2, (int) poetry.members.get("gus"));
        assertTrue(groupNames().contains("Poetry"));
        restart(false);
        assertTrue(groupNames().contains("Poetry"));
    }

    @Test
    public void joinSendsTheMarkedGroupsOnce() throws Exception {
        // The second argument of group() is the default status, not the section, so both groups
        // lie in section 0, General; Go gives new members status 1.
        TalkServer.Group go = group("Go", 1, "ida"), jazz = group("Jazz", 2, "ida");
        mainMenu(0);
        menu(1);
        assertEquals(3, app.screen);
        assertEquals("General", row(0));
        right();
        assertEquals(4, app.screen);
        int index = Arrays.asList(app.groupNames).indexOf("Go");
        moveTo(index);
        // After these right presses on Go, left sends the join and returns to screen 3; only Go
        // may be joined, and with its default status 1.
        right();
        right();
        right();
        left();
        assertEquals(3, app.screen);
        assertEquals(1, (int) go.members.get("gus"));
        assertFalse(jazz.members.containsKey("gus"));
        // Marking Go again must not list it twice in the app, although the server's putIfAbsent
        // would ignore the repeat anyway.
        right();
        moveTo(index);
        right();
        left();
        assertEquals(1, Collections.frequency(groupNames(), "Go"));
        right();
        // Leaving with nothing marked must send no request, so the traffic count must not change.
        int traffic = app.traffic;
        left();
        assertEquals(3, app.screen);
        assertEquals(traffic, app.traffic);
        restart(false);
        assertEquals(1, Collections.frequency(groupNames(), "Go"));
    }

    @Test
    public void leaveKeepsTheMessagesAndDeleteDropsThem() throws Exception {
        // Default status 1 is enough for a C request to return each group's news to gus.
        TalkServer.Group alpha = group("Alpha", 1, "gus"), beta = group("Beta", 1, "gus");
        post(alpha.id, 0, 0, "ida", "Alpha news", "a");
        post(beta.id, 0, 0, "ida", "Beta news", "b");
        restart(true);
        enter("gus", "pw");
        // The right key on the main menu receives, bringing both posts.
        right();
        assertEquals(2, app.messages.size());
        mainMenu(0);
        moveTo(groupNames().indexOf("Alpha"));
        // Menu item 2 leaves Alpha: it goes from the app and from the server's members, but its
        // message stays. Item 3 further on deletes Beta and drops its message too.
        menu(2);
        assertEquals(6, app.screen);
        assertFalse(groupNames().contains("Alpha"));
        assertFalse(alpha.members.containsKey("gus"));
        assertEquals(2, app.messages.size());
        right();
        assertTrue(app.menuOpen);
        left();
        moveTo(groupNames().indexOf("Beta"));
        menu(3);
        assertEquals(6, app.screen);
        assertFalse(groupNames().contains("Beta"));
        assertEquals(1, app.messages.size());
        assertEquals(alpha.id, ((MessageState) app.messages.elementAt(0)).groupId);
    }

    @Test
    public void failedJoinAndLeaveStayOnGroups() throws Exception {
        group("Solo", 1, "gus");
        restart(true);
        enter("gus", "pw");
        mainMenu(0);
        // With no server reachable, both join (item 1) and leave (item 2) alert and stay on screen
        // 6, and Solo stays listed.
        answering(null, 0, () -> {
            menu(1);
            assertAlert("Cannot connect to server.");
            assertEquals(6, app.screen);
            menu(2);
            assertAlert("Cannot connect to server.");
            assertEquals(6, app.screen);
        });
        assertTrue(groupNames().contains("Solo"));
        left();
        assertEquals(2, app.screen);
    }
}
