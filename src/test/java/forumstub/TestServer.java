package forumstub;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The stub server for tests: one per class loader (Robolectric's sandbox keeps the app's singletons per loader too),
 * started on a free port, with every host setting of the app pointed at it.
 */
public final class TestServer {
    private static StubServer server;

    private TestServer() {
    }

    public static synchronized StubServer get() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        for (String host : new String[] {"host.forum", "host.appupdate", "host.analytics", "host.bsaccount"}) {
            System.setProperty(host, server.url());
        }
        return server;
    }
}
