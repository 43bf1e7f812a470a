/*
 * Sends one HTTP POST and returns the response body as bytes. Callers run openPost, then
 * writeBody, then readResponse. All three share the connection and stream fields, and readResponse
 * closes them. Errors are printed rather than thrown. Request and response sizes are added to the
 * traffic counter on Talk.mainScreen.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Http client program
public final class HttpClient {
    public HttpConnection c=null;
    public InputStream is=null;
    public OutputStream os=null;

    // Init a connection
    public final void openPost(String server,int len) {
        try {
            // Clearing these first means a failed open leaves null rather than the previous
            // request's connection.
            c=null;
            os=null;
            c=(HttpConnection)Connector.open(server);

            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("User-Agent","0");
            c.setRequestProperty("Content-Length",""+len);
            // Adds a fixed 1200 plus the declared body length to the shared traffic count.
            Talk.mainScreen.traffic+=1200+len;
            System.out.println("Len: "+len);

            // Open for post
            os=c.openOutputStream();
        }
        catch(Exception e) {
            System.out.println("Http error: "+e);
        }
    }

    // Write to stream
    public final void writeBody(byte[] ar) {
        try {
            os.write(ar);
            System.out.println("Write: "+new String(ar));
            System.out.println("LenB: "+ar.length);
        }
        catch(Exception e) {
            System.out.println("Http error: "+e);
        }
    }

    // Read response
    public final byte[] readResponse() {
        int rc;
        try {
            rc=c.getResponseCode();
            // A non-OK status is only logged; the body is still read and returned.
            if (rc != HttpConnection.HTTP_OK) {
                System.out.println("HTTP response code: "+rc);
            }

            is=null;

            // Open the response body
            is=c.openInputStream();
            // getLength gives -1 when the server sends no length, which takes the byte-by-byte
            // branch below.
            int len=(int)c.getLength();
            if (len > 0) {
                int actual = 0;
                int bytesread = 0 ;
                byte[] res=new byte[len];
                // Fills the array until it is full or read returns -1; for example, len 10 read as
                // 6 then 4 stops with bytesread at 10.
                while ((bytesread != len) && (actual != -1)) {
                    actual=is.read(res,bytesread,len-bytesread);
                    bytesread += actual;
                }
                // A stream that ends before the advertised length fails the read.
                if (actual == -1) throw new EOFException("Response ended early");
                Talk.mainScreen.traffic+=res.length;

                // Cleanup
                if (is!=null) is.close();
                if (os!=null) os.close();
                if (c!=null) c.close();

                // Response
                return res;
            }
            else {
                int ch;
                ByteArrayOutputStream bs=new ByteArrayOutputStream();
                while ((ch=is.read()) != -1) {
                    bs.write(ch);
                }
                Talk.mainScreen.traffic+=bs.toByteArray().length;

                // Cleanup
                if (is!=null) is.close();
                if (os!=null) os.close();
                if (c!=null) c.close();

                // Response
                return bs.toByteArray();
            }
        }
        catch(Exception e) {
            System.out.println("Http error: "+e);
            // Cleanup
            try {
                if (is!=null) is.close();
                if (os!=null) os.close();
                if (c!=null) c.close();
            }
            catch(Exception e2) {
            }
        }
        // Reached only after an exception, so callers get an empty array instead of null.
        return new byte[0];
    }
}
