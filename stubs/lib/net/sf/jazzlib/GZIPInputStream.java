/*
 * Stand-in for jazzlib's GZIPInputStream (net.sf.jazzlib), which no package registry serves: hands
 * on to the host JVM's java.util.zip.GZIPInputStream.
 */
package net.sf.jazzlib;

import java.io.IOException;
import java.io.InputStream;

public class GZIPInputStream extends java.util.zip.GZIPInputStream {

    public GZIPInputStream(InputStream in) throws IOException {
        super(in);
    }
}
