package com.pelvebex.ug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.pelvebex.stubs.PelvebexBoard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job through UGManager and UGDevice as an app calls them, with a stand-in board. */
@RunWith(RobolectricTestRunner.class)
public class UGDeviceJobsTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    private final PelvebexBoard board = new PelvebexBoard(ADDRESS, "Pelvebex");
    private final List<UGDevice> found = new ArrayList<>();
    private final List<Integer> statuses = new ArrayList<>();
    private final List<float[]> readings = new ArrayList<>();
    private int battery = -1;
    private UGManager manager;

    private final UGDevice.DataAvailableCallback data = new UGDevice.DataAvailableCallback() {
        @Override
        public void onSensorDataAvailable(UGDevice device, float[] reading) {
            readings.add(reading);
        }

        @Override
        public void onBatteryLvlAvailable(UGDevice device, int level) {
            battery = level;
        }
    };

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = new UGManager(RuntimeEnvironment.getApplication());
        manager.startScan(found::add);
    }

    private static void idle() {
        // Three seconds of looper time runs the queued writes and any time-outs that fall within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private UGDevice connect(PelvebexBoard board) {
        board.advertise();
        // Relies on advertise() reaching the scan callback synchronously, so the newest entry is
        // the board just advertised.
        UGDevice device = found.get(found.size() - 1);
        device.connect((d, status) -> statuses.add(status));
        idle();
        return device;
    }

    private UGDevice sensing() {
        UGDevice device = connect(board);
        device.startDataSensing(data, 50);
        idle();
        return device;
    }

    private int lastStatus() {
        return statuses.get(statuses.size() - 1);
    }

    private List<UGDevice> connectedDevices() {
        return UGGattManager.getGattManagerInstance().getUGDevices();
    }

    @Test
    public void scanReportsOnlyBoardsNamedPelvebex() {
        new PelvebexBoard("C0:FF:EE:00:00:02", "Heart Rate").advertise();
        new PelvebexBoard("C0:FF:EE:00:00:03", null).advertise();
        board.advertise();
        manager.stopScan();
        board.advertise();
        assertEquals(1, found.size());
        assertEquals(ADDRESS, found.get(0).getAddress());
    }

    @Test
    public void connectReportsConnectedOnceNotificationsAreOn() {
        UGDevice device = connect(board);
        // Exactly one CONNECTED status, with nothing reported between connecting and enabling
        // notifications.
        assertEquals(Arrays.asList(UGProfile.STATUS_CONNECTED), statuses);
        // Only sets the listener until the looper runs the queued write: notifications are on already.
        device.startDataSensing(data, 50);
        board.sendSensorData(0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(1, readings.size());

        // Connecting the same board a second time still leaves a single entry in the manager's
        // device list.
        connect(board);
        assertEquals(1, connectedDevices().size());
    }

    @Test
    public void boardWithoutSensorServiceIsNeverReportedConnected() {
        board.hideSensorService();
        connect(board).startDataSensing(data, 50);
        idle();
        // With only the LED and battery service offered, neither CONNECTED nor any sensing status
        // is reported, and no rate command is written.
        assertEquals(Arrays.asList(), statuses);
        assertNull(board.getLastSensorCommand());

        manager.close();
        idle();
        // close() still reports DISCONNECTED for a link that never reached CONNECTED.
        assertEquals(Arrays.asList(UGProfile.STATUS_DISCONNECTED), statuses);
    }

    @Test
    public void startSensingSendsRateAndDecodesReadings() {
        sensing();
        // The rate goes out as four big-endian bytes on the sensor write characteristic.
        assertArrayEquals(new byte[]{0, 0, 0, 50}, board.getLastSensorCommand());
        assertEquals(UGProfile.STATUS_DATA_SENSING_ON, lastStatus());

        board.sendSensorData(-200, 4660, 1, 2, 3, 4, 5, 6, 7);
        // Counts come in groups of three per factor. For example, -200 travels as the bytes 0xFF
        // 0x38 and must decode to -200 * acc, about -0.239.
        float acc = 0.0011962891F, gyro = 0.061035156F, mag = 0.0012809768F;
        assertArrayEquals(new float[]{-200 * acc, 4660 * acc, acc, 2 * gyro, 3 * gyro, 4 * gyro, 5 * mag, 6 * mag, 7 * mag},
                readings.get(0), 0f);
    }

    @Test
    public void stopSensingSendsZeros() {
        sensing().stopDataSensing();
        idle();
        assertArrayEquals(new byte[]{0, 0, 0, 0}, board.getLastSensorCommand());
        assertEquals(UGProfile.STATUS_DATA_SENSING_OFF, lastStatus());
    }

    @Test
    public void batteryLevelReachesCallback() {
        // The board sends (byte) 200, which is -56 when signed, so this assertion holds only if
        // the byte is read back as unsigned.
        board.setBatteryLevel(200);
        sensing().getBatteryLevel();
        assertEquals(200, battery);
    }

    @Test
    public void ledMaskReachesBoardAsOneByte() {
        UGDevice device = connect(board);
        device.setLED(new byte[]{1, 0, 1, 0});
        idle();
        // A four-entry mask is not written at all.
        assertNull(board.getLastLedCommand());
        device.setLED(new byte[]{1, 0, 1, 0, 0});
        idle();
        // Entry i sets bit i: entries 0 and 2 give 1 + 4 = 5, while a most-significant-first order
        // would have given 20.
        assertArrayEquals(new byte[]{5}, board.getLastLedCommand());
    }

    @Test
    public void calibrateSendsCommand() {
        connect(board).calibrateSensor();
        idle();
        // A fixed four-byte command that goes to the same characteristic as the rate.
        assertArrayEquals(new byte[]{0x05, (byte) 0xF5, (byte) 0xE1, 0x01}, board.getLastSensorCommand());
    }

    @Test
    public void disconnectReportsAndForgetsDevice() {
        connect(board).disconnect();
        idle();
        assertEquals(UGProfile.STATUS_DISCONNECTED, lastStatus());
        assertEquals(0, connectedDevices().size());
    }

    @Test
    public void closeStopsScanAndEachBoard() {
        PelvebexBoard second = new PelvebexBoard("C0:FF:EE:00:00:02", "Pelvebex");
        connect(board);
        connect(second);
        manager.close();
        idle();
        assertArrayEquals(new byte[]{0, 0, 0, 0}, board.getLastSensorCommand());
        assertArrayEquals(new byte[]{0, 0, 0, 0}, second.getLastSensorCommand());
        // One DISCONNECTED status for each of the two boards.
        assertEquals(2, statuses.stream().filter(s -> s == UGProfile.STATUS_DISCONNECTED).count());
        assertEquals(0, connectedDevices().size());

        board.advertise();
        // The scan stopped with close(), so advertising again leaves found at the two entries from
        // earlier.
        assertEquals(2, found.size());
    }

    @Test
    public void error133Reconnects() {
        connect(board);
        // A drop with GATT status 133 is followed by a second CONNECTED and no DISCONNECTED, while
        // the device list keeps one entry.
        board.dropConnection(133);
        idle();
        assertEquals(Arrays.asList(UGProfile.STATUS_CONNECTED, UGProfile.STATUS_CONNECTED), statuses);
        assertEquals(1, connectedDevices().size());
    }
}
