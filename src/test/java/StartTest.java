/*
 * Checks the very first start: the splash appears first, then the First start screen, whose left
 * key opens the Register form on screen 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends TalkCase {
    @Test
    public void splashLeadsToFirstStartAndRegisterOpens() throws Exception {
        assertTrue(splashFirst);
        assertEquals(0, app.screen);
        assertEquals("First start", app.title);
        assertEquals("Register", app.leftLabel);
        assertEquals("Enter", app.rightLabel);
        left();
        assertEquals(1, app.screen);
        assertEquals("Register", app.title);
        assertEquals("Login: ", row(0));
    }
}
