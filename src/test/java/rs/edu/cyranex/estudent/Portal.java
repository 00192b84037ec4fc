package rs.edu.cyranex.estudent;

import java.io.IOException;

import portal.PortalStub;

/** The portal stand-in, started fresh for each test, with the app pointed at it. */
public final class Portal {

    private static PortalStub stub;

    private Portal() {}

    /** Restarts the stand-in on the same port with the data file's data, and sets the base URL. */
    public static PortalStub fresh() throws IOException {
        int port = 0;
        if (stub != null) {
            port = Integer.parseInt(stub.baseUrl().replaceAll(".*:", ""));
            stub.stop();
        }
        stub = PortalStub.start(port);
        System.setProperty("estudent.api.base.url", stub.baseUrl());
        return stub;
    }
}
