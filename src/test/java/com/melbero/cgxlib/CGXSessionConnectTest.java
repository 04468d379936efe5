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
        int before = shadowOf(context).getBroadcastIntents().size();
        session.Connect();
        // the connect result comes first; the decoder may broadcast after it
        return shadowOf(context).getBroadcastIntents().get(before).getSerializableExtra("Action");
    }

    private CGXSession session(int port) {
        Config config = Config.create(context, Config.TypeConfig.Base, "host: 127.0.0.1\ncapture-port: " + port + "\n", null);
        return new CGXSession(context, config, null);
    }

    @Test
    public void connectsToTheStreamServerAndReportsAClosedPort() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(CGXSession.CallbackAction.CONNEXION_RESULT_ERROR, connect(session(closedPort)));
        try (StandInServer server = StandInServer.start()) {
            CGXSession session = session(server.streamPort());
            assertEquals(CGXSession.CallbackAction.CONNEXION_RESULT_SUCCESS, connect(session));
            session.release();
        }
    }
}
