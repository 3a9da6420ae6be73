/*
 * Test transport for the helpdesk stand-in: the app's https URLs, carried as plain http to the stand-in on this
 * machine at the port that the system property helpdesk.port names. The pom's -Djava.protocol.handler.pkgs=helpdesk
 * makes it the tests' and the start's https handler; no certificate is made or checked.
 */
package helpdesk.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL("http", "127.0.0.1", Integer.getInteger("helpdesk.port"), url.getFile()).openConnection();
    }
}
