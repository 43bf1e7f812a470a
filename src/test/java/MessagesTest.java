/*
 * Exercises mail, group posts, discussions, and the Delete and Clear commands for amy, who belongs
 * with ben to the group Club, set up once for the class. Messages from ben go straight into the
 * TalkServer's list through post or mail. They reach the app only when receive() presses key 0 and
 * then the right key on the main menu. The helpers openClub, newMessage and deleteThenClear walk
 * the menus. Each test checks both the app's lists and what the server stored; because the tests
 * share the server and the app, counts are read before each step rather than assumed.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MessagesTest extends TalkCase {
    /**
     * Club gives every member status 2, the status the server requires before it stores a post.
     */
    static TalkServer.Group club;

    @BeforeClass
    public static void enterTheClub() throws Exception {
        account("amy", "pw");
        account("ben", "pw");
        club = group("Club", 2, "amy", "ben");
        enter("amy", "pw");
        assertEquals(2, app.screen);
    }

    /**
     * Group 0 marks mail, which C answers return only to the login in to; post leaves to empty, so
     * it is set afterwards.
     */
    static TalkServer.Message mail(String subject, String text) {
        TalkServer.Message m = post(0, 0, 0, "ben", subject, text);
        m.to = "amy";
        return m;
    }

    /**
     * Key 0 returns to the main menu from any screen, and the right key there asks the server for
     * new messages.
     */
    static void receive() throws InterruptedException {
        press('0');
        right();
        assertEquals(2, app.screen);
    }

    /** Opens the Club's list of one type: 0 news, 1 articles, 2 discussions. */
    static void openClub(int type) throws InterruptedException {
        // Assumes Club is row 0 of the group list and that row n of the next list is type n; a
        // list of one type is screen 8.
        mainMenu(0);
        select();
        moveTo(type);
        select();
        assertEquals(8, app.screen);
    }

    /** The Menu's New message on a list, or its right soft key where the list is empty. */
    static void newMessage() throws InterruptedException {
        // With currentGroupId 0 and listMode 2 the right key opens the form itself; on any other
        // list, Menu item 0 does. Both lead to screen 10.
        if (app.currentGroupId == 0 && app.listMode == 2) right(); else menu(0);
        assertEquals(10, app.screen);
    }

    @Test
    public void receiveBringsMailPostsAndReplies() throws Exception {
        mail("Hello", "Mail text");
        post(club.id, 0, 0, "ben", "News", "News text");
        TalkServer.Message discussion = post(club.id, 2, 0, "ben", "Topic", "Topic text");
        // The count is taken before receiving because earlier tests may have left messages in the
        // app.
        int messages = app.messages.size();
        receive();
        // lastId follows the newest message in the answer, here the discussion, which was posted
        // last.
        assertEquals(discussion.id, app.lastId);
        assertEquals(messages + 3, app.messages.size());
        assertTrue(row(0).startsWith("Groups ("));
        assertTrue(row(1).startsWith("Incomming ("));
        openClub(2);
        // A C answer carries text only for mail and type 0, so the discussion arrives without its
        // text and asks for Update.
        select();
        assertEquals("To load the message press Update.", row(3));
        // Opening the discussion marks it read. A reply received later clears read again, so the
        // group row shows a count once more.
        MessageState held = (MessageState) app.messages.lastElement();
        assertTrue(held.read);
        TalkServer.Message reply = post(club.id, 10, discussion.id, "ben", "", "Reply text");
        receive();
        assertEquals(reply.id, app.lastId);
        assertFalse(held.read);
        mainMenu(0);
        assertTrue(row(0).startsWith("Club ("));
    }

    @Test
    public void writeMailKeepsACopyInSent() throws Exception {
        mainMenu(1);
        newMessage();
        type(0, "ben");
        right();
        // Only the recipient is filled in, so sending is refused with an alert and nothing is
        // stored; the server's count is read after this.
        assertAlert("Please, fill in all the form.");
        int stored = server.messages.size();
        type(1, "Lunch");
        type(2, "At noon?");
        right();
        assertEquals(8, app.screen);
        // The mail is the first message the server stored after the count was taken.
        TalkServer.Message sent = server.messages.get(stored);
        assertEquals("ben", sent.to);
        assertEquals("Lunch", sent.subject);
        assertEquals("At noon?", new String(sent.text));
        mainMenu(2);
        assertEquals("Lunch", row(0));
    }

    @Test
    public void readMailAndReply() throws Exception {
        mail("Question", "Are you there?");
        receive();
        mainMenu(1);
        select();
        assertEquals(9, app.screen);
        assertEquals("ben", row(0));
        assertEquals("Question", row(1));
        // Only the length of the time row is compared with a sample of the same layout; its digits
        // are not checked.
        assertEquals("1025-02-19 13:20".length(), row(2).length());
        assertEquals("Are you there?", row(3));
        // The right key replies, with the to and subject fields filled from the message.
        right();
        assertEquals(10, app.screen);
        assertEquals("ben", app.toField);
        assertEquals("Question", app.subjectField);
    }

    @Test
    public void groupPostNeedsWriteStatus() throws Exception {
        openClub(0);
        newMessage();
        type(0, "Meeting");
        type(1, "Friday");
        int stored = server.messages.size();
        // A post from a member with status 2 is stored with Club's id and type 0, and the app
        // returns to the list.
        right();
        assertEquals(8, app.screen);
        TalkServer.Message news = server.messages.get(stored);
        assertEquals(club.id, news.group);
        assertEquals(0, news.type);
        assertEquals("Meeting", news.subject);
        // With amy at status 1 the server refuses the post and the app alerts. The finally block
        // restores status 2 because the other tests share club.
        club.members.put("amy", 1);
        try {
            newMessage();
            type(0, "Again");
            type(1, "No");
            right();
            assertAlert("You cannot write the messages here.");
            assertEquals(stored + 1, server.messages.size());
        } finally {
            club.members.put("amy", 2);
        }
    }

    @Test
    public void updateLoadsAnArticle() throws Exception {
        // Type 1 also arrives without text, so Menu item 0, Update, loads it on screen 9.
        post(club.id, 1, 0, "ben", "Essay", "Long essay");
        receive();
        openClub(1);
        select();
        assertEquals("To load the message press Update.", row(3));
        menu(0);
        assertEquals(9, app.screen);
        assertEquals("Long essay", row(3));
    }

    @Test
    public void replyToADiscussionReturnsToIt() throws Exception {
        TalkServer.Message discussion = post(club.id, 2, 0, "ben", "Debate", "Opening");
        receive();
        openClub(2);
        select();
        // Update first loads the opening text. Menu item 1 then opens the reply form, whose only
        // field is the text.
        menu(0);
        assertEquals("Opening", row(3));
        menu(1);
        assertEquals(10, app.screen);
        assertEquals("Text: [Empty]", row(0));
        type(0, "My answer");
        right();
        // After the reply is sent, the app returns to the discussion on screen 9, with messageType
        // still 2.
        assertEquals(9, app.screen);
        assertEquals(2, app.messageType);
        TalkServer.Message reply = server.messages.get(server.messages.size() - 1);
        assertEquals(10, reply.type);
        assertEquals(discussion.id, reply.parent);
        // ben's reply exists only on the server until the next Update fetches the replies newer
        // than those the app holds.
        post(club.id, 10, discussion.id, "ben", "", "Ben's answer");
        menu(0);
        assertEquals(9, app.screen);
        // The replies follow the discussion in the order the server stored them, each shown as an
        // author row and a text row.
        assertEquals("Debate", row(1));
        assertEquals("amy", row(5));
        assertEquals("My answer", row(7));
        assertEquals("ben", row(9));
        assertEquals("Ben's answer", row(11));
    }

    @Test
    public void sendPrivateFromNews() throws Exception {
        post(club.id, 0, 0, "ben", "Private", "Write me");
        receive();
        openClub(0);
        select();
        // On news the right key offers Send private, which opens a mail to the author outside any
        // group.
        assertEquals("Send private", app.rightLabel);
        right();
        assertEquals(10, app.screen);
        assertEquals(0, app.currentGroupId);
        assertEquals("ben", app.toField);
    }

    @Test
    public void onlineFetchesADiscussionWithItsReplies() throws Exception {
        // This discussion and its reply are only on the server, because this test never receives.
        TalkServer.Message old = post(club.id, 2, 0, "ben", "Archived", "Old talk");
        post(club.id, 10, old.id, "ben", "", "Old reply");
        openClub(2);
        int messages = app.messages.size();
        // Menu item 1 lists the server's messages of this type on screen 11, with their subjects
        // in groupNames.
        menu(1);
        assertEquals(11, app.screen);
        moveTo(java.util.Arrays.asList(app.groupNames).indexOf("Archived"));
        // The right key fetches the chosen discussion with its replies, and left returns to the
        // list holding one more message.
        right();
        left();
        assertEquals(8, app.screen);
        assertEquals(messages + 1, app.messages.size());
        MessageState fetched = (MessageState) app.messages.lastElement();
        assertEquals("Old talk", new String(fetched.payload));
        assertEquals(1, fetched.messages.size());
        assertEquals("Archived", row(0));
    }

    @Test
    public void deleteRemovesTheSelectedMessageAndClearEmptiesTheList() throws Exception {
        post(club.id, 0, 0, "ben", "Old news", "n");
        post(club.id, 1, 0, "ben", "Newer article", "a");
        receive();
        openClub(0);
        assertEquals("Old news", row(0));
        int rows = app.rows.size();
        menu(2);
        assertEquals(rows - 1, app.rows.size());
        openClub(1);
        assertEquals("Newer article", row(0));
        // Clear on the articles list leaves only the notice for an empty list.
        menu(3);
        assertEquals("You don't have any message of this type.", row(0));
        mail("To delete", "x");
        receive();
        mainMenu(1);
        // In the incoming mail list Delete is Menu item 1; in the sent list it is item 0.
        // deleteThenClear takes Clear as the next item.
        deleteThenClear(1, "You don't have any mail.");
        // A mail is sent so that the sent list has a row to delete.
        newMessage();
        type(0, "ben");
        type(1, "Copy");
        type(2, "kept");
        right();
        mainMenu(2);
        deleteThenClear(0, "You don't have sent messages.");
    }

    /** Menu, Delete on the selected message, then Menu, Clear: the item after Delete. */
    static void deleteThenClear(int delete, String empty) throws InterruptedException {
        // Delete must remove exactly one row, and Clear must leave the list's empty notice in row
        // 0.
        int rows = app.rows.size();
        menu(delete);
        assertEquals(rows - 1, app.rows.size());
        menu(delete + 1);
        assertEquals(empty, row(0));
    }
}
