/*
 * Checks that CGXSession.Connect reports through a broadcast whether it reached the capture port.
 * A port that nothing listens on must give an error, and a StandInServer stream port must give
 * success. connect clears earlier broadcasts, calls Connect and returns the first CONNEXION_RESULT
 * action among the broadcasts Robolectric recorded, or null if there is none.
 */
package com.melbero.cgxlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CGXSessionConnectTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private Object connect(CGXSession session) {
        // Cleared first so that a result left from an earlier connect is not read.
        shadowOf(context).clearBroadcastIntents();
        session.Connect();
        // the connect result, among what the decoder thread may broadcast as it starts
        for (android.content.Intent sent : shadowOf(context).getBroadcastIntents().toArray(new android.content.Intent[0]))
            if (sent.getSerializableExtra("Action").toString().startsWith("CONNEXION_RESULT"))
                return sent.getSerializableExtra("Action");
        return null;
    }

    private CGXSession session(int port) {
        // The config text is made of key: value lines separated by newlines.
        Config config = Config.create(context, Config.TypeConfig.Base, "host: 127.0.0.1\ncapture-port: " + port + "\n", null);
        return new CGXSession(context, config, null);
    }

    @Test
    public void connectsToTheStreamServerAndReportsAClosedPort() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            // Closing the socket frees the port, so nothing listens on it afterwards.
            closedPort = socket.getLocalPort();
        }
        assertEquals(CGXSession.CallbackAction.CONNEXION_RESULT_ERROR, connect(session(closedPort)));
        try (StandInServer server = StandInServer.start()) {
            CGXSession session = session(server.streamPort());
            assertEquals(CGXSession.CallbackAction.CONNEXION_RESULT_SUCCESS, connect(session));
            // Released while the server is still open.
            session.release();
        }
    }
}
