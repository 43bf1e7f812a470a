/**
 * Pairs an integer code with a text message in two public mutable fields.
 */
public final class CodedMessage {
    public int code;
    public String message;

    public CodedMessage(int code,String message) {
        this.code = code;
        this.message = message;
    }
}
