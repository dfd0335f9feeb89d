package com.pelvebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.pelvebex.stubs.PelvebexBoard;
import com.pelvebex.ug.UGDevice;
import com.pelvebex.ug.UGGattManager;
import com.pelvebex.ug.UGManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What an app does with the library, run by Robolectric with two stand-in boards (stubs/):
 * mvn -B -q test -Dtest=UGExample
 */
@RunWith(RobolectricTestRunner.class)
public class UGExample {

    /**
     * Shared by both devices, so each line names the address the reading or level came from.
     */
    private final UGDevice.DataAvailableCallback data = new UGDevice.DataAvailableCallback() {
        @Override
        public void onSensorDataAvailable(UGDevice device, float[] reading) {
            System.out.println("  reading from " + device.getAddress() + ": " + Arrays.toString(reading));
        }

        @Override
        public void onBatteryLvlAvailable(UGDevice device, int level) {
            System.out.println("  battery of " + device.getAddress() + ": " + level + "%");
        }
    };

    @Test
    public void run() {
        System.out.println("== switch Bluetooth on; two Pelvebex boards and one other device advertise");
        // The shadow adapter is switched on before the manager is made and the scan starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PelvebexBoard first = new PelvebexBoard("C0:FF:EE:00:00:01", "Pelvebex");
        PelvebexBoard second = new PelvebexBoard("C0:FF:EE:00:00:02", "Pelvebex");
        // This board's name is not "Pelvebex", so the scan filter leaves it out and found ends up
        // with two devices.
        PelvebexBoard other = new PelvebexBoard("C0:FF:EE:00:00:03", "Heart Rate");
        first.setBatteryLevel(87);
        second.setBatteryLevel(42);

        UGManager manager = new UGManager(RuntimeEnvironment.getApplication());
        List<UGDevice> found = new ArrayList<>();
        // advertise() calls the scan callbacks directly, so found is already filled when the loop
        // below runs, without idling.
        manager.startScan(device -> {
            System.out.println("  found " + device.getName() + " " + device.getAddress());
            found.add(device);
        });
        first.advertise();
        second.advertise();
        other.advertise();

        System.out.println("== connect each device found");
        for (UGDevice device : found) {
            device.connect((d, status) -> System.out.println("  status of " + d.getAddress() + ": " + status));
        }
        // connect() only queues the link; the count printed next is taken after the looper has run
        // it.
        idle();
        System.out.println("  connected devices: " + UGGattManager.getGattManagerInstance().getUGDevices().size());

        System.out.println("== start sensing at rate 50");
        found.forEach(device -> device.startDataSensing(data, 50));
        idle();
        System.out.println("  first board got " + Arrays.toString(first.getLastSensorCommand()));
        // Sent without idling: notifications were switched on during the earlier idle(), and each
        // notification reaches data before the call returns.
        first.sendSensorData(1000, -1000, 836, 16, -16, 0, 781, -781, 0);
        second.sendSensorData(0, 0, 8192, 0, 0, 0, 100, 200, 300);
        first.sendSensorData(-200, 4660, 836, 32, 0, -32, 0, 0, 781);

        System.out.println("== read the battery");
        found.forEach(UGDevice::getBatteryLevel);

        System.out.println("== set LEDs {1,0,1,0,0}");
        // Five entries, one per LED; entries 0 and 2 are set, so the first board gets the one byte
        // {5}.
        found.get(0).setLED(new byte[]{1, 0, 1, 0, 0});
        idle();
        System.out.println("  first board got " + Arrays.toString(first.getLastLedCommand()));

        System.out.println("== calibrate");
        found.get(0).calibrateSensor();
        idle();
        // Arrays.toString prints signed bytes, so the calibrate command 0x05 0xF5 0xE1 0x01 shows
        // as [5, -11, -31, 1].
        System.out.println("  first board got " + Arrays.toString(first.getLastSensorCommand()));

        System.out.println("== stop sensing");
        found.forEach(UGDevice::stopDataSensing);
        idle();
        System.out.println("  second board got " + Arrays.toString(second.getLastSensorCommand()));

        System.out.println("== disconnect the first device");
        found.get(0).disconnect();
        idle();
        System.out.println("  connected devices: " + UGGattManager.getGattManagerInstance().getUGDevices().size());

        System.out.println("== close the manager");
        // Sensing is started again on the second board so that close() has sensing to stop;
        // afterwards that board's last command is all zeros.
        found.get(1).startDataSensing(data, 25);
        idle();
        manager.close();
        idle();
        System.out.println("  second board got " + Arrays.toString(second.getLastSensorCommand()));
        System.out.println("  connected devices: " + UGGattManager.getGattManagerInstance().getUGDevices().size());
        int before = found.size();
        first.advertise();
        // Prints 0: close() stopped the scan, so advertising again adds nothing to found.
        System.out.println("  devices found after close: " + (found.size() - before));
    }

    /** Runs the main looper as an app's main loop would, long enough for the queued operations. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
