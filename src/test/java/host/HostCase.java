/*
 * Sets up a fresh Host over a Robolectric activity for each test and tears it down afterwards, and
 * gives tests helpers that read the host's printed lines back as answers. A host line holds
 * Module.method, the invoke kind and the JSON data, separated by spaces, so answers keeps the
 * third field parsed as JSON. await lets background threads, such as the TCP server's, make
 * progress while the main looper is run. startServer uses it to wait until the server accepts
 * connections and has finished with its own probe.
 */
package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.demo.base_core.bluetooth.BluetoothManager;
import com.demo.base_core.tcp.TcpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The modules as the host runner joins them, a new host for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostCase {
    protected Host host;

    @Before
    public void startHost() throws Exception {
        // The printer manager and EventBus are process-wide singletons: each test is a new process.
        // (EventBus's main-thread poster stays stuck once a post pending at a test's end is dropped.)
        ReflectionHelpers.setStaticField(BluetoothManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Lines are thrown away as printed here; tests read them from host.lines instead.
        host = new Host(Robolectric.buildActivity(Activity.class).setup().get(), line -> { });
    }

    @After
    public void stopHost() {
        // Modules hear the activity close before the services are destroyed. The TcpServer
        // singleton, when one exists, is then stopped so the next test does not find it running.
        host.closeActivity();
        host.stopServices();
        if (TcpServer.getInstance() != null) TcpServer.getInstance().stop();
    }

    protected static void permit(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The data of every answer that Module.method gave so far. */
    protected List<Object> answers(String moduleMethod) {
        List<Object> data = new ArrayList<>();
        // The trailing space in the prefix keeps one method's lines from matching another method
        // whose name only starts the same. The limit of 3 keeps JSON that contains spaces whole,
        // and a JSON string answer parses to a String.
        for (String line : host.linesStarting(moduleMethod + " ")) data.add(JSON.parse(line.split(" ", 3)[2]));
        return data;
    }

    protected Object lastAnswer(String moduleMethod) {
        List<Object> data = answers(moduleMethod);
        return data.isEmpty() ? null : data.get(data.size() - 1);
    }

    /** Keeps the app running until the condition holds, for at most 15 s. */
    protected void await(String what, BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 15000;
        // Each round runs the main looper and starts requested services, then sleeps 20 ms so
        // other threads can act. Once 15 s pass, the last check fails with the message what.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            host.idle();
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    protected boolean spoke(String text) {
        // The contains check asks for a line equal to speak plus the text, so a longer spoken line
        // with the same start does not count.
        return host.linesStarting("speak " + text).contains("speak " + text);
    }

    /** Starts the service through the module and waits until its TCP server takes clients. */
    protected int startServer(String token) throws Exception {
        permit(android.Manifest.permission.POST_NOTIFICATIONS);
        int port = freePort();
        host.call("TCPServerModule", "startServer", "[" + port + ", " + token + "]");
        await("server up", () -> {
            // A connect succeeds once the server listens, and try-with-resources closes the probe
            // at once.
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // The probe's connect and disconnect pass before a test's own client comes.
        await("probe gone", () -> spoke("设备已断开"));
        // The clear holds the same lock print uses, because server threads may print meanwhile;
        // afterwards tests see only lines from their own clients.
        synchronized (host.lines) {
            host.lines.clear();
        }
        return port;
    }

    protected static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, which is read before the socket is closed so
        // the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
