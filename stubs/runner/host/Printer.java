// Stand-in for Bluetooth receipt printers (devices), on Robolectric's Bluetooth shadows: they are
// bonded or found by discovery, and every byte written to a connected one is appended to FILE.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Imitates Bluetooth printers on Robolectric's shadows. add registers devices, and poll answers a
 * discovery at once and picks up each new socket. A daemon thread then copies that socket's bytes
 * into memory and into FILE until the socket is replaced or dropped.
 */
public class Printer {
    /** Where the bytes that reach a connected printer are appended. */
    public static final File FILE = new File(System.getProperty("printer.file", "target/printer.bin"));
    /** Device classes: a printer (major class imaging) and a phone. */
    public static final int IMAGING = 0x0680;
    public static final int PHONE = 0x020C;

    private final Map<String, BluetoothDevice> devices = new LinkedHashMap<>();
    private final Set<String> bonded = new HashSet<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile BluetoothSocket socket;

    /** Adds a device; the bonded ones are what the adapter's getBondedDevices gives. */
    public void add(String mac, String name, boolean isBonded, int deviceClass) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadow.setBondState(isBonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, deviceClass)));
        devices.put(mac, device);
        if (isBonded) bonded.add(mac);
        Set<BluetoothDevice> bondedDevices = new HashSet<>();
        for (String address : bonded) bondedDevices.add(devices.get(address));
        shadowOf(adapter).setBondedDevices(bondedDevices);
    }

    /** Powers the connected printer off: its link drops. */
    public void powerOff(Context context, String mac) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The next connection gets a new socket.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        socket = null;
    }

    /** The bytes received since the host started. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** Answers a discovery that has started, and starts keeping the bytes of a new connection. */
    void poll(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isDiscovering()) {
            for (Map.Entry<String, BluetoothDevice> device : devices.entrySet()) {
                if (bonded.contains(device.getKey())) continue;
                context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device.getValue()));
            }
            // Discovery ends on the first poll after it starts rather than after a scan period, so
            // each poll answers at most one discovery.
            adapter.cancelDiscovery();
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        BluetoothSocket current = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
        if (current != null && current != socket) {
            socket = current;
            keep(current, shadowOf(current).getOutputStreamSink());
            // Each connection gets its own socket, as on a phone.
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        }
    }

    private void keep(BluetoothSocket from, InputStream sink) {
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[4096];
            // The reader stops once powerOff or a newer connection replaces socket; a failed read
            // sleeps 20 ms and retries instead of ending.
            while (socket == from) {
                try {
                    int n = sink.read(buf);
                    if (n < 0) return;
                    synchronized (received) {
                        received.write(buf, 0, n);
                        try (FileOutputStream file = new FileOutputStream(FILE, true)) {
                            file.write(buf, 0, n);
                        }
                    }
                } catch (IOException e) {
                    // The writing thread has ended: wait for the next write.
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
        }, "printer");
        reader.setDaemon(true);
        reader.start();
    }
}
