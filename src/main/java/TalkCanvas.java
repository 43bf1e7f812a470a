/*
 * Runs a whole message client on one full-screen canvas: key and command handlers switch between
 * numbered screens through showScreen, which rebuilds the title, the soft-key labels, listMode and
 * the rows that paint draws. Server requests run in run() on a fresh worker thread. A handler sets
 * requestType and starts the thread; run posts one binary request, reads the reply and folds it
 * into groups, messages or the section and group arrays, then saves and shows the next screen.
 * Nearly all state lives in public fields that these methods share: screen, selectedIndex,
 * scrollTop, rows, selected, currentGroupId, messageType and messageIndex. Persistence uses two
 * record stores: one index record, plus one record for each message.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

//--------------------------------------------------------------------------------------------------------------------
public final class TalkCanvas extends Canvas implements CommandListener, Runnable
//--------------------------------------------------------------------------------------------------------------------
{
  /**
   * The one HTTP helper used by every request branch of run; each branch opens a POST with the
   * exact body length, writes the whole body and reads the whole reply as a byte array.
   */
  public HttpClient client = new HttpClient();

  /**
   * Both stay zero until the first paint caches getWidth and getHeight. addWrappedLine wraps
   * against screenWidth, which is why the splash is painted before any screen is built.
   */
  public int screenWidth = 0, screenHeight = 0;
  /**
   * Used as a sprite sheet. The splash clips two 80-by-20 areas out of it, and listMode 1 clips a
   * 10-pixel marker from 40 pixels down, shifted 10 pixels left for a selected row. If loading
   * fails the field stays null.
   */
  public Image logo;
  /**
   * Index of the first visible row in listModes 0, 1 and 3; in listMode 2 it instead counts
   * wrapped lines inside the single row.
   */
  public int scrollTop = 0;
  /**
   * -1 is the splash, -2 the waiting screen shown during a request, and values from 0 up are the
   * screens that showScreen builds.
   */
  public int screen = -1;

  /**
   * Both fonts are replaced together whenever fontSize changes, because wrapping measures with
   * normalFont while titles and soft keys use boldFont.
   */
  public Font normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  /**
   * 0, 1 and 2 select small, medium and large; the value is persisted by saveStore and shown on
   * the settings screen.
   */
  public int fontSize = 1;
  /**
   * Replaced by a new Thread for every request; the old reference is simply dropped.
   */
  public Thread worker;

  /**
   * Each element is a String[] holding the wrapped lines of one logical item, as built by
   * addWrappedLine. selectedIndex and scrollTop index this vector, not screen lines.
   */
  public Vector rows = new Vector();
  /**
   * Parallel to rows on screens 4, 8 and 11. On 4 and 11 it holds the user's toggled choices; on 8
   * it holds unread flags that paint shows in dark red.
   */
  public boolean selected[] = null;
  /**
   * listMode 0 is a plain selectable list, 1 a list with check markers, 2 one block of text
   * scrolled a line at a time, and 3 a message view in which selectedIndex is a line offset inside
   * row scrollTop.
   */
  public int selectedIndex, listMode, menuIndex; public String menuItems[] = null;
  public boolean menuOpen = false;
  /**
   * Picks the branch of run; set just before a new worker thread is started.
   */
  public int requestType;
  /**
   * Set at the start of a request and cleared on every exit path, so that a second thread started
   * meanwhile returns without sending.
   */
  public boolean busy = false;
  /**
   * defStatus cycles through 0, 1 and 2, shown as unavailable, read and write on the new-group
   * screen and sent as one byte.
   */
  public String newName; public int defStatus; // New group
  /**
   * Replaced wholesale from the section-list reply; sectionIds[selectedIndex] is the section asked
   * for in request 3.
   */
  public int sectionIds[]; public String sectionNames[]; // List of sections
  /**
   * Filled from the group-list reply and also reused for the online list of request 11, whose ids
   * are four bytes. selectedCount is recounted from selected before requests 4 and 12.
   */
  public int groupIds[]; public int selectedCount; public String groupNames[]; // Groups of the section
  /**
   * Joined groups as CodedMessage, with code holding the group id and message the name; the order
   * matches the rows of screen 6.
   */
  public Vector groups = new Vector(); // Saved groups
  /**
   * Stored oldest first. Every list and lookup walks it from the end, so the n-th matching item
   * counts newest first, and both messageIndex and the screen 8 selectedIndex use that order.
   */
  public Vector messages = new Vector();
  /**
   * savedLogin is a snapshot taken when the settings screen opens, so leaving settings can tell
   * whether login changed.
   */
  public String login = new String(), savedLogin = new String(), password = new String(), email = new String(), icq = new String();
  public boolean registerMode;
  /**
   * One TextBox at a time edits a field; okCommand makes commandAction store its text,
   * cancelCommand returns without storing.
   */
  public TextBox textBox = null; public Command okCommand = new Command("OK", Command.OK, 1), cancelCommand = new Command("Cancel", Command.SCREEN, 2);
  /**
   * Width of the popup menu, measured once with the initial medium font.
   */
  public int menuWidth = normalFont.stringWidth("New message ");
  /**
   * Synchronisation cursor: sent with request 8, replaced by the four-byte value at the start of
   * the reply, and persisted first in the index record.
   */
  public int lastId = 0;
  /**
   * currentGroupId is 0 for mail, -1 for sent items and a group id above 0 for a group; request 3
   * briefly stores a section index in it. messageType is the content row chosen on screen 7, or 10
   * while a discussion reply is being written.
   */
  public int currentGroupId, messageType, messageIndex;
  /**
   * Draft fields of the new-message form; each one is filled by its own text box through
   * commandAction.
   */
  public String toField = new String(), subjectField = new String(), textField = new String();
  /**
   * freeSpace is -1 until loadStore reads the message store's available size; the settings screen
   * then shows ??? for it.
   */
  public int freeSpace, traffic;
  /*******************************************************************************************************************/
  public TalkCanvas()
  /*******************************************************************************************************************/
  {
    // The label fields are declared below the constructor, but field placement does not matter;
    // they start empty so that paint never draws a null string.
    title = new String(); leftLabel = new String(); rightLabel = new String();

    freeSpace = -1; traffic = 0;
    // Full screen mode delivers the soft keys to keyPressed as key codes, and paint draws its own
    // title and soft-key bars.
    setFullScreenMode(true);

    // When the resource is missing the exception is swallowed and logo stays null.
    try
    {
      logo = Image.createImage("/img.png");
    }
    catch (Exception e)
    {
    }

    // Because screen is still -1, this first thread takes the startup branch of run: splash,
    // loadStore, then the first real screen.
    worker = new Thread(this);
    worker.start();
  }
  //================================================================================================================

  public String title;
  /**
   * Together with title, these are drawn by paint in the bars; while a menu is open they are
   * replaced by Cancel and OK.
   */
  public String leftLabel;
  public String rightLabel;

  //================================================================================================================
  public final void paint(Graphics g)
  //================================================================================================================
  {
    // Rows were wrapped with normalFont, so drawing with the same font keeps every line inside the
    // width it was measured for.
    g.setFont(normalFont);

    // Captured once; showScreen and addWrappedLine depend on these values.
    if (screenWidth == 0) { screenWidth = getWidth(); screenHeight = getHeight(); }
    g.setColor(182, 210, 255); g.fillRect(0, 0, screenWidth, screenHeight);

    // The splash is drawn until run finishes loading and has held it for at least two seconds.
    if (screen == -1)
    {
      int x = 0;
      // Logos are inset by an eighth of the width on screens 128 pixels or wider, and drawn flush
      // to the edges on narrower ones.
      if (screenWidth >= 128) x = screenWidth / 8;
      g.setColor(0, 0, 0);
      g.drawString("version 3.0.2", screenWidth / 2, screenHeight / 2 + 25, Graphics.HCENTER | Graphics.TOP);
      // The clip limits drawing to one 80-by-20 window of the logo image; the second call shifts
      // the image up 20 pixels so a different part shows through its window.
      g.setClip(x, screenHeight / 2 - 25, 80, 20); g.drawImage(logo, x, screenHeight / 2 - 25, Graphics.LEFT | Graphics.TOP);
      g.setClip(screenWidth - x - 80, screenHeight / 2, 80, 20); g.drawImage(logo, screenWidth - x - 80, screenHeight / 2 - 20, Graphics.LEFT | Graphics.TOP);
    }
    else if (screen == -2)
    {
      // Shown during every request, since run sets screen to -2 first; rows stay untouched, so
      // setting screen back later restores the previous view.
      g.setColor(0, 0, 0);
      g.drawString("Connection", screenWidth / 2, screenHeight / 2 - normalFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
      g.drawString("to server", screenWidth / 2, screenHeight / 2 + 1, Graphics.HCENTER | Graphics.TOP);
    }
    else if (screen >= 0)
    {
      g.setColor(0, 0, 0);

      // Text mode: only rows[0] is drawn, starting from its line scrollTop just below the title
      // bar and stopping before the soft-key bar.
      if (listMode == 2)
      {
        String msgArr[] = (String[])rows.elementAt(0);
        // Every line step is font height plus one pixel, the same step used by the scrollbar,
        // scrollToSelection and the key handlers.
        int y = normalFont.getHeight() + 2;
        for (int i = scrollTop; i < msgArr.length; i++)
        {
          g.drawString(msgArr[i], 1, y, Graphics.LEFT | Graphics.TOP);
          y += normalFont.getHeight() + 1;
          if (y >= screenHeight - normalFont.getHeight() - 1) break;
        }
      }
      else
      {
        // Draws whole rows from scrollTop until the bottom bar is reached. As a do-while it always
        // reads one row, so rows must not be empty here.
        int i = scrollTop, y = normalFont.getHeight() + 2;
        do
        {
          String msgArr[] = (String[])rows.elementAt(i);
          // The highlight covers every wrapped line of the selected row; in listMode 3
          // selectedIndex is a line offset, so no highlight is drawn there.
          if (listMode <= 1 && i == selectedIndex)
          {
            g.setColor(128, 192, 255);
            g.fillRect(0, y - 1, screenWidth, (normalFont.getHeight() + 1) * msgArr.length);
            g.setColor(0, 0, 0);
          }
          // On the message list, unread items (selected set to true) are drawn in dark red. The
          // sent list is excluded because showScreen builds no selected array for it.
          if (screen == 8)
          {
            if (currentGroupId != -1 && selected[i]) g.setColor(128, 0, 0); else g.setColor(0, 0, 0);
          }
          else if (listMode == 1)
          {
            // Centres the 10-pixel marker on the text line: with a 16-pixel font it starts 3
            // pixels below the line top.
            int yy = y + (normalFont.getHeight() - 10) / 2;
            // The clip shows one 10-pixel column; drawing the image at x = -10 reveals the second
            // marker, which shows a selected row.
            g.setClip(0, yy, 10, screenHeight); g.drawImage(logo, selected[i] ? -10 : 0, yy - 40, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, screenWidth, screenHeight);
          }
          else if (listMode == 3)
          {
            // In the message view rows 0 to 3 are author, subject, time and content, each in its
            // own colour; later rows keep the last colour.
            if (i == 0) g.setColor(0, 128, 0);
            else if (i == 1) g.setColor(128, 64, 0);
            else if (i == 2) g.setColor(0, 0, 255);
            else if (i == 3) g.setColor(0, 0, 0);
          }
          int kk = 0;
          // The top visible row of the message view starts at line selectedIndex, which is how
          // listMode 3 scrolls by single lines.
          if (listMode == 3 && i == scrollTop) kk = selectedIndex;
          for (int k = kk; k < msgArr.length; k++)
          {
            g.drawString(msgArr[k], 1 + (listMode == 1 ? 10 : 0), y, Graphics.LEFT | Graphics.TOP);
            y += normalFont.getHeight() + 1;
          }
          // Stops at the last row even when screen space remains.
          i++;
          if (i >= rows.size()) break;
        }
        while (y < screenHeight - normalFont.getHeight() - 1);
      }

      // Draw scrolling
      int cntn = (screenHeight - (normalFont.getHeight() + 1) * 2) / (normalFont.getHeight() + 1), cnt = 0, i = 0;
      // cntn, computed just above, is how many lines fit between the two bars (a 160-pixel screen
      // with a 15-pixel font gives (160-32)/16 = 8). The branches below set cnt to the total
      // number of lines and i to the first visible line.
      if (listMode <= 1)
      {
        // List of rows
        for (int j = 0; j < rows.size(); j++)
        {
          // i becomes the line count of all rows above the top row; for example, rows of 2, 3 and
          // 1 lines with scrollTop 2 give i = 5 and cnt = 6.
          if (scrollTop == j) i = cnt;
          cnt += ((String[])rows.elementAt(j)).length;
        }
      }
      else if (listMode == 2)
      {
        // Text mode counts lines of its single row, so scrollTop is already a line index.
        cnt = ((String[])rows.elementAt(0)).length; i = scrollTop;
      }
      else if (listMode == 3)
      {
        // List of rows
        for (int j = 0; j < rows.size(); j++)
        {
          // In the message view the first visible line also includes the offset inside the top
          // row.
          if (scrollTop == j) i = cnt + selectedIndex;
          cnt += ((String[])rows.elementAt(j)).length;
        }
      }

System.out.println(""+cntn+" "+cnt+" "+i);
      // The scrollbar appears only when the lines overflow the visible area, which also keeps cnt
      // - cntn above zero in the division below.
      if (cntn < cnt)
      {
        // Thumb length is proportional to the visible share and its offset to the scroll position.
        // With a 128-pixel track, cntn 8, cnt 32 and i 12: ny = 128*8/32 = 32 and ty =
        // 12*(128-32)/(32-8) = 48.
        int ny = (screenHeight - (normalFont.getHeight() + 1) * 2) * cntn / cnt, ty = i * (screenHeight - (normalFont.getHeight() + 1) * 2 - ny) / (cnt - cntn);
        // The 4-pixel track sits at the right edge between the two bars; addWrappedLine leaves
        // part of its width margin for it.
        g.setColor(192, 192, 192); g.fillRect(screenWidth - 4, normalFont.getHeight() + 1, 4, screenHeight - (normalFont.getHeight() + 1) * 2);
        g.setColor(128, 128, 128); g.fillRect(screenWidth - 4, normalFont.getHeight() + 1 + ty, 4, ny);
      }

      // Draw the menu
      if (menuOpen)
      {
        // The menu sits directly above the soft-key bar. Its grey frame is one row taller than the
        // items and runs down into the bar area, which is painted over afterwards.
        int y = screenHeight - (normalFont.getHeight() + 1) * (menuItems.length + 1);
        g.setColor(128, 128, 128); g.fillRect((screenWidth - menuWidth) / 2 - 1, y - 1, menuWidth + 2, (normalFont.getHeight() + 1) * (menuItems.length + 1));
        g.setColor(192, 192, 192); g.fillRect((screenWidth - menuWidth) / 2, y, menuWidth, (normalFont.getHeight() + 1) * menuItems.length);
        // The highlight row is chosen by menuIndex, which keyPressed wraps around at both ends.
        g.setColor(128, 192, 255); g.fillRect((screenWidth - menuWidth) / 2, y + (normalFont.getHeight() + 1) * menuIndex, menuWidth, (normalFont.getHeight() + 1));
        g.setColor(0, 0, 0);
        for (int j = 0; j < menuItems.length; j++)
        {
          g.drawString(menuItems[j], screenWidth / 2, y + 1 + (normalFont.getHeight() + 1) * j, Graphics.HCENTER | Graphics.TOP);
        }
      }

      // Draw the title and soft key bars
      g.setColor(136, 157, 191);
      // The bars are drawn last so they cover any row text that ran into them.
      g.fillRect(0, 0, screenWidth, normalFont.getHeight() + 1);
      g.fillRect(0, screenHeight - normalFont.getHeight() - 1, screenWidth, normalFont.getHeight() + 1);

      // The labels use the bold font but are placed by normalFont height, so both bars keep the
      // height used by every layout calculation.
      g.setColor(0, 0, 0); g.setFont(boldFont);
      g.drawString(title, 1, 1, Graphics.LEFT | Graphics.TOP);
      // While a menu is open the left key closes it and the right key confirms, matching
      // handleSoftKey.
      g.drawString(menuOpen ? "Cancel" : leftLabel, 1, screenHeight - normalFont.getHeight(), Graphics.LEFT | Graphics.TOP);
      if (menuOpen) g.drawString("OK", screenWidth - 1, screenHeight - normalFont.getHeight(), Graphics.RIGHT | Graphics.TOP);
      else
      {
        // On the settings screen, rows from 3 upward (traffic and free space) have no action, so
        // the right label is left out.
        if (screen == 12 && selectedIndex >= 3) return;
        g.drawString(rightLabel, screenWidth - 1, screenHeight - normalFont.getHeight(), Graphics.RIGHT | Graphics.TOP);
      }
    }
  }
  //================================================================================================================

  //================================================================================================================
  public final void run()
  //================================================================================================================
  {
    // Restored in the catch block if the request fails while the waiting screen is up.
    int back = screen; // The screen the request was started from
    try
    {
    // Startup branch. repaint followed by serviceRepaints forces the splash to be painted, caching
    // the screen size, before any screen is built.
    if (screen == -1)
    {
      repaint(); serviceRepaints();
      long start = System.currentTimeMillis();
      loadStore();
      long ts = System.currentTimeMillis() - start;
      // The splash stays up at least two seconds; a load taking 500 ms adds a sleep of 1500 ms.
      if (ts < 2000) Thread.sleep(2000 - ts);
      // A stored login means earlier registration, so the main menu (2) opens; otherwise the
      // first-start question (0).
      showScreen(login.length() > 0 ? 2 : 0);
      repaint();
    }
    else
    {
System.out.println("Busy: "+busy);
      // Only one request runs at a time; a thread that finds busy set falls to the return below
      // without touching the flag.
      if (!busy) // If operation is free
      {
        // Switching to -2 shows the connecting message and tells the catch block that a request
        // was in flight.
        busy = true; screen = -2; repaint();
        // The body is one letter, R or E, then login and password, each as a one-byte length
        // followed by UTF-8 bytes; registration adds e-mail and ICQ the same way. write(int) keeps
        // only the low byte, so every length here is one byte.
        if (requestType == 0) // Enter/Register
        {
          ByteArrayOutputStream req = new ByteArrayOutputStream();
          req.write((registerMode ? "R" : "E").getBytes(), 0, 1);
          // Login
          byte[] loginB = login.getBytes("UTF-8"), passwordB = password.getBytes("UTF-8");
          req.write(loginB.length); req.write(loginB, 0, loginB.length);
          req.write(passwordB.length); req.write(passwordB, 0, passwordB.length);
          if (registerMode)
          {
            byte[] emailB = email.getBytes("UTF-8"), icqB = icq.getBytes("UTF-8");
            req.write(emailB.length); req.write(emailB, 0, emailB.length);
            req.write(icqB.length); req.write(icqB, 0, icqB.length);
          }
          byte[] b = req.toByteArray();
          client.openPost("http://talk.example/tm2.php", b.length); client.writeBody(b);
          b = client.readResponse();
          // Every valid reply ends with '%'; an empty reply or any other last byte is treated as
          // no connection.
          if (b.length == 0 || b[b.length - 1] != '%')
          {
            Alert alert = new Alert("Error", "Cannot connect to server.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER); Talk.display.setCurrent(alert);
            // screen is set back without showScreen, so the form rows that were never cleared
            // reappear with the fields as typed.
            screen = 1; busy = false; return;
          }
          else if (b[0] == 1)
          {
            Alert alert = new Alert("Error", registerMode ? "Such user already exists. Try to register another." : "Such user already exists. Enter right password.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER); Talk.display.setCurrent(alert);
            screen = 1; busy = false; return;
          }
          else
          {
            // The login reply lists joined groups: count in b[1], then for each a two-byte
            // little-endian id, a one-byte name length and the UTF-8 name. Bytes 0x34 0x12 give
            // 0x34 + 0x12*256 = 4660.
            if (!registerMode) // Groups
            {
              int n = b[1] & 0xFF, p = 2; for (int i = 0; i < n; i++)
              {
                int code = (b[p] & 0xFF) + (b[p + 1] & 0xFF) * 256; p += 2;
                int len = b[p] & 0xFF; p++;
                String message = new String(b, p, len, "UTF-8"); p += len;
                groups.addElement(new CodedMessage(code, message));
              }
            }
            // saveStore comes after success, so login and password are persisted only after the
            // server accepted them.
            showScreen(2); repaint(); saveStore();
          }
        }
        else if (requestType == 1) // New group
        {
System.out.println("SS1");
          // New group body: N, login, password, a zero byte in the section position, the name,
          // then defStatus as one byte.
          byte[] loginB = login.getBytes("UTF-8"), passwordB = password.getBytes("UTF-8"), nameB = newName.getBytes("UTF-8");
System.out.println("SS2");
          ByteArrayOutputStream req = new ByteArrayOutputStream(); req.write("N".getBytes(), 0, 1);
          // Login, password, section, name, default status
          req.write(loginB.length); req.write(loginB, 0, loginB.length);
          req.write(passwordB.length); req.write(passwordB, 0, passwordB.length);
          req.write("\0".getBytes(), 0, 1); req.write(nameB.length); req.write(nameB, 0, nameB.length);
          req.write(defStatus);
          byte[] b = req.toByteArray();
          client.openPost("http://talk.example/tm2.php", b.length); client.writeBody(b);
System.out.println("SS3");
          b = client.readResponse();
System.out.println("SS5");
          if (b.length == 0 || b[b.length - 1] != '%')
          {
            Alert alert = new Alert("Error", "Cannot connect to server.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER); Talk.display.setCurrent(alert);
            screen = 5; busy = false; return;
          }
          else
          {
            // The reply carries the new group id in bytes 1 and 2, low byte first; the group is
            // joined locally under the name typed.
            int groupID = (b[1] & 0xFF) + (b[2] & 0xFF) * 256;
            groups.addElement(new CodedMessage(groupID, newName));
            saveStore();
            showScreen(6); repaint();
          }
        }
        else if (requestType == 2) // Read list of sections
        {
          byte[] loginB = login.getBytes("UTF-8"), passwordB = password.getBytes("UTF-8");
          // S plus a zero byte form the two-byte header of the section request.
          ByteArrayOutputStream req = new ByteArrayOutputStream(); req.write("S\0".getBytes(), 0, 2);
          // Login, password
          req.write(loginB.length); req.write(loginB, 0, loginB.length);
          req.write(passwordB.length); req.write(passwordB, 0, passwordB.length);
          byte[] b = req.toByteArray();
          client.openPost("http://talk.example/tm2.php", b.length); client.writeBody(b);
          b = client.readResponse();
          if (b.length == 0 || b[b.length - 1] != '%')
          {
            Alert alert = new Alert("Error", "Cannot connect to server.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER); Talk.display.setCurrent(alert);
            screen = 6; busy = false; return;
          }
          else
          {
            // Reply: b[0] is the section count; each section is a one-byte id and a
            // one-byte-length UTF-8 name. The old arrays are replaced, not extended.
            int n = b[0] & 0xFF, p = 1; sectionIds = null; sectionIds = new int[n]; sectionNames = null; sectionNames = new String[n];
            for (int i = 0; i < n; i++)
            {
              int sectionID = b[p] & 0xFF; p++;
              int len = b[p] & 0xFF; p++;
              String name = new String(b, p, len, "UTF-8"); p += len;
              sectionIds[i] = sectionID; sectionNames[i] = name;
            }
            showScreen(3); repaint();
          }
        }
        else if (requestType == 3) // Read list of groups
        {
          byte[] loginB = login.getBytes("UTF-8"), passwordB = password.getBytes("UTF-8");
          // Two header bytes are written: G and the chosen section id converted to a character.
          ByteArrayOutputStream req = new ByteArrayOutputStream(); req.write(("G" + (char)sectionIds[selectedIndex]).getBytes(), 0, 2);
          // Login, password, section
          req.write(loginB.length); req.write(loginB, 0, loginB.length);
          req.write(passwordB.length); req.write(passwordB, 0, passwordB.length);
          byte[] b = req.toByteArray();
          client.openPost("http://talk.example/tm2.php", b.length); client.writeBody(b);
          b = client.readResponse();
          if (b.length == 0 || b[b.length - 1] != '%')
          {
            Alert alert = new Alert("Error", "Cannot connect to server.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER); Talk.display.setCurrent(alert);
            screen = 3; busy = false; return;
          }
          else
          {
            // Reply layout matches the login group list but starts at b[0]: a count, then a
            // two-byte id and a length-prefixed name for each group.
            int n = b[0] & 0xFF, p = 1; groupIds = null; groupIds = new int[n]; groupNames = null; groupNames = new String[n];
            for (int i = 0; i < n; i++)
            {
              int groupID = (b[p] & 0xFF) + (b[p + 1] & 0xFF) * 256; p += 2;
              int len = b[p] & 0xFF; p++;
              String name = new String(b, p, len, "UTF-8"); p += len;
              groupIds[i] = groupID; groupNames[i] = name;
            }
            // The chosen section index is parked in currentGroupId so that leaving the group list
            // can reselect that section on screen 3.
            currentGroupId = selectedIndex;
            showScreen(4); repaint();
          }
        }
        else if (requestType == 4) // Join groups
        {
          byte[] loginB = login.getBytes("UTF-8"), passwordB = password.getBytes("UTF-8");
          ByteArrayOutputStream req = new ByteArrayOutputStream(); req.write("J".getBytes(), 0, 1);
          // Login, password, <count> <id>...
          req.write(loginB.length); req.write(loginB, 0, loginB.length);
          req.write(passwordB.length); req.write(passwordB, 0, passwordB.length);
          // Sends the count of chosen groups, then each chosen id as two bytes, low first, in list
          // order.
          req.write(selectedCount); for (int i = 0; i < selected.length; i++)
          {
            if (selected[i]) { req.write(groupIds[i] & 0xFF); req.write(groupIds[i] >> 8); }
          }
          byte[] b = req.toByteArray();
          client.openPost("http://talk.example/tm2.php", b.length); client.writeBody(b);
          b = client.readResponse();
          if (b.length == 0 || b[b.length - 1] != '%')
          {
            Alert alert = new Alert("Error", "Cannot connect to server.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER); Talk.display.setCurrent(alert);
            screen = 4; busy = false; return;
          }
          else
          {
            // Only on success are the chosen groups added locally; ids already present in groups
            // are skipped, so joining twice leaves one entry.
            for (int i = 0; i < selected.length; i++)
            {
              if (selected[i])
              {
                boolean isThere = false; for (int j = 0; j < groups.size(); j++)
                {
                  if (groupIds[i] == ((CodedMessage)groups.elementAt(j)).code) { isThere = true; break; }
                }
                if (!isThere) groups.addElement(new CodedMessage(groupIds[i], groupNames[i]));
              }
            }
            saveStore();
            // showScreen resets the selection, so it is set afterwards to the section the user
            // came from.
            showScreen(3); selectedIndex = currentGroupId; scrollToSelection(); repaint();
          }
        }
        else if (requestType == 5 || requestType == 6) // Leave or delete group
        {
          byte[] loginB = login.getBytes("UTF-8"), passwordB = password.getBytes("UTF-8");
          // Leave and delete send the same L request for the selected group; they differ only
          // locally, where delete also drops the stored messages of that group.
          ByteArrayOutputStream req = new ByteArrayOutputStream(); req.write("L".getBytes(), 0, 1);
          // Login, password, group
          req.write(loginB.length); req.write(loginB, 0, loginB.length);
          req.write(passwordB.length); req.write(passwordB, 0, passwordB.length);
          // On screen 6, selectedIndex indexes groups directly, because each group adds exactly
          // one row.
          CodedMessage cm = (CodedMessage)groups.elementAt(selectedIndex);
          req.write(cm.code & 0xFF); req.write(cm.code >> 8);
          byte[] b = req.toByteArray();
          client.openPost("http://talk.example/tm2.php", b.length); client.writeBody(b);
          b = client.readResponse();
          if (b.length == 0 || b[b.length - 1] != '%')
          {
            Alert alert = new Alert("Error", "Cannot connect to server.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER); Talk.display.setCurrent(alert);
            screen = 6; busy = false; return;
          }
          if (requestType == 6)
          {
            // Delete the messages
            for (int i = 0; i < messages.size();)
            {
              MessageState ms = (MessageState)messages.elementAt(i);
              if (ms.groupId == cm.code) { messages.removeElementAt(i); continue; }
              i++;
            }
          }
          // The old position is kept and clamped after rebuilding: with three groups and index 2
          // removed, two rows remain and the selection becomes 1.
          groups.removeElementAt(selectedIndex); saveStore(); int index = selectedIndex;
          showScreen(6);
          if (rows.size() != 0)
          {
            selectedIndex = index; if (selectedIndex >= rows.size()) selectedIndex = rows.size() - 1;
            scrollToSelection();
          }
          repaint();
        }
        else if (requestType == 8) // Synchronize
        {
          byte[] loginB = login.getBytes("UTF-8"), passwordB = password.getBytes("UTF-8");
          // Sync body: C, login, password, lastId as four little-endian bytes, then a one-byte
          // count and the four-byte ids of every stored discussion, so the server can send their
          // new comments.
          ByteArrayOutputStream req = new ByteArrayOutputStream(); req.write("C".getBytes(), 0, 1);
          // Login, password
          req.write(loginB.length); req.write(loginB, 0, loginB.length);
          req.write(passwordB.length); req.write(passwordB, 0, passwordB.length);
          req.write(lastId & 0xFF); req.write((lastId >> 8) & 0xFF); req.write((lastId >> 16) & 0xFF); req.write((lastId >> 24) & 0xFF);
          // Ids of the stored discussions
          Vector recIds = new Vector(); for (int i = 0; i < messages.size(); i++)
          {
            MessageState ms = (MessageState)messages.elementAt(i);
            if (ms.groupId > 0 && ms.type == 2) recIds.addElement(new Integer(ms.id));
          }
          req.write(recIds.size()); for (int i = 0; i < recIds.size(); i++)
          {
            int id = ((Integer)recIds.elementAt(i)).intValue();
            req.write(id & 0xFF); req.write((id >> 8) & 0xFF); req.write((id >> 16) & 0xFF); req.write((id >> 24) & 0xFF);
          }
          byte[] b = req.toByteArray();
          client.openPost("http://talk.example/tm2.php", b.length); client.writeBody(b);
          b = client.readResponse();
          if (b.length == 0 || b[b.length - 1] != '%')
          {
            Alert alert = new Alert("Error", "Cannot connect to server.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER); Talk.display.setCurrent(alert);
            showScreen(2);
            busy = false; return;
          }
          else
          {
System.out.println("lastID: "+lastId);
            // The new cursor is read from bytes 0 to 3, low first: bytes 01 00 01 00 give 1 +
            // 65536 = 65537.
            lastId = (b[0] & 0xFF) + (b[1] & 0xFF) * 256 + (b[2] & 0xFF) * 65536 + (b[3] & 0xFF) * 256 * 65536;
System.out.println("lastID: "+lastId);
            // Add messages
            int n = b[4] & 0xFF, p = 5; for (int i = 0; i < n; i++)
            {
              MessageState ms = new MessageState();
              int id = (b[p] & 0xFF) + (b[p + 1] & 0xFF) * 256 + (b[p + 2] & 0xFF) * 65536 + (b[p + 3] & 0xFF) * 256 * 65536;
System.out.println("ID: "+id); p += 4;
              int group = (b[p] & 0xFF) + (b[p + 1] & 0xFF) * 256; p += 2;
System.out.println("group: "+group);
              int type = -1, parent = -1; System.out.println("Group "+group);
              if (group != 0)
              {
                type = b[p] & 0xFF;
System.out.println("Type "+type); p++;
                if (type == 10)
                {
                  // Parent
                  parent = (b[p] & 0xFF) + (b[p + 1] & 0xFF) * 256 + (b[p + 2] & 0xFF) * 65536 + (b[p + 3] & 0xFF) * 256 * 65536; p += 4;
                }
              }
              int len = b[p] & 0xFF; p++;
              String title = new String(b, p, len, "UTF-8");
System.out.println("from: "+title); p += len;
              len = b[p] & 0xFF; p++;
              String body = new String(b, p, len, "UTF-8"); p += len;
              int time = (b[p] & 0xFF) + (b[p + 1] & 0xFF) * 256 + (b[p + 2] & 0xFF) * 65536 + (b[p + 3] & 0xFF) * 256 * 65536; p += 4;
              len = (b[p] & 0xFF) + (b[p + 1] & 0xFF) * 256; p += 2;
              byte[] payload = new byte[len]; for (int j = 0; j < len; j++) payload[j] = b[p + j]; p += len;
              // Mail (group 0) is always kept; group items are kept only when the group is among
              // those joined, although their bytes are read either way to keep p aligned.
              boolean exists = group == 0; for (int j = 0; j < groups.size(); j++)
              {
                if (((CodedMessage)groups.elementAt(j)).code == group) { exists = true; break; }
              }
              if (exists)
              {
                ms.id = id; ms.groupId = group; ms.type = type; ms.title = title; ms.body = body; ms.time = time; ms.payload = payload;
                // An item with a parent is a comment on a stored discussion. That discussion is
                // marked unread and unsaved, so saveStore writes it again; a comment whose parent
                // is not stored is dropped.
                if (parent != -1)
                {
                  // Add comment
System.out.println("Parent "+parent);
                  for (int j = 0; j < messages.size(); j++)
                  {
                    MessageState ps = (MessageState)messages.elementAt(j);
                    if (ps.id == parent)
                    {
System.out.println("Found");
                      ps.read = false; ps.saved = false;
                      // The comment is appended only when the newest piece of the thread already
                      // has content. Otherwise it is not stored, and a later Update fetches what
                      // follows the last loaded piece.
                      if ((ps.messages.size() == 0 && ps.payload.length != 0) ||
                        (ps.messages.size() != 0 && ((MessageState)ps.messages.elementAt(ps.messages.size() - 1)).payload.length != 0))
                        ps.messages.addElement(ms);
                      messages.setElementAt(ps, j);
                      break;
                    }
                  }
                }
                else messages.addElement(ms);
              }
            }
            saveStore(); showScreen(2); repaint();
          }
        }
        else if (requestType == 9) // Send message
        {
          // Send body: D, login, password, the group as two bytes; for groups a type byte and, for
          // a reply (type 10), the four-byte discussion id; then To for mail, Subject except for
          // replies, and the text with a two-byte length.
          byte[] loginB = login.getBytes("UTF-8"), passwordB = password.getBytes("UTF-8");
          ByteArrayOutputStream req = new ByteArrayOutputStream(); req.write("D".getBytes(), 0, 1);
          // Login, password, group, type, to, subject, text
          req.write(loginB.length); req.write(loginB, 0, loginB.length);
          req.write(passwordB.length); req.write(passwordB, 0, passwordB.length);
          req.write(currentGroupId & 0xFF); req.write((currentGroupId >> 8) & 0xFF);
          if (currentGroupId != 0)
          {
            req.write(messageType);
            if (messageType == 10) // Reply to a discussion
            {
              // Finds the discussion being viewed by counting discussions of this group newest
              // first up to messageIndex, the same order used by screen 8; if none matches, -1 is
              // sent as four 0xFF bytes.
              int id = -1, index = 0; for (int j = messages.size() - 1; j >= 0; j--)
              {
                MessageState ms = (MessageState)messages.elementAt(j);
                if (ms.groupId == currentGroupId && ms.type == 2)
                {
                  if (index == messageIndex) { id = ms.id; break; }
                  index++;
                }
              }
              req.write(id & 0xFF); req.write((id >> 8) & 0xFF); req.write((id >> 16) & 0xFF); req.write((id >> 24) & 0xFF);
            }
          }
          if (currentGroupId == 0)
          {
            // To
            byte[] toB = toField.getBytes("UTF-8");
            req.write(toB.length);
            req.write(toB, 0, toB.length);
          }
          if (currentGroupId == 0 || (currentGroupId != 0 && messageType != 10))
          {
            // Subject
            byte subjectB[] = subjectField.getBytes("UTF-8");
            req.write(subjectB.length);
            req.write(subjectB, 0, subjectB.length);
          }
          // Text
          byte contentB[] = textField.getBytes("UTF-8");
          req.write(contentB.length & 0xFF); req.write((contentB.length >> 8) & 0xFF);
          req.write(contentB, 0, contentB.length);
          byte[] b = req.toByteArray();
          client.openPost("http://talk.example/tm2.php", b.length); client.writeBody(b);
          b = client.readResponse();
          if (b.length == 0 || b[b.length - 1] != '%')
          {
            Alert alert = new Alert("Error", "Cannot connect to server.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER); Talk.display.setCurrent(alert);
            showScreen(10);
            busy = false; return;
          }
          else
          {
            // A first byte of 1 means the server refused the post in this place; the form
            // reappears with the draft kept.
            if (b[0] == 1) // Error
            {
              Alert alert = new Alert("Error", "You cannot write the messages here.", null, AlertType.ERROR);
              alert.setTimeout(Alert.FOREVER); Talk.display.setCurrent(alert);
              showScreen(10);
              busy = false; return;
            }
            // Sent mail is kept locally with group -1 so it appears in the Sent list: title holds
            // the recipient, body the subject, payload the text, and time 0 is shown as dashes.
            if (currentGroupId == 0)
            {
              // Save it for author
              MessageState ms = new MessageState();
              ms.groupId = -1; ms.title = toField; ms.body = subjectField.length() == 0 ? "[Empty]" : subjectField; ms.time = 0; ms.payload = (textField.length() == 0 ? "[Empty]" : textField).getBytes("UTF-8");
              messages.addElement(ms);
              saveStore();
            }
            // A discussion reply returns to the discussion view; every other send returns to the
            // message list.
            showScreen(currentGroupId > 0 && messageType == 10 ? 9 : 8);
            repaint();
          }
        }
        else if (requestType == 10) // Update
        {
          // Finds the viewed message: the messageIndex-th item of this group and type, newest
          // first. For a discussion, fromId becomes the id of the last piece that has content (the
          // discussion itself or its last comment), and stays 0 when nothing is loaded.
          MessageState m = null; int n = 0, fromId = 0, index = 0; for (int i = messages.size() - 1; i >= 0; i--)
          {
            index = i;
            m = (MessageState)messages.elementAt(i);
System.out.println("Msg "+m.groupId+" "+m.type);
            if (m.groupId == currentGroupId && m.type == messageType)
            {
System.out.println("CurGroup "+messageIndex);
              if (n == messageIndex) // Found!
              {
System.out.println("Found "+m.type);
                if (messageType == 2) // Discussion
                {
                  if (m.payload.length != 0) fromId = m.id;
                  // Find the last comment
                  if (m.messages.size() != 0)
                  {
                    MessageState sm = (MessageState)m.messages.elementAt(m.messages.size() - 1);
                    if (sm.payload.length != 0) fromId = sm.id;
                  }
                }
                break;
              }
              n++;
            }
          }
System.out.println("Updating message "+m.id+" "+m.groupId+" "+m.type);
          byte[] loginB = login.getBytes("UTF-8"), passwordB = password.getBytes("UTF-8");
          ByteArrayOutputStream req = new ByteArrayOutputStream(); req.write("U".getBytes(), 0, 1);
          // Login, password, type, id, fromId
          req.write(loginB.length); req.write(loginB, 0, loginB.length);
          req.write(passwordB.length); req.write(passwordB, 0, passwordB.length);
System.out.println("Type "+m.type+" "+messageType);
          // Update body: U, login, password, the message type byte and the four-byte id;
          // discussions add fromId so that only newer pieces are returned.
          req.write(m.type);
          req.write(m.id & 0xFF); req.write((m.id >> 8) & 0xFF); req.write((m.id >> 16) & 0xFF); req.write((m.id >> 24) & 0xFF);
          if (messageType == 2)
          {
System.out.println("From: "+fromId);
            req.write(fromId & 0xFF); req.write((fromId >> 8) & 0xFF); req.write((fromId >> 16) & 0xFF); req.write((fromId >> 24) & 0xFF);
          }
          byte[] b = req.toByteArray();
          client.openPost("http://talk.example/tm2.php", b.length); client.writeBody(b);
          b = client.readResponse();
          if (b.length == 0 || b[b.length - 1] != '%')
          {
            Alert alert = new Alert("Error", "Cannot connect to server.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER); Talk.display.setCurrent(alert);
            showScreen(9);
            busy = false; return;
          }
          else
          {
            int p = 0;
            if (messageType == 2)
            {
              // Discussion reply: b[0] counts entries. When fromId is 0, the first entry is the
              // discussion's own text with only a two-byte length, and fromId becomes -1, so every
              // later entry is read as a comment with id, author and date.
              n = b[0] & 0xFF; p = 1;
System.out.println("n "+n);
              int k = 1; String from = new String(); int date = 0; for (int i = 0; i < n; i++)
              {
                int l;
                if (fromId != 0) // Comments carry id, author and date
                {
                  fromId = (b[p] & 0xFF) + (b[p + 1] & 0xFF) * 256 + (b[p + 2] & 0xFF) * 65536 + (b[p + 3] & 0xFF) * 256 * 65536; p += 4;
System.out.println("AA "+fromId);
                  l = b[p] & 0xFF; p++;
System.out.println("AB "+l);
                  from = new String(b, p, l, "UTF-8"); p += l;
System.out.println("from "+from);
                  date = (b[p] & 0xFF) + (b[p + 1] & 0xFF) * 256 + (b[p + 2] & 0xFF) * 65536 + (b[p + 3] & 0xFF) * 256 * 65536;
System.out.println("date : "
  + (b[p] & 0xFF) + " " + ((b[p + 1] & 0xFF) * 256) + " " + ((b[p + 2] & 0xFF) * 65536) + " " + ((b[p + 3] & 0xFF) * 256 * 65536)
  );
                  p += 4;
                }
                l = (b[p] & 0xFF) + (b[p + 1] & 0xFF) * 256; p += 2;
System.out.println("Content len: "+l);
                byte[] content = new byte[l];
                for (int j = 0; j < l; j++) content[j] = b[p + j]; p += l;
System.out.println("Content "+new String(content, "UTF-8"));
                if (fromId == 0)
                {
                  m.payload = content;
                  fromId = -1;
                }
                else
                {
                  // Before the first new comment, a trailing placeholder comment with empty
                  // content is dropped; k makes this happen once per reply.
                  if (m.messages.size() != 0 && k != 0)
                  {
                    MessageState ms = (MessageState)m.messages.elementAt(m.messages.size() - 1);
                    if (ms.payload.length == 0) m.messages.removeElementAt(m.messages.size() - 1);
                    k = 0;
                  }
                  MessageState ms = new MessageState();
                  ms.id = fromId; ms.groupId = currentGroupId; ms.type = 10; ms.title = from; ms.time = date; ms.payload = content;
                  m.messages.addElement(ms);
                }
                // Clearing saved makes saveStore write the message as a new record; loadStore
                // later removes the record that is no longer referenced.
                m.saved = false; messages.setElementAt(m, index);
              }
            }
            else // News, Articles and Images
            {
              // News, articles and images come back as a two-byte length followed by the body
              // bytes, which replace the payload.
              n = (b[0] & 0xFF) + (b[1] & 0xFF) * 256;
              m.saved = false;
              m.payload = null;
              m.payload = new byte[n]; for (int i = 0; i < n; i++) m.payload[i] = b[2 + i];
              messages.setElementAt(m, index);
            }
            // Saved before the view is rebuilt, so the newly loaded content is both stored and
            // shown.
            saveStore();
            showScreen(9);
            scrollToSelection(); repaint();
          }
        }
        else if (requestType == 11) // Online
        {
          byte[] loginB = login.getBytes("UTF-8"), passwordB = password.getBytes("UTF-8");
          // Online request: O, login, password, the group as two bytes and the type byte.
          ByteArrayOutputStream req = new ByteArrayOutputStream(); req.write("O".getBytes(), 0, 1);
          // Login, password, group, type
          req.write(loginB.length); req.write(loginB, 0, loginB.length);
          req.write(passwordB.length); req.write(passwordB, 0, passwordB.length);
          req.write(currentGroupId & 0xFF); req.write((currentGroupId >> 8) & 0xFF); req.write(messageType);
          byte[] b = req.toByteArray();
          client.openPost("http://talk.example/tm2.php", b.length); client.writeBody(b);
          b = client.readResponse();
          if (b.length == 0 || b[b.length - 1] != '%')
          {
            Alert alert = new Alert("Error", "Cannot connect to server.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER); Talk.display.setCurrent(alert);
            showScreen(8); busy = false; return;
          }
          else
          {
            // Reply: b[0] entries, each a four-byte id and a one-byte-length name, stored in
            // groupIds and groupNames for screen 11.
            int n = b[0] & 0xFF, p = 1; groupIds = null; groupIds = new int[n]; groupNames = null; groupNames = new String[n];
            for (int i = 0; i < n; i++)
            {
              int id = (b[p] & 0xFF) + (b[p + 1] & 0xFF) * 256 + (b[p + 2] & 0xFF) * 65536 + (b[p + 3] & 0xFF) * 256 * 65536; p += 4;
System.out.println("Id: "+id);
              int l = b[p] & 0xFF; p++;
              String name = new String(b, p, l, "UTF-8"); p += l;
System.out.println("Name: "+name);
              groupIds[i] = id; groupNames[i] = name;
            }
            showScreen(11); repaint();
          }
        }
        else if (requestType == 12) // Receive from archive
        {
          byte[] loginB = login.getBytes("UTF-8"), passwordB = password.getBytes("UTF-8");
          // Archive request: K, login, password, a one-byte count, then each chosen id as four
          // little-endian bytes.
          ByteArrayOutputStream req = new ByteArrayOutputStream(); req.write("K".getBytes(), 0, 1);
          // Login, password, <count> <id>...
          req.write(loginB.length); req.write(loginB, 0, loginB.length);
          req.write(passwordB.length); req.write(passwordB, 0, passwordB.length);
          req.write(selectedCount); for (int i = 0; i < selected.length; i++)
          {
            if (selected[i])
            {
              req.write(groupIds[i] & 0xFF); req.write((groupIds[i] >> 8) & 0xFF);
              req.write((groupIds[i] >> 16) & 0xFF); req.write((groupIds[i] >> 24) & 0xFF);
            }
          }
          byte[] b = req.toByteArray();
          client.openPost("http://talk.example/tm2.php", b.length); client.writeBody(b);
          b = client.readResponse();
          if (b.length == 0 || b[b.length - 1] != '%')
          {
            Alert alert = new Alert("Error", "Cannot connect to server.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER); Talk.display.setCurrent(alert);
            showScreen(8); busy = false; return;
          }
          else
          {
            // Reply entries come without a header and in the order of the chosen rows; sel steps
            // to the next true flag so that each entry gets its requested id.
            int p = 0, sel = -1;
            for (int i = 0; i < selectedCount; i++)
            {
              MessageState ms = new MessageState();
              // The messages come in the order of the selected entries
              do sel++; while (!selected[sel]);
              int id = groupIds[sel];
              int l = b[p] & 0xFF; p++;
              String title = new String(b, p, l, "UTF-8"); p += l;
System.out.println("from: "+title);
              l = b[p] & 0xFF; p++;
              String body = new String(b, p, l, "UTF-8"); p += l;
              int time = (b[p] & 0xFF) + (b[p + 1] & 0xFF) * 256 + (b[p + 2] & 0xFF) * 65536 + (b[p + 3] & 0xFF) * 256 * 65536; p += 4;
              l = (b[p] & 0xFF) + (b[p + 1] & 0xFF) * 256; p += 2;
System.out.println("Content len: "+l);
              byte[] payload = new byte[l]; for (int j = 0; j < l; j++) payload[j] = b[p + j]; p += l;
              // Archive items are filed under the current group and type, so the list on screen 8
              // shows them once it is rebuilt.
              ms.id = id; ms.groupId = currentGroupId; ms.type = messageType; ms.title = title; ms.body = body; ms.time = time; ms.payload = payload;
              // Discussions are followed by a two-byte comment count; each comment has a four-byte
              // id, a one-byte-length author, a four-byte time and content with a two-byte length.
              if (messageType == 2)
              {
                int n = (b[p] & 0xFF) + (b[p + 1] & 0xFF) * 256; p += 2;
System.out.println("n: "+n);
                for (int j = 0; j < n; j++)
                {
                  MessageState cms = new MessageState();
                  int cid = (b[p] & 0xFF) + (b[p + 1] & 0xFF) * 256 + (b[p + 2] & 0xFF) * 65536 + (b[p + 3] & 0xFF) * 256 * 65536; p += 4;
System.out.println("ID: "+cid);
                  int cl = b[p] & 0xFF; p++;
                  String ctitle = new String(b, p, cl, "UTF-8"); p += cl;
System.out.println("from: "+ctitle);
                  int ctime = (b[p] & 0xFF) + (b[p + 1] & 0xFF) * 256 + (b[p + 2] & 0xFF) * 65536 + (b[p + 3] & 0xFF) * 256 * 65536; p += 4;
                  cl = (b[p] & 0xFF) + (b[p + 1] & 0xFF) * 256; p += 2;
                  byte[] cpayload = new byte[cl]; for (int k = 0; k < cl; k++) cpayload[k] = b[p + k]; p += cl;
                  cms.id = cid; cms.title = ctitle; cms.time = ctime; cms.payload = cpayload; ms.messages.addElement(cms);
                }
              }
              messages.addElement(ms);
            }
            saveStore();
            showScreen(8); scrollToSelection();
            repaint();
          }
        }
      }
      else return; // Another request is running and clears the flag itself
    }
    }
    catch (Exception e)
    {
System.out.println(e);
      // A reply that is too short throws while it is parsed; while the waiting screen is still up,
      // the user gets the same alert as for a missing reply, and the screen from which the request
      // started comes back.
      if (screen == -2) // An answer that cannot be read fails as a missing one does
      {
        Alert alert = new Alert("Error", "Cannot connect to server.", null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER); Talk.display.setCurrent(alert);
        screen = back;
      }
    }
    // Reached after a finished request or a caught exception; the early returns clear busy
    // themselves.
    busy = false;
  }
  //================================================================================================================

  //================================================================================================================
  public final void keyPressed(int keyCode)
  //================================================================================================================
  {
    // Keys are ignored on the splash and waiting screens, so no request can be started while one
    // is being shown.
    if (screen < 0) return;
    if (Math.abs(keyCode) == 21) { handleSoftKey(0); return; } // Left soft key
    if (Math.abs(keyCode) == 22) { handleSoftKey(1); return; } // Right soft key

    // Key 0 always jumps to the main menu, even with a popup menu open.
    if (keyCode == Canvas.KEY_NUM0) { showScreen(2); repaint(); return; }
    int k = 0;
    // Digit keys are mapped to directions first; getGameAction then replaces k whenever it
    // succeeds, and these mappings remain only when it throws.
    if (keyCode == Canvas.KEY_NUM2) k = Canvas.UP;
    if (keyCode == Canvas.KEY_NUM4) k = Canvas.LEFT;
    if (keyCode == Canvas.KEY_NUM6) k = Canvas.RIGHT;
    if (keyCode == Canvas.KEY_NUM8) k = Canvas.DOWN;
    if (keyCode == Canvas.KEY_NUM5) k = Canvas.FIRE;
    try { k = getGameAction(keyCode); } catch (Exception e) { System.out.println("getGameAction exception"); }

    switch (k)
    {
        case Canvas.UP:
          if (menuOpen)
          {
            menuIndex--;
            if (menuIndex < 0) menuIndex = menuItems.length - 1;
            repaint();
          }
          else
          {
            // Text mode scrolls one line, stopping at the first.
            if (listMode == 2)
            {
              scrollTop--;
              if (scrollTop < 0) scrollTop = 0;
              repaint();
            }
            else if (listMode == 3)
            {
              selectedIndex--;
              if (selectedIndex < 0)
              {
                scrollTop--;
                if (scrollTop >= 0) selectedIndex = ((String[])rows.elementAt(scrollTop)).length - 1;
              }
              if (scrollTop < 0) scrollTop = selectedIndex = 0;
              repaint();
            }
            else
            {
              selectedIndex--;
              // Plain lists wrap from the first row to the last.
              if (selectedIndex < 0) selectedIndex = rows.size() - 1;
              scrollToSelection();
              repaint();
            }
          }
          break;
        case Canvas.DOWN:
          if (menuOpen)
          {
            menuIndex++;
            if (menuIndex >= menuItems.length) menuIndex = 0;
            repaint();
          }
          else
          {
            // Scroll down
            if (listMode == 2)
            {
              // Text mode stops when the last line reaches the bottom: 8 visible lines and 20
              // lines in total cap scrollTop at 12.
              int n = (screenHeight - (normalFont.getHeight() + 1) * 2) / (normalFont.getHeight() + 1);
              int nn = ((String[])rows.elementAt(0)).length;
              if (n < nn)
              {
                scrollTop++;
                if (scrollTop > nn - n) scrollTop = nn - n;
                repaint();
              }
            }
            else if (listMode == 3)
            {
              int n = (screenHeight - (normalFont.getHeight() + 1) * 2) / (normalFont.getHeight() + 1), sum = 0; for (int i = scrollTop; i < rows.size(); i++)
              {
                sum += ((String[])rows.elementAt(i)).length;
                if (i == scrollTop) sum -= selectedIndex;
                if (sum > n)
                {
                  selectedIndex++;
                  if (selectedIndex >= ((String[])rows.elementAt(scrollTop)).length) { scrollTop++; selectedIndex = 0; break; }
                }
              }
              repaint();
            }
            else
            {
              // Plain lists wrap from the last row back to the first.
              selectedIndex++; if (selectedIndex >= rows.size()) selectedIndex = 0;
              scrollToSelection();
              repaint();
            }
          }
          break;
        case FIRE:
          // Fire confirms an open menu like the right key; otherwise it runs the select action,
          // softkey 2.
          handleSoftKey(menuOpen ? 1 : 2);
          break;
    }
  }
  //================================================================================================================

  //================================================================================================================
  public final void commandAction(Command command, Displayable displayable)
  //================================================================================================================
  {
    // On OK, the text is stored in the field picked by selectedIndex and the screen is rebuilt.
    // showScreen resets the selection to 0, so it is restored and scrolled into view afterwards.
    if (command == okCommand)
    {
      int index;
      if (screen == 1)
      {
        if (selectedIndex == 0) login = textBox.getString();
        else if (selectedIndex == 1) password = textBox.getString();
        else if (selectedIndex == 2) email = textBox.getString();
        else if (selectedIndex == 3) icq = textBox.getString();
        index = selectedIndex; showScreen(1); selectedIndex = index; scrollToSelection();
      }
      else if (screen == 5)
      {
        // The group name is shown again by rebuilding screen 5; the display is switched back here,
        // so the shared line at the end is skipped.
        newName = textBox.getString();
        Talk.display.setCurrent(this); showScreen(5);
        return;
      }
      else if (screen == 10)
      {
        // The form's rows depend on its kind: mail has To, Subject, Text; a group post has
        // Subject, Text; a reply (type 10) has only Text. Each condition maps the selected row to
        // its field.
        if (selectedIndex == 0 && currentGroupId == 0) toField = textBox.getString();
        else if ((selectedIndex == 1 && currentGroupId == 0) ||
          (selectedIndex == 0 && currentGroupId != 0 && messageType != 10)) subjectField = textBox.getString();
        else if ((selectedIndex == 2 && currentGroupId == 0) ||
          (currentGroupId != 0 && ((messageType == 10 && selectedIndex == 0) || (messageType != 10 && selectedIndex == 1)))) textField = textBox.getString();

        index = selectedIndex; showScreen(10); selectedIndex = index; scrollToSelection();
      }
      else if (screen == 12)
      {
        if (selectedIndex == 0) login = textBox.getString();
        else if (selectedIndex == 1) password = textBox.getString();
        index = selectedIndex; showScreen(12); selectedIndex = index; scrollToSelection();
      }
      else return;
    }
    else if (command != cancelCommand) return;
    Talk.display.setCurrent(this);
  }
  //================================================================================================================

  //================================================================================================================
  private void handleSoftKey(int index)
  //================================================================================================================
  {
    // index 0 is the left soft key, 1 the right soft key, and 2 the select action from fire; each
    // branch is picked by the current screen.
    if (index == 0) // Softkey #1
    {
      // An open menu takes priority: the left key only closes it.
      if (menuOpen) { menuOpen = false; menuItems = null; repaint(); return; }
      if (screen == 0) // Register
      {
        registerMode = true; showScreen(1); repaint(); return;
      }
      else if (screen == 1) // Exit
      {
        Talk.instance.quit(); return;
      }
      else if (screen == 2) // Exit
      {
        Talk.instance.quit(); return;
      }
      else if (screen == 3 || screen == 5) // Cancel, Back = Groups
      {
        showScreen(6); repaint(); return;
      }
      else if (screen == 4) // Back = Sections
      {
        // Leaving the group list sends a join request for the chosen groups when there are any;
        // otherwise it returns to sections and reselects the section saved in currentGroupId.
        selectedCount = 0; for (int i = 0; i < selected.length; i++) if (selected[i]) selectedCount++;
        if (selectedCount > 0)
        {
          // Add selected groups
          requestType = 4;
          worker = new Thread(this);
          worker.start();
        }
        else
        {
          showScreen(3); selectedIndex = currentGroupId; scrollToSelection(); repaint();
        }
        return;
      }
      else if (screen == 6) // Cancel, Back = Menu
      {
        showScreen(2); repaint(); return;
      }
      else if (screen == 7) // Cancel, Back = Groups
      {
        // Returns to the groups list with the current group reselected; a group that is no longer
        // in groups leaves the screen unchanged.
        for (int i = 0; i < groups.size(); i++)
        {
          CodedMessage cm = (CodedMessage)groups.elementAt(i);
          if (cm.code == currentGroupId)
          {
            showScreen(6); selectedIndex = i; scrollTop = 0; scrollToSelection(); repaint();
            return;
          }
        }
      }
      else if (screen == 8) // Cancel, Back = Group type menu, menu
      {
        // 1 - currentGroupId reselects the right main-menu row: mail (0) gives row 1, sent (-1)
        // gives row 2.
        if (currentGroupId <= 0) { showScreen(2); selectedIndex = 1 - currentGroupId; } // Menu (Mail, sent)
        else
        {
          // Group type list
          showScreen(7); selectedIndex = messageType; repaint();
        }
        repaint(); return;
      }
      else if (screen == 9) // Cancel, Back = Messages
      {
        showScreen(8); // Message list
        selectedIndex = messageIndex; scrollTop = 0; scrollToSelection();
        repaint();
        return;
      }
      else if (screen == 10) // Cancel, Back, New message
      {
        // Message text
        showScreen(messageIndex >= 0 ? 9 : 8);
        repaint();
        return;
      }
      else if (screen == 11) // Cancel, Back, Online
      {
        // Counts the chosen archive entries; with any chosen, request 12 downloads them, otherwise
        // the message list comes back.
        selectedCount = 0; for (int i = 0; i < selected.length; i++) if (selected[i])
        {
          for (int j = 0; j < messages.size(); j++)
          {
            MessageState ms = (MessageState)messages.elementAt(j);
            if (ms.id == groupIds[i]) break;
          }
          selectedCount++;
        }
        if (selectedCount > 0)
        {
          // Save the messages
          requestType = 12;
          worker = new Thread(this);
          worker.start();
        }
        else
        {
          showScreen(8); scrollToSelection(); repaint();
        }
        return;
      }
      else if (screen == 12) // Settings
      {
        if (!login.equals(savedLogin))
        {
          // Change sum
System.out.println("Change Sum");
        }
        // Persists the settings, mainly fontSize, login and password, which the index record
        // stores.
        saveStore();
        // Reselects Settings, row 3 of the main menu.
        showScreen(2); selectedIndex = 3; scrollToSelection(); repaint();
        return;
      }
      else if (screen == 13) // Help
      {
        // Reselects Help, row 4 of the main menu.
        showScreen(2); selectedIndex = 4; scrollToSelection(); repaint();
        return;
      }
    }
    else if (index == 1) // Softkey #2
    {
      if (screen == 0) // Enter
      {
        registerMode = false;
        showScreen(1);
        repaint();
        return;
      }
      else if (screen == 1) // Enter/Register
      {
        // The same request covers both modes; registerMode chosen on screen 0 selects R or E.
        requestType = 0;
        worker = new Thread(this);
        worker.start();
        return;
      }
      else if (screen == 2) // Synchronize
      {
        requestType = 8;
        worker = new Thread(this);
        worker.start();
        return;
      }
      else if (screen == 5) // OK
      {
        // Create new one
        requestType = 1;
        worker = new Thread(this);
        worker.start();
        return;
      }
      else if (screen == 3) // OK (Group list)
      {
        requestType = 3;
        worker = new Thread(this);
        worker.start();
        return;
      }
      else if (screen == 4) // Select
      {
        // Toggles the choice for the selected group; paint swaps the marker and the left key later
        // joins every chosen group.
        selected[selectedIndex] = !selected[selectedIndex];
        repaint();
        return;
      }
      else if (screen == 6) // OK, Menu = Groups
      {
        // The first press opens the menu; a second press with the menu open runs the chosen item.
        // With no groups only New and Join exist, so indices 2 and 3 cannot be chosen.
        if (menuOpen) // Menu open
        {
          menuOpen = false; menuItems = null;
          if (menuIndex == 0)
          {
            // New group
            newName = ""; defStatus = 1;
            showScreen(5);
          }
          else if (menuIndex == 1) // Read list of sections
          {
            requestType = 2;
            worker = new Thread(this);
            worker.start();
          }
          else if (menuIndex == 2) // Leave group
          {
            requestType = 5;
            worker = new Thread(this);
            worker.start();
          }
          else if (menuIndex == 3) // Delete group
          {
            requestType = 6;
            worker = new Thread(this);
            worker.start();
          }
        }
        else
        {
          menuOpen = true;
          // Menu for groups
          if (groups.size() == 0)
          {
            menuItems = new String[2];
            menuItems[0] = "New"; menuItems[1] = "Join";
          }
          else
          {
            menuItems = new String[4];
            menuItems[0] = "New"; menuItems[1] = "Join"; menuItems[2] = "Leave group"; menuItems[3] = "Delete";
          }
          menuIndex = 0;
        }
        repaint();
        return;
      }
      else if (screen == 7 && selectedIndex < 3) // Select group type
      {
        // The chosen row index becomes the message type used to filter screen 8 and sent in later
        // requests.
        messageType = selectedIndex;
        showScreen(8);
        repaint();
        return;
      }
      else if (screen == 8) // Messages
      {
        // Menu actions for sent items. Delete removes the selectedIndex-th sent item counted
        // newest first, which matches the order of the list rows.
        if (currentGroupId == -1) // Menu for sent messages
        {
          if (menuOpen)
          {
            menuOpen = false; menuItems = null;
            if (menuIndex == 0)
            {
              int n = 0;
              for (int i = messages.size() - 1; i >= 0; i--)
              {
                MessageState m = (MessageState)messages.elementAt(i);
                if (m.groupId == -1)
                {
                  if (n == selectedIndex) { messages.removeElementAt(i); break; }
                  n++;
                }
              }
              saveStore(); index = selectedIndex;
              showScreen(8);
              if (rows.size() != 0)
              {
                selectedIndex = index; if (selectedIndex >= rows.size()) selectedIndex = rows.size() - 1;
                scrollToSelection();
              }
            }
            else if (menuIndex == 1) // Clear
            {
              for (int i = 0; i < messages.size();)
              {
                MessageState m = (MessageState)messages.elementAt(i);
                if (m.groupId == -1) { messages.removeElementAt(i); continue; }
                i++;
              }
              saveStore(); index = selectedIndex;
              showScreen(8);
              if (rows.size() != 0)
              {
                selectedIndex = index; if (selectedIndex >= rows.size()) selectedIndex = rows.size() - 1;
                scrollToSelection();
              }
            }
            repaint();
          }
          else if (listMode == 0)
          {
            // Open menu
            menuOpen = true;
            menuItems = new String[2]; menuItems[0] = "Delete"; menuItems[1] = "Clear";
            menuIndex = 0;
            repaint();
          }
        }
        else // Mail and group messages
        {
          // Item positions differ by context: groups have Online at 1, so Delete and Clear move
          // one place down compared with mail.
          if (menuOpen)
          {
            menuOpen = false; menuItems = null;
            if (menuIndex == 0)
            {
              toField = subjectField = textField = ""; messageIndex = -1;
              showScreen(10);
            }
            else if (menuIndex == 1 && currentGroupId > 0) // Online
            {
              requestType = 11;
              worker = new Thread(this);
              worker.start();
            }
            else if ((menuIndex == 1 && currentGroupId == 0) || (menuIndex == 2 && currentGroupId > 0)) // Delete
            {
              int n = 0;
              for (int i = messages.size() - 1; i >= 0; i--)
              {
                MessageState m = (MessageState)messages.elementAt(i);
                // For mail any message of group 0 matches; for groups the type must also match,
                // the same filter that screen 8 used to build its rows.
                if (m.groupId == currentGroupId && (currentGroupId == 0 || m.type == messageType))
                {
                  if (n == selectedIndex) { messages.removeElementAt(i); break; }
                  n++;
                }
              }
              saveStore(); index = selectedIndex;
              showScreen(8);
              if (rows.size() != 0)
              {
                selectedIndex = index; if (selectedIndex >= rows.size()) selectedIndex = rows.size() - 1;
                scrollToSelection();
              }
            }
            else if ((menuIndex == 2 && currentGroupId == 0) ||
              (menuIndex == 3 && currentGroupId > 0)) // Clear
            {
              for (int i = 0; i < messages.size();)
              {
                MessageState m = (MessageState)messages.elementAt(i);
                if (m.groupId == currentGroupId && (currentGroupId == 0 || (currentGroupId != 0 && m.type == messageType)))
                {
                  messages.removeElementAt(i); continue;
                }
                i++;
              }
              saveStore();
              showScreen(8);
            }
            repaint();
          }
          else if (listMode == 0)
          {
            menuOpen = true;
            if (currentGroupId > 0)
            {
              menuItems = new String[4]; menuItems[0] = "New message"; menuItems[1] = "Online"; menuItems[2] = "Delete"; menuItems[3] = "Clear";
            }
            else
            {
              menuItems = new String[3]; menuItems[0] = "New message"; menuItems[1] = "Delete"; menuItems[2] = "Clear";
            }
            menuIndex = 0;
            repaint();
          }
          else
          {
            // Write new message
            if (currentGroupId > 0)
            {
              menuOpen = true;
              menuItems = new String[2]; menuItems[0] = "New message"; menuItems[1] = "Online";
              menuIndex = 0;
            }
            else
            {
              toField = subjectField = textField = "";
              messageIndex = -1;
              showScreen(10);
            }
            repaint();
          }
        }
        return;
      }
      else if (screen == 9) // Use option
      {
        // Sent items offer no action in the message view.
        if  (currentGroupId == -1) return;
        // Reply to mail fills To with the sender (stored as title) and the subject, then opens an
        // empty form.
        if (currentGroupId == 0)
        {
          int n = 0;
          for (int i = messages.size() - 1; i >= 0; i--)
          {
            MessageState m = (MessageState)messages.elementAt(i);
            if (m.groupId == currentGroupId)
            {
              if (n == messageIndex) { toField = m.title; subjectField = m.body; break; }
              n++;
            }
          }
          textField = "";
          showScreen(10);
          repaint();
        }
        else if (!menuOpen)
        {
          // News items go straight to a private message to their author; setting currentGroupId to
          // 0 turns the form into mail.
          if (currentGroupId > 0 && messageType == 0)
          {
            int n = 0;
            for (int i = messages.size() - 1; i >= 0; i--)
            {
              MessageState m = (MessageState)messages.elementAt(i);
              if (m.groupId == currentGroupId && m.type == messageType)
              {
                if (n == messageIndex) { toField = m.title; break; }
                n++;
              }
            }
            subjectField = textField = ""; currentGroupId = 0; messageIndex = -1;
            showScreen(10);
          }
          else
          {
            // Other group content opens a two-item menu: Update, then Reply for discussions or
            // Send private otherwise.
            menuOpen = true;
            menuIndex = 0;
            if (currentGroupId > 0)
            {
              menuItems = new String[2];
              menuItems[0] = "Update";
              if (messageType == 2) menuItems[1] = "Reply"; else menuItems[1] = "Send private";
            }
            else { menuItems = new String[2]; menuItems[0] = "Reply"; menuItems[1] = "Send private"; }
          }
          repaint();
        }
        else
        {
          menuOpen = false; menuItems = null;
          if (menuIndex == 0 && currentGroupId == 0)
          {
            int n = 0;
            for (int i = messages.size() - 1; i > 0; i--)
            {
              MessageState m = (MessageState)messages.elementAt(i);
              if (m.groupId == currentGroupId)
              {
                if (n == messageIndex) { subjectField = m.body; break; }
                n++;
              }
            }
            textField = "";
            showScreen(10);
          }
          else if (menuIndex == 0 && currentGroupId > 0) // Update
          {
            // Update downloads the missing content of the viewed message or the newer comments of
            // a discussion.
            requestType = 10;
            worker = new Thread(this);
            worker.start();
          }
          else if (menuIndex == 1 && messageType == 2) // Reply to the discussion
          {
            // Type 10 switches the form to a discussion reply with only a Text row; showScreen(9)
            // turns it back to 2 afterwards.
            messageType = 10;
            textField = "";
            showScreen(10);
          }
          else if (menuIndex == 1) // Send private
          {
            int n = 0;
            for (int i = messages.size() - 1; i >= 0; i--)
            {
              MessageState m = (MessageState)messages.elementAt(i);
              if (m.groupId == currentGroupId && m.type == messageType)
              {
                if (n == messageIndex) { toField = m.title; break; }
                n++;
              }
            }
            subjectField = textField = "";
            // Switching to mail makes the form and the send request treat the draft as a private
            // message to the author.
            currentGroupId = 0; messageIndex = -1;
            showScreen(10);
          }
          repaint();
        }
      }
      else if (screen == 10) // Save and send
      {
        // Mail needs To, Subject and Text; group posts need Subject and Text; replies need only
        // Text. A missing field shows the matching alert and nothing is sent.
        if ((currentGroupId == 0 && toField.length() == 0) || (subjectField.length() == 0 && (currentGroupId == 0 || (currentGroupId > 0 && messageType != 10))) ||
          textField.length() == 0)
        {
          Alert alert = new Alert("Error", (currentGroupId != 0 ? (messageType == 10 ? "Please, fill in Text." : "Please, fill in Subject and Text.") : "Please, fill in all the form."), null, AlertType.ERROR);
          alert.setTimeout(Alert.FOREVER);
          Talk.display.setCurrent(alert);
        }
        else { requestType = 9; worker = new Thread(this); worker.start(); }
        return;
      }
      else if (screen == 11) // Choose selected
      {
        // An empty online list has nothing to toggle.
        if (groupIds.length == 0) return;
        selected[selectedIndex] = !selected[selectedIndex];
        repaint();
        return;
      }
      else if (screen == 12) // Settings - Change, Back
      {
        // Settings rows are login, password, font, traffic and free space; only the first three
        // react.
        if (selectedIndex == 0)
        {
          textBox = null;
          textBox = new TextBox("Login", login, 16, TextField.ANY);
        }
        else if (selectedIndex == 1)
        {
          textBox = null;
          textBox = new TextBox("Password", password, 16, TextField.PASSWORD);
        }
        else if (selectedIndex == 2) // Font
        {
          int n = Font.SIZE_SMALL;
          // Cycles the font size: medium (1) goes to large (2), then to small (0), then back to
          // medium. Rebuilding the screen rewraps its rows with the new width measurements.
          fontSize = (fontSize + 1) % 3;
          if (fontSize == 1) n = Font.SIZE_MEDIUM; else if (fontSize == 2) n = Font.SIZE_LARGE;
          normalFont = null; boldFont = null;
          normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, n);
          boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, n);
          index = selectedIndex;
          showScreen(12); selectedIndex = index; scrollToSelection();
          repaint();
          return;
        }
        else return; // Statistic
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        Talk.display.setCurrent(textBox);
        return;
      }
    }
    else if (index == 2) // Softkey #3
    {
      // On these screens the select action behaves like the right soft key.
      if (screen == 3 || screen == 4 || screen == 7 || screen == 12 || screen == 11) { handleSoftKey(1); return; }
      if (screen == 1) // Menu (Enter, Register)
      {
        // Opens an editor for the selected form row, each limited to 16 characters; the password
        // row masks its input.
        textBox = null;
        if (selectedIndex == 0)
        {
          textBox = new TextBox("Login", login, 16, TextField.ANY);
        }
        else if (selectedIndex == 1)
        {
          textBox = new TextBox("Password", password, 16, TextField.PASSWORD);
        }
        else if (selectedIndex == 2)
        {
          textBox = new TextBox("E-mail", email, 16, TextField.ANY);
        }
        else if (selectedIndex == 3)
        {
          textBox = new TextBox("ICQ", icq, 16, TextField.ANY);
        }
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        Talk.display.setCurrent(textBox);
        return;
      }
      // Main menu rows: 0 groups, 1 incoming mail, 2 sent, 3 settings, 4 help.
      if (screen == 2) // Menu (Mail, sent, change groups)
      {
        if (selectedIndex == 0) // Menu = Groups
        {
          showScreen(6);
          repaint();
        }
        else if (selectedIndex == 1) // Mail
        {
          currentGroupId = 0;
          showScreen(8);
          repaint();
        }
        else if (selectedIndex == 2) // Sent
        {
          currentGroupId = -1;
          showScreen(8);
          repaint();
        }
        else if (selectedIndex == 3) // Settings
        {
          // Remembers login as it was on entry, for comparison when settings are left.
          savedLogin = login;
          showScreen(12);
          repaint();
        }
        else if (selectedIndex == 4) // Help
        {
          showScreen(13);
          repaint();
        }
        return;
      }
      else if (screen == 5) // Name of the group
      {
        textBox = null;
        if (selectedIndex == 0)
        {
          textBox = new TextBox("Name", newName, 32, TextField.ANY);
        }
        else
        {
          // The status row cycles 0, 1, 2 and wraps; the screen is rebuilt with that row kept
          // selected.
          defStatus = (defStatus + 1) % 3;
          showScreen(5); selectedIndex = 1; scrollToSelection(); repaint();
          return;
        }
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        Talk.display.setCurrent(textBox);
        return;
      }
      else if (screen == 6 && listMode == 0) // Menu <Group>
      {
        // Opening a group stores its id, which filters every later list and request.
        currentGroupId = ((CodedMessage)groups.elementAt(selectedIndex)).code;
        showScreen(7);
        repaint();
        return;
      }
      else if (screen == 8 && listMode == 0) // Option
      {
        // The selected row index is also the message's position in the newest-first order that
        // screen 9 and the requests use to find it.
        messageIndex = selectedIndex;
        showScreen(9);
        repaint();
        return;
      }
      else if (screen == 10) // Edit
      {
        // The Text row sits at a different position for each form kind; its editor allows 4096
        // characters.
        if ((currentGroupId == 0 && selectedIndex == 2) || (currentGroupId != 0 && ((messageType == 10 && selectedIndex == 0) ||
          (messageType != 10 && selectedIndex == 1)))) // Text
        {
          textBox = null;
          textBox = new TextBox("Text", textField, 4096, TextField.ANY);
        }
        else if (selectedIndex == 0 && currentGroupId == 0) // To
        {
          textBox = null;
          textBox = new TextBox("To", toField, 16, TextField.ANY);
        }
        else if ((currentGroupId == 0 && selectedIndex == 1) || (currentGroupId != 0 && selectedIndex == 0)) // Subject
        {
          textBox = null;
          textBox = new TextBox("Subject", subjectField, 32, TextField.ANY);

        }
        else return;
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        Talk.display.setCurrent(textBox);
        return;
      }
    }
  }
  //================================================================================================================

  //================================================================================================================
  private void showScreen(int c)
  //================================================================================================================
  {
    // Each branch resets rows and sets labels and listMode. screen is assigned only at the end, so
    // code run during the build still sees the previous screen.
    if (c == 0) // First start
    {
      title = "First start";
      leftLabel = "Register";
      rightLabel = "Enter";
      listMode = 2;
      rows.removeAllElements(); addWrappedLine("You have started first time. Do you have an account or you need to register?");
      scrollTop = 0;
    }
    else if (c == 1) // Enter/Register
    {
      title = registerMode ? "Register" : "Enter";
      leftLabel = "Exit";
      rightLabel = "OK";
      listMode = 0;
      rows.removeAllElements(); addWrappedLine("Login: " + login);
      // The password row shows one asterisk per character.
      String s = new String(); for (int i = 0; i < password.length(); i++) s += "*";
      addWrappedLine("Password: " + s);
      if (registerMode) { addWrappedLine("E-mail: " + email); addWrappedLine("ICQ: " + icq); }
      selectedIndex = 0; scrollTop = 0;
    }
    else if (c == 2) // Groups, mail, sent
    {
      title = "Talk Mobile 3.0";
      leftLabel = "Exit";
      rightLabel = "Receive";
      listMode = 0;
      rows.removeAllElements();
      // Counts unread messages: k for group messages and k2 for mail, shown in brackets on the
      // menu rows.
      int k = 0, k2 = 0; for (int j = 0; j < messages.size(); j++)
      {
        MessageState m = (MessageState)messages.elementAt(j);
        if (!m.read && m.groupId > 0) k++;
        else if (!m.read && m.groupId == 0) k2++;
      }
      addWrappedLine("Groups" + (k > 0 ? (" (" + k + ")") : ""));
      addWrappedLine("Incomming" + (k2 > 0 ? (" (" + k2 + ")") : ""));
      addWrappedLine("Sent");
      addWrappedLine("Settings");
      addWrappedLine("Help");
      selectedIndex = 0; scrollTop = 0;
    }
    else if (c == 5) // New group
    {
      title = "New";
      leftLabel = "Back";
      rightLabel = "OK";
      listMode = 0;
      rows.removeAllElements(); addWrappedLine("Name: " + newName);
      addWrappedLine("DefStatus: " + (defStatus == 0 ? "Unavail." : (defStatus == 1 ? "Read" : "Write")));
      selectedIndex = 0; scrollTop = 0;
    }
    else if (c == 3) // Sections
    {
      title = "Sections";
      leftLabel = "Back";
      rightLabel = "OK";
      listMode = 0;
      rows.removeAllElements();
      for (int i = 0; i < sectionIds.length; i++) addWrappedLine(sectionNames[i]);
      selectedIndex = 0; scrollTop = 0;
    }
    else if (c == 4) // Groups of the section
    {
      title = "Groups";
      leftLabel = "Back";
      rightLabel = "Change";
      listMode = 1;
      rows.removeAllElements();
      for (int i = 0; i < groupIds.length; i++) addWrappedLine(groupNames[i]);
      selectedIndex = 0; scrollTop = 0;
      // Sized to rows; each group adds exactly one row, so selected[i] lines up with groupIds[i].
      selected = null; selected = new boolean[rows.size()];
    }
    else if (c == 6) // Saved groups
    {
      title = "Groups";
      leftLabel = "Back";
      rightLabel = "Menu";
      rows.removeAllElements();
      // With no groups the screen becomes a text block, which also keeps the select action from
      // picking a group.
      if (groups.size() == 0) { listMode = 2; addWrappedLine("You don't have any group."); }
      else
      {
        listMode = 0;
        // arr[j] counts unread messages of the group at position j in groups.
        int arr[] = new int[groups.size()];
        // Count the new messages
        for (int i = 0; i < messages.size(); i++)
        {
          MessageState m = (MessageState)messages.elementAt(i);
          if (!m.read)
          {
            for (int j = 0; j < groups.size(); j++)
            {
              CodedMessage cm = (CodedMessage)groups.elementAt(j);
              if (m.groupId == cm.code) { arr[j]++; break; }
            }
          }
        }
        for (int i = 0; i < groups.size(); i++)
        {
          CodedMessage cm = (CodedMessage)groups.elementAt(i);
          addWrappedLine(cm.message + (arr[i] > 0 ? (" (" + arr[i] + ")") : ""));
        }
      }
      selectedIndex = 0; scrollTop = 0;
    }
    else if (c == 7) // Group menu: News, Articles, Discussions, Images, Sounds and Users
    {
      // Count the new messages
      int arr[] = new int[5];
      // Unread messages of the open group are counted per type index into five slots, one for each
      // content row except Users.
      for (int i = 0; i < messages.size(); i++)
      {
        MessageState m = (MessageState)messages.elementAt(i);
        if (m.groupId > 0 && m.groupId == currentGroupId && !m.read)
          arr[m.type]++;
      }
      title = "Content";
      leftLabel = "Back";
      rightLabel = "OK";
      rows.removeAllElements();
      listMode = 0;
      addWrappedLine("News" + (arr[0] > 0 ? (" (" + arr[0] + ")") : ""));
      addWrappedLine("Articles" + (arr[1] > 0 ? (" (" + arr[1] + ")") : ""));
      addWrappedLine("Discussions" + (arr[2] > 0 ? (" (" + arr[2] + ")") : ""));
      addWrappedLine("Images" + (arr[3] > 0 ? (" (" + arr[3] + ")") : ""));
      addWrappedLine("Sounds" + (arr[4] > 0 ? (" (" + arr[4] + ")") : ""));
      addWrappedLine("Users");
      // Only the selection is reset here; scrollTop keeps its previous value.
      selectedIndex = 0;
    }
    else if (c == 8) // Group messages
    {
System.out.println("Messages, section="+currentGroupId);
      title = "Messages";
      leftLabel = "Back";
      rows.removeAllElements();
      // Lists matching messages newest first. selected gets their unread flags for paint, and no
      // array is built for the sent list.
      Vector v = new Vector(); for (int i = messages.size() - 1; i >= 0; i--)
      {
        MessageState m = (MessageState)messages.elementAt(i);
        if (m.groupId != currentGroupId) continue;
        if (currentGroupId > 0 && m.type != messageType) continue;
        // listMode 0 is set only when at least one message matches; an empty list falls to the
        // text branch below.
        listMode = 0;
        if (currentGroupId >= 0) v.addElement(new Boolean(!m.read));
        addWrappedLine(m.body);
      }
      if (currentGroupId >= 0)
      {
        selected = null; selected = new boolean[v.size()];
        for (int i = 0; i < v.size(); i++) selected[i] = ((Boolean)v.elementAt(i)).booleanValue();
      }
      if (rows.size() == 0)
      {
        // An empty mail list labels the right key New message, which the screen 8 handler turns
        // into the new-message form.
        rightLabel = currentGroupId == 0 ? "New message" : (currentGroupId > 0 ? "Menu" : "");
        listMode = 2;
        addWrappedLine(currentGroupId == 0 ? "You don't have any mail." : (currentGroupId == -1 ? "You don't have sent messages." : "You don't have any message of this type."));
        scrollTop = 0;
      }
      else
      {
        rightLabel = "Menu";
        selectedIndex = 0; scrollTop = 0; scrollToSelection();
      }
    }
    else if (c == 9) // Message
    {
System.out.println("S1");
      title = "Message";
      leftLabel = "Back";
      // Leaving the reply form restores the discussion type, so the lookup below finds the
      // discussion again.
      if (messageType == 10) messageType = 2; // The reply form is left for its discussion
      // The right key shows Reply for mail, Send private for news, Menu for other group content,
      // and nothing for sent items.
      rightLabel = currentGroupId == 0 ? "Reply" : (currentGroupId > 0 && messageType == 0 ? "Send private" : (currentGroupId > 0 ? "Menu" : ""));
System.out.println("Read message");
      // Calculate index
      int n = 0;
System.out.println("S2");
      // Finds the messageIndex-th matching message newest first and lays it out as rows: author,
      // subject, time, content, then any comments separated by dashes.
      for (int i = messages.size() - 1; i >= 0; i--)
      {
        MessageState m = (MessageState)messages.elementAt(i);
System.out.println("S3");
        if (m.groupId != currentGroupId) continue;
        if (currentGroupId > 0 && m.type != messageType) continue;
        if (n == messageIndex)
        {
System.out.println("S4");
          rows.removeAllElements(); listMode = 3; addWrappedLine(m.title); addWrappedLine(m.body);
          if (m.time == 0) addWrappedLine("----------"); else addWrappedLine(formatTime(m.time));
          try
          {
            // Group content without a payload has not been downloaded yet, so the user is told to
            // press Update; a comment with empty content gets the same line.
            if (m.groupId != 0 && m.type >= 1 && m.payload.length == 0) addWrappedLine("To load the message press Update.");
            else if (m.groupId != 0 && m.type == 2)
            {
              addWrappedLine(new String(m.payload, "UTF-8"));
              for (int j = 0; j < m.messages.size(); j++)
              {
                addWrappedLine("----------");
                MessageState sm = (MessageState)m.messages.elementAt(j);
                if (sm.payload.length == 0) addWrappedLine("To load the message press Update."); else { addWrappedLine(sm.title); addWrappedLine(formatTime(sm.time)); addWrappedLine(new String(sm.payload, "UTF-8")); }
              }
            }
            else addWrappedLine(new String(m.payload, "UTF-8"));
          }
          catch (Exception e) { addWrappedLine("Wrong encoding!!!"); }
          // Read is set only in memory; saved is not cleared, so this alone writes nothing to
          // storage.
          m.read = true;
System.out.println("Found message");
          break;
        }
        n++;
      }
      selectedIndex = 0; scrollTop = 0;
    }
    else if (c == 10) // New message
    {
      title = "New message";
      leftLabel = "Back";
      rightLabel = "Send";
      rows.removeAllElements(); listMode = 0;
      if (currentGroupId == 0) addWrappedLine(toField.length() == 0 ? "To: [Empty]" : "To: " + toField);
      if (currentGroupId == 0 || (currentGroupId != 0 && messageType != 10)) addWrappedLine(subjectField.length() == 0 ? "Subject: [Empty]" : "Subject: " + subjectField);
      // The text row previews at most 32 characters, followed by dots.
      addWrappedLine(textField.length() == 0 ? "Text: [Empty]" : textField.length() >= 32 ? "Text: " + textField.substring(0, 32) + "..." : "Text: " + textField);
      selectedIndex = 0; scrollTop = 0;
    }
    else if (c == 11) // Online
    {
      title = "Online";
      leftLabel = "Back";
      rows.removeAllElements();
      // An empty online list becomes a text block with no right action.
      if (groupIds.length == 0)
      {
        rightLabel = "";
        listMode = 2;
        addWrappedLine("Empty archive!");
      }
      else
      {
        rightLabel = "Change";
        listMode = 1;
        for (int i = 0; i < groupIds.length; i++) addWrappedLine(groupNames[i]);
        selected = null; selected = new boolean[rows.size()];
      }
      selectedIndex = 0; scrollTop = 0;
    }
    else if (c == 12) // Settings
    {
      title = "Settings";
      leftLabel = "Back";
      rightLabel = "Change";
      listMode = 0;
      rows.removeAllElements();
      addWrappedLine("Login: " + login);
      String s = new String(); for (int i = 0; i < password.length(); i++) s += "*";
      addWrappedLine("Password: " + s);
      addWrappedLine("Font: " + fontSize);
      // Traffic and free space are shown in whole kilobytes by integer division: 5000 bytes show
      // as 4Kb.
      addWrappedLine("Traffic: " + (traffic / 1024) + "Kb");
      addWrappedLine(freeSpace == -1 ? ("Free: ???") : ("Free: " + (freeSpace / 1024) + "Kb"));
      selectedIndex = 0; scrollTop = 0;
    }
    else if (c == 13) // Help
    {
      title = "Help";
      leftLabel = "Back";
      rightLabel = "";
      listMode = 2;
      rows.removeAllElements();
      addWrappedLine("Talk Mobile is a tool for information exchange between users. To come back to main menu press 0.");
      scrollTop = 0;
    }
    // The new screen number is assigned only after the rows are built.
    screen = c;
  }
  //================================================================================================================

  //================================================================================================================
  private void addWrappedLine(String s)
  //================================================================================================================
  {
    // Splits s into lines that fit the width and appends them as one row. index remembers where
    // the last word that fit ends. When adding a word overflows, the text up to index becomes a
    // line and the rest is checked again; a single word too wide for a line is cut at the longest
    // prefix that fits.
    Vector vv = new Vector();
    char arr[] = s.toCharArray();
    int index = 0;
    StringBuffer sb = new StringBuffer();
    // Subtract margin and scrollbar width
    int n = screenWidth - 5;
    // Marker rows lose another 10 pixels, matching the shift paint applies to their text.
    if (listMode == 1) n -= 10; // Subtract selection icon width
    int i = 0;
    while (i <= arr.length)
    {
      // Width is checked only at a space, a newline or the end of the text, so lines are broken
      // between words whenever possible.
      if (i == arr.length || arr[i] == ' ' || arr[i] == '\n') // Separator
      {
        if (normalFont.stringWidth(sb.toString()) > n)
        {
          // Split and check the same position again
          if (index != 0)
          {
            // Example: if "hello world" fits but "hello world again" does not, then at the space
            // after "again" index is 11, "hello world" becomes a line and sb keeps "again".
            String str = sb.toString(); vv.addElement(str.substring(0, index));
            sb = new StringBuffer(str.substring(index + 1)); // Skip ' '
            index = 0;
            // i is not advanced, so the same separator is checked again against the shorter
            // remainder, which may itself still be too wide.
            continue;
          }
          // j shrinks until the prefix fits the width, giving the longest piece of the over-long
          // word.
          int j; String str = sb.toString(); for (j = sb.length(); normalFont.stringWidth(str.substring(0, j)) > n; j--);
          vv.addElement(str.substring(0, j)); sb = new StringBuffer(str.substring(j));
          index = 0;
          continue;
        }
        index = sb.length();
        if (i == arr.length) break;
      }
      // A newline ends the line at once, even if it is short.
      if (arr[i] == '\n') { vv.addElement(sb.toString()); sb = new StringBuffer(); index = 0; i++; continue; }
      sb.append(arr[i]);
      i++;
    }
    // An empty string produces a row with no lines.
    if (sb.length() != 0) vv.addElement(sb.toString());
    String arr2[] = new String[vv.size()];
    for (int k = 0; k < arr2.length; k++) arr2[k] = (String)vv.elementAt(k);
    rows.addElement(arr2);
  }
  //================================================================================================================

  //================================================================================================================
  private void scrollToSelection()
  //================================================================================================================
  {
    // A selection above the top simply becomes the new top.
    if (scrollTop > selectedIndex) { scrollTop = selectedIndex; return; }
    // Adds up the pixel height of rows from the top down to the selection; while that exceeds the
    // space between the two bars, rows are dropped from the top. With 128 pixels free and 16-pixel
    // lines, a selection whose rows total 10 lines moves the top down until at most 8 lines
    // remain.
    int sum = 0; for (int i = scrollTop; i < rows.size(); i++)
    {
      sum += (normalFont.getHeight() + 1) * ((String[])rows.elementAt(i)).length;
      if (i == selectedIndex)
      {
        while (sum > screenHeight - normalFont.getHeight() * 2 - 2)
        {
          sum -= (normalFont.getHeight() + 1) * ((String[])rows.elementAt(scrollTop)).length; scrollTop++;
        }
        break;
      }
    }
  }
  //================================================================================================================

  //================================================================================================================
  private void loadStore()
  //================================================================================================================
  {
    RecordStore rs = null, rs2 = null;
    try
    {
      // false means a missing store is not created; on first start opening fails, the defaults
      // stay and login remains empty, so run shows the first-start screen.
      rs = RecordStore.openRecordStore("TalkA1", false);
      rs2 = RecordStore.openRecordStore("TalkB1", false);
      // Free space is read from the message store and shown on the settings screen.
      freeSpace = rs2.getSizeAvailable();
      RecordEnumeration en;
      // The first store holds a single index record: lastId, login, password, fontSize, the joined
      // groups, then the message count and the record id of each message in the second store.
      if ((en = rs.enumerateRecords(null, null, false)).hasNextElement())
      {
        byte[] b = en.nextRecord();

        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        DataInputStream dis = new DataInputStream(bais);
        lastId = dis.readInt();
        login = dis.readUTF();
        password = dis.readUTF();
        // Masking keeps the value between 0 and 3; 3 falls through to the small font.
        fontSize = dis.readInt() & 3;
        int n = Font.SIZE_SMALL;
        if (fontSize == 1) n = Font.SIZE_MEDIUM; else if (fontSize == 2) n = Font.SIZE_LARGE;
        normalFont = null; boldFont = null;
        normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, n);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, n);
        int count = dis.readInt(); for (int i = 0; i < count; i++)
        {
          int code = dis.readInt();
          String message = dis.readUTF();
          groups.addElement(new CodedMessage(code, message));
        }
        count = dis.readInt(); for (int i = 0; i < count; i++)
        {
          MessageState ms = new MessageState();
          // Stored messages start as read and saved, so they are not written again until they
          // change.
          ms.recordId = dis.readInt(); ms.saved = true; ms.read = true;

          byte b2[] = rs2.getRecord(ms.recordId);
          ByteArrayInputStream bais2 = new ByteArrayInputStream(b2);
          DataInputStream dis2 = new DataInputStream(bais2);
          ms.id = dis2.readInt();
          ms.groupId = dis2.readInt();
          // The type byte exists only for group messages, matching the layout saveStore writes.
          if (ms.groupId > 0) ms.type = dis2.readByte();
          ms.title = dis2.readUTF();
          ms.body = dis2.readUTF();
          ms.time = dis2.readInt();
          int m = dis2.readInt(); System.out.println("Content length: "+m);
          ms.payload = new byte[m];
          dis2.read(ms.payload);
          // Only discussions carry a comment count and comments: id, author, time and
          // length-prefixed content each.
          if (ms.groupId > 0 && ms.type == 2)
          {
            int commentCount = dis2.readInt(); for (int j = 0; j < commentCount; j++)
            {
              MessageState sm = new MessageState();
              sm.id = dis2.readInt();
              sm.title = dis2.readUTF();
              sm.time = dis2.readInt();
              int len = dis2.readInt();
              sm.payload = new byte[len];
              dis2.read(sm.payload);
              ms.messages.addElement(sm);
            }
          }

          messages.addElement(ms);
          bais2.close();
        }
        // A record count that differs from the index means some records are no longer referenced,
        // such as old copies of rewritten messages; any record id not held by a loaded message is
        // deleted.
        if (count != rs2.getNumRecords()) // Delete unreferenced messages in B
        {
System.out.println("Record counts differ!");
          RecordEnumeration re = rs2.enumerateRecords(null, null, false);
          while (re.hasNextElement())
          {
            int m = re.nextRecordId();
            boolean exists = false;
            for (int j = 0; j < messages.size(); j++)
            {
              MessageState ms = (MessageState)messages.elementAt(j);
              if (ms.recordId == m) { exists = true; break; }
            }
            if (!exists) rs2.deleteRecord(m);
          }
        }
      }
    }
    catch (Exception e)
    {
      System.err.println(e.toString());
    }
    try
    {
      // Both stores are closed even after a failed load; if opening had failed, the exception here
      // is only logged.
      rs.closeRecordStore();
      rs2.closeRecordStore();
    }
    catch (Exception e)
    {
      System.err.println(e.toString());
    }
  }
  //================================================================================================================

  //================================================================================================================
  private void saveStore()
  //================================================================================================================
  {
    // The index store is deleted and rebuilt on every save, while the message store is kept and
    // only grows with records for unsaved messages.
    RecordStore rs = null, rs2 = null;
    try
    {
      RecordStore.deleteRecordStore("TalkA1");
    }
    catch (Exception e)
    {
      System.err.println(e.toString());
    }
    try
    {
      rs = RecordStore.openRecordStore("TalkA1", true);
      rs2 = RecordStore.openRecordStore("TalkB1", true);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(lastId);
      dos.writeUTF(login);
      dos.writeUTF(password);
      dos.writeInt(fontSize);
      dos.writeInt(groups.size());
      for (int i = 0; i < groups.size(); i++)
      {
        CodedMessage cm = (CodedMessage)groups.elementAt(i);
        dos.writeInt(cm.code); dos.writeUTF(cm.message);
      }
      dos.writeInt(messages.size());
      for (int i = 0; i < messages.size(); i++)
      {
        MessageState ms = (MessageState)messages.elementAt(i);
        // Saved messages keep their record id; changed or new ones get a fresh record, and their
        // previous record is left in place until loadStore removes it.
        if (!ms.saved)
        {
System.out.println("Saving message: "+ms.body);
          ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
          DataOutputStream dos2 = new DataOutputStream(baos2);
          dos2.writeInt(ms.id);
          dos2.writeInt(ms.groupId);
          if (ms.groupId > 0) dos2.writeByte(ms.type);
          dos2.writeUTF(ms.title);
          dos2.writeUTF(ms.body);
          dos2.writeInt(ms.time);

          dos2.writeInt(ms.payload.length);
          dos2.write(ms.payload);

          if (ms.groupId > 0 && ms.type == 2)
          {
            dos2.writeInt(ms.messages.size());
            for (int j = 0; j < ms.messages.size(); j++)
            {
              MessageState sms = (MessageState)ms.messages.elementAt(j);
              dos2.writeInt(sms.id);
              dos2.writeUTF(sms.title);
              dos2.writeInt(sms.time);
              dos2.writeInt(sms.payload.length);
              dos2.write(sms.payload);
            }
          }

          // addRecord returns the new record id, which goes into the index so loadStore can find
          // the message.
          ms.recordId = rs2.addRecord(baos2.toByteArray(), 0, baos2.toByteArray().length);
          ms.saved = true;
          baos2.close();
          messages.setElementAt(ms, i);
        }
        dos.writeInt(ms.recordId);
      }
      // The index record is written last, after every message record it refers to exists.
      rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
      baos.close();
    }
    catch (Exception e)
    {
      System.err.println(e.toString());
    }
    try
    {
      rs.closeRecordStore();
      rs2.closeRecordStore();
    }
    catch (Exception e)
    {
      System.err.println(e.toString());
    }
  }
  //================================================================================================================

  //================================================================================================================
  private static String formatTime(int minutes)
  //================================================================================================================
  {
    // minutes counts minutes since the epoch; Calendar.getInstance uses the default time zone.
    Calendar c = Calendar.getInstance();
    // The long cast keeps the product from overflowing int: 30,000,000 minutes times 60000 is
    // 1.8e12 milliseconds, far beyond the int range.
    Date d = new Date((long)minutes * 60000);
    c.setTime(d);
    // Produces YYYY-MM-DD HH:MM. Calendar.MONTH counts from 0, so a value below 9 means months 1
    // to 9, which get a leading zero before one is added.
    return ""+(c.get(Calendar.YEAR)) + "-" + (c.get(Calendar.MONTH) < 9 ? "0" : "") + (c.get(Calendar.MONTH) + 1) + "-" + (c.get(Calendar.DAY_OF_MONTH) < 10 ? "0" : "") + c.get(Calendar.DAY_OF_MONTH) + " " + (c.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "") + c.get(Calendar.HOUR_OF_DAY) + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" : "") + c.get(Calendar.MINUTE);
  }
  //================================================================================================================
}
//--------------------------------------------------------------------------------------------------------------------
