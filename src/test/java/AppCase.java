import org.junit.After;
import org.junit.Before;

/**
 * Base of the emulator tests: each test gets the service stand-in on a free port, which the app finds
 * through the Endpoint-Host property, and the app it started is ended after it.
 */
public abstract class AppCase {
    ServiceStub stub;
    Emu emu;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the stub take any free port.
        stub = new ServiceStub(0, "stubs/service-data.txt");
        System.setProperty("Endpoint-Host", "localhost:" + stub.port());
    }

    @After
    public void end() {
        // A test may fail before it launches the app.
        if (emu != null) emu.exit();
        stub.stop();
    }
}
