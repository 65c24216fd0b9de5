package res;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class TextResource {
    private TextResource() { }

    /**
     * Returns the UTF-8 text of the resource "/name.txt" in the MIDlet's suite. A missing
     * resource throws IOException.
     */
    public static final String load(MIDlet midlet, String name) throws IOException {
        InputStream in = midlet.getClass().getResourceAsStream("/" + name + ".txt");
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), "UTF-8");
    }
}
