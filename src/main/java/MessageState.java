import java.util.Vector;

public final class MessageState {
    public String title,body;
    /**
     * Each state starts with its own empty message list.
     */
    public Vector messages=new Vector();
    public int size,
        offset,
        sequence,
        status,
        retries;
    public boolean sent,done;
    public byte payload[];
}
