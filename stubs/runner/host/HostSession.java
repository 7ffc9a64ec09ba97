// Stand-in for the uni-app host: reads lines from standard input and plays the host's, Android's
// and the phone user's part for them (see the README for the lines).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HostSession {
    private static final String END = new String("end of input");

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        PhotoBackend.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host host = new Host(activity, System.out::println);
        System.out.println("host ready, modules: " + host.modules.keySet());

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (IOException e) {
                System.out.println("error " + e);
            }
            input.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        // Between input lines idle runs every 20 ms, because Robolectric's main looper advances
        // only when told to, unlike Android's, which runs by itself.
        for (String line; (line = input.poll(20, TimeUnit.MILLISECONDS)) != END; ) {
            if (line == null) {
                host.idle();
                continue;
            }
            try {
                handle(host, line.trim());
            } catch (Exception e) {
                System.out.println("error " + e);
            }
            System.out.flush();
        }
        host.stopServices();
    }

    private static void handle(Host host, String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "!grant":
            case "!deny":
                host.answerPermissions(words[0].equals("!grant"));
                break;
            case "!permit":
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(words[1]);
                break;
            case "!bluetooth":
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(words[1].equals("on"));
                break;
            case "!printer":
                if (words[1].equals("add")) {
                    // !printer add MAC bonded|new imaging|phone NAME
                    String[] device = line.split("\\s+", 6);
                    host.printer.add(device[2], device[5], device[3].equals("bonded"),
                            device[4].equals("imaging") ? Printer.IMAGING : Printer.PHONE);
                } else {
                    host.printer.powerOff(host.activity, words[2]);
                }
                host.idle();
                break;
            case "!close":
                host.closeActivity();
                break;
            case "!wait":
                long until = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                while (System.currentTimeMillis() < until) {
                    host.idle();
                    Thread.sleep(20);
                }
                break;
            default:
                String[] call = line.split("\\s+", 2);
                int dot = call[0].indexOf('.');
                host.call(call[0].substring(0, dot), call[0].substring(dot + 1), call.length > 1 ? call[1] : null);
        }
    }
}
