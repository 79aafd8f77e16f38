/*
 * Stand-in for the resource library's reader, which no registry serves: fills the buffer
 * from the stream.
 */
package lt.resource;

import java.io.DataInputStream;
import java.io.IOException;

public class GRAS {

    public static void read(DataInputStream in, byte[] buffer) throws IOException {
        in.readFully(buffer);
    }
}
