/*
 * Plain data holder with text fields, numeric identifiers, two flags, a Vector and a raw byte
 * payload, all public.
 */
import java.util.Vector;

public final class MessageState {
    public String title,body;
    public Vector messages=new Vector();
    public int recordId,
        groupId,
        id,
        time,
        type;
    public boolean saved,read;
    public byte payload[];
}
