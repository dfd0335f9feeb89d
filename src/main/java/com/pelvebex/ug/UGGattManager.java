/*
 * Manages BLE GATT connections to several sensor devices through one shared instance, sending
 * commands and turning incoming values into callbacks to each device's client. Connects, service
 * discovery, descriptor writes and characteristic writes are queued on mOperationQueue, and each
 * GATT completion callback reports back to the queue with the device address the operation stored
 * in ID. A connection advances in order: connect, STATE_CONNECTED, discover, onServicesDiscovered,
 * notification descriptor write, then STATUS_CONNECTED to the client. Three parallel lists hold
 * the device, its client callback and its gatt at the same index, and findIndexOfGatt and
 * findIndexOfUGDevice map a gatt or device to that index by address. One operation_status field,
 * shared by all devices, decides which sensing status a write completion reports.
 */
package com.pelvebex.ug;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.pelvebex.operation.ConnectOperation;
import com.pelvebex.operation.DisconnectOperation;
import com.pelvebex.operation.DiscoverOperation;
import com.pelvebex.operation.OperationQueue;
import com.pelvebex.operation.WriteCharacteristicOperation;
import com.pelvebex.operation.WriteDescriptorOperation;
import com.pelvebex.utils.Constants;
import com.pelvebex.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UGGattManager {
    private static final String TAG = "UGGattManager";

    /**
     * Passed to connectGatt; set only by setContext.
     */
    private Context context;

    /**
     * Parallel to mUGDevices and mUGConnectionCallbackList: index i in all three lists refers to
     * the same device. Entries are added in connectUGDevice and removed in the disconnect
     * callback, both under the mGattCallback lock.
     */
    private List<BluetoothGatt> mBluetoothGatts;
    private ArrayList<UGDevice> mUGDevices;
    private List<UGConnectionCallback> mUGConnectionCallbackList;
    private OperationQueue mOperationQueue;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, and this field is
     * set when the singleton is built during class initialization, so the first thread to touch
     * UGGattManager must have a Looper or construction throws.
     */
    private Handler queueHandler = new Handler();
    /**
     * One value for all devices, written when a command is queued and read in
     * onCharacteristicWrite, so the last call to connect, start or stop sensing wins.
     */
    private int operation_status;
    private int count = 0;

    /**
     * Implemented by the client once per device; onConnectionStateChange receives UGProfile codes,
     * and onDataAvailable receives nine floats in the order AccX to MagZ.
     */
    public interface UGConnectionCallback {

        void onConnectionStateChange(int newState);

        void onBatteryLvlAvailable(int batteryLvl);

        void onDataAvailable(float[] mSensorData);
    }

    /**
     * Built eagerly at class initialization, so setContext is the real setup step and must run
     * before any other method.
     */
    private static final UGGattManager mUGGattManager = new UGGattManager();

    private UGGattManager() {
    }

    public static UGGattManager getGattManagerInstance() {
        return mUGGattManager;
    }

    /**
     * Calling this again replaces the queue and all three lists, so earlier connections stop being
     * tracked without being closed.
     */
    public void setContext(Context c) {
        this.context = c;

        mOperationQueue = new OperationQueue(queueHandler);

        mUGDevices = new ArrayList<>();
        mBluetoothGatts = new ArrayList<>();
        mUGConnectionCallbackList = new ArrayList<>();
    }

    /**
     * One callback serves every gatt; each method finds its device through findIndexOfGatt. The
     * instance also serves as the lock for changes to the three lists.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // called for every notification on the TX characteristic
            byte[] data = characteristic.getValue();
            float[] mSensorData;
            count++;

            // Each axis is two bytes, high byte first: data[0]<<8 supplies the high byte,
            // data[1]&0xFF the unsigned low byte, and <<16>>16 sign-extends the low 16 bits.
            // Example: bytes 0xFF,0x38 give 0xFFFFFF38, which is -200; bytes 0x01,0x00 give 256.
            // The payload must hold at least 18 bytes for the nine axes.
            int AccX_tmp = (data[0]<<8 | data[1]&0xFF)<<16>>16;
            int AccY_tmp = (data[2]<<8 | data[3]&0xFF)<<16>>16;
            int AccZ_tmp = (data[4]<<8 | data[5]&0xFF)<<16>>16;

            int GyroX_tmp = (data[6]<<8 | data[7]&0xFF)<<16>>16;
            int GyroY_tmp = (data[8]<<8 | data[9]&0xFF)<<16>>16;
            int GyroZ_tmp = (data[10]<<8 | data[11]&0xFF)<<16>>16;

            int MagX_tmp = (data[12]<<8 | data[13]&0xFF)<<16>>16;
            int MagY_tmp = (data[14]<<8 | data[15]&0xFF)<<16>>16;
            int MagZ_tmp = (data[16]<<8 | data[17]&0xFF)<<16>>16;

            // Raw counts are scaled by one fixed factor per sensor group; for example a gyro count
            // of 256 becomes 256 * 0.061035156 = 15.625.
            float AccX = AccX_tmp * 0.0011962891F;
            float AccY = AccY_tmp * 0.0011962891F;
            float AccZ = AccZ_tmp * 0.0011962891F;

            float GyroX = GyroX_tmp * 0.061035156F;
            float GyroY = GyroY_tmp * 0.061035156F;
            float GyroZ = GyroZ_tmp * 0.061035156F;

            float MagX = MagX_tmp * 0.0012809768F;
            float MagY = MagY_tmp * 0.0012809768F;
            float MagZ = MagZ_tmp * 0.0012809768F;

            mSensorData = new float[]{ AccX, AccY, AccZ, GyroX, GyroY, GyroZ, MagX, MagY, MagZ};

            // An untracked gatt, for example one already removed after a disconnect, drops the
            // sample.
            int index = findIndexOfGatt(gatt);
            if (index != -1) {
                if (mUGConnectionCallbackList.get(index) != null)
                    mUGConnectionCallbackList.get(index).onDataAvailable(mSensorData);
            }
        }

        // read callback
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // this will get called after the client initiates a READ operation.
            Log.d(TAG, "onCharacteristicRead(): " + "device: " + gatt.getDevice().getAddress() + " status: " + status);
            // A failed read reports nothing to the client.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            byte[] data = characteristic.getValue();
            // The first byte is read unsigned, 0 to 255. Any successful read on a tracked gatt is
            // reported as a battery level.
            int batteryLvl = data[0]&0xFF;

            int index = findIndexOfGatt(gatt);
            if (index != -1) {
                if (mUGConnectionCallbackList.get(index) != null)
                    mUGConnectionCallbackList.get(index).onBatteryLvlAvailable(batteryLvl);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered(): "+"device: "+gatt.getDevice().getAddress());

            // Each completion callback reports its operation's SATISFY_TYPE with the device
            // address.
            mOperationQueue.satisfy(DiscoverOperation.SATISFY_TYPE, gatt.getDevice().getAddress());

            // The discovery status is not checked; the next setup step starts from here either
            // way.
            enableTXNotification(gatt);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange(): "+"device: "+gatt.getDevice().getAddress()+
                    " status: " + status + " newState: " + newState );

            // Only tracked gatts continue: the connect operation is reported done and discovery is
            // queued.
            if(newState == BluetoothProfile.STATE_CONNECTED) {
                int index = findIndexOfGatt(gatt);
                if (index == -1){
                    return;
                }
                mOperationQueue.satisfy(ConnectOperation.SATISFY_TYPE, gatt.getDevice().getAddress());
                discover(gatt);
            } else if(newState == BluetoothProfile.STATE_DISCONNECTED){
                // Status 133 is handled as a retry: the entries are dropped and the gatt closed,
                // then the same device and callback go back to connectUGDevice, so the client gets
                // no STATUS_DISCONNECTED and a new connect is queued.
                if (status == 133) {
                    Log.w(TAG, "disconnect as 133 error");

                    // Here this is the anonymous BluetoothGattCallback, that is mGattCallback, the
                    // same lock connectUGDevice takes when it adds entries.
                    synchronized (this) {
                        int index = findIndexOfGatt(gatt);
                        if (index == -1){
                            return;
                        }

                        // Device and callback are read before the removes, which shift later
                        // entries down.
                        UGDevice disconnectedUGDevice = mUGDevices.get(index);
                        UGConnectionCallback disconnectedUGConnectionCallback = mUGConnectionCallbackList.get(index);
                        mBluetoothGatts.remove(index);
                        mUGDevices.remove(index);
                        mUGConnectionCallbackList.remove(index);

                        if(gatt != null)
                            gatt.close();

                        // The duplicate check in connectUGDevice runs later in operate(), after
                        // these removals, so the device is not seen as already connected.
                        connectUGDevice(disconnectedUGDevice,disconnectedUGConnectionCallback);
                    }
                    return;
                }

                synchronized (this) {

                    // close() may have set the lists to null.
                    if (mUGConnectionCallbackList == null) {
                        return;
                    }

                    int index = findIndexOfGatt(gatt);
                    if (index == -1){
                        return;
                    }
                    // Exceptions from close are ignored so the client is still notified and the
                    // entries are still removed.
                    try{
                        gatt.close();
                        gatt = null;
                    }
                    catch (Exception e){}

                    // Notify before removing, while index still points at this callback.
                    mUGConnectionCallbackList.get(index).onConnectionStateChange(UGProfile.STATUS_DISCONNECTED);
                    // All three removes use the same index to keep the lists aligned.
                    mBluetoothGatts.remove(index);
                    mUGDevices.remove(index);
                    mUGConnectionCallbackList.remove(index);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicWrite(): "+"device: "+gatt.getDevice().getAddress()+" status: " + status);
            // Reported before the index lookup, so the queue hears of the completion even for an
            // untracked gatt.
            mOperationQueue.satisfy(WriteCharacteristicOperation.SATISFY_TYPE, gatt.getDevice().getAddress());

            int index = findIndexOfGatt(gatt);
            if (index == -1){
                return;
            }

            // Reports the sensing status last set by startDataSensing or stopDataSensing for any
            // device; after connectUGDevice sets STATUS_CONNECTED nothing is reported. A write
            // from setLED or calibrateSensor reports whichever sensing status was set last.
            if (operation_status == UGProfile.STATUS_DATA_SENSING_ON) {
                mUGConnectionCallbackList.get(index).onConnectionStateChange(UGProfile.STATUS_DATA_SENSING_ON);
            }
            else if (operation_status == UGProfile.STATUS_DATA_SENSING_OFF) {
                mUGConnectionCallbackList.get(index).onConnectionStateChange(UGProfile.STATUS_DATA_SENSING_OFF);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(TAG, "onDescriptorWrite(): "+"device: "+gatt.getDevice().getAddress()+" status: " + status);
            mOperationQueue.satisfy(WriteDescriptorOperation.SATISFY_TYPE, gatt.getDevice().getAddress());

            int index = findIndexOfGatt(gatt);
            if (index == -1){
                return;
            }
            // The descriptor write is the last setup step, so its completion, whatever its status,
            // tells the client STATUS_CONNECTED.
            mUGConnectionCallbackList.get(index).onConnectionStateChange(UGProfile.STATUS_CONNECTED);

        }
    };


    /**
     * Queues the connect; nothing happens until the queue runs operate(). A null callback is
     * rejected at once, and ugDevice must be non-null because its BluetoothDevice is read
     * immediately.
     */
    public void connectUGDevice(final UGDevice ugDevice, final UGConnectionCallback ugConnectionCallback) {

        if (ugConnectionCallback == null) {
            return;
        }
        final BluetoothDevice device = ugDevice.getBluetoothDevice();

        mOperationQueue.add(new ConnectOperation() {

            @Override
            protected boolean operate() {
                // ID is set before the checks, so even a rejected connect carries the address.
                ID = ugDevice.getAddress();

                boolean bIsDuplicated=false;

                ArrayList<UGDevice> currentUGList = getUGDevices();

                // The address check runs when the operation executes, so of two connects for one
                // address queued back to back only the first connects and the second returns
                // false.
                for (int i =0; i<currentUGList.size();i++){
                    if (Objects.equals(currentUGList.get(i).getAddress(), ugDevice.getAddress())) {
                        bIsDuplicated=true;
                    }
                }
                if (bIsDuplicated == false) {
                    // autoConnect false requests a direct connection; its results arrive in
                    // mGattCallback.
                    BluetoothGatt mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
                    if (mBluetoothGatt != null) {
                        // All three lists grow together to keep indices aligned, under the lock
                        // that the disconnect callback holds while it removes entries.
                        synchronized (mGattCallback) {
                            mUGDevices.add(ugDevice);
                            mUGConnectionCallbackList.add(ugConnectionCallback);
                            mBluetoothGatts.add(mBluetoothGatt);
                        }
                        return true;
                    } else{
                        return false;
                    }
                } else{
                    return false;
                }
            }
        });



        // Set when the connect is queued, not when it completes, and for all devices, so later
        // write completions report nothing until sensing is started or stopped again.
        operation_status = UGProfile.STATUS_CONNECTED;
    }

    /**
     * Only requests the disconnect; the entries are removed in onConnectionStateChange when
     * STATE_DISCONNECTED arrives. A device not tracked when the operation runs makes it return
     * false without setting ID.
     */
    public void disconnectUGDevice(final UGDevice ugDevice) {

        mOperationQueue.add(new DisconnectOperation() {

            @Override
            protected boolean operate() {

                int index = findIndexOfUGDevice(ugDevice);
                if (index != -1) {
                    ID = ugDevice.getAddress();
                    BluetoothGatt gatt = mBluetoothGatts.get(index);
                    gatt.disconnect();
                    return true;
                }
                else{
                    return false;
                }
            }
        });

    }

    /**
     * Linear search by address; a null device or an unknown address gives -1.
     */
    public int findIndexOfUGDevice(UGDevice ugDevice) {
        if (ugDevice != null) {
            String mac = ugDevice.getAddress();
            for (int i = 0; i < mUGDevices.size(); i++) {
                if (Objects.equals(mUGDevices.get(i).getAddress(), mac))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Maps a gatt to the shared index through mUGDevices by device address, so the result is only
     * valid while the three lists stay aligned. Returns -1 for a null gatt, after close() nulls
     * the lists, or for an untracked address.
     */
    public int findIndexOfGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            String mac = gatt.getDevice().getAddress();
            if (mUGDevices == null)
                return -1;
            for (int i = 0; i < mUGDevices.size(); i++) {
                if (Objects.equals(mUGDevices.get(i).getAddress(), mac))
                    return i;
            }
        }
        return -1;
    }

    /**
     * frequency is encoded by Utils.intToByteArray and written to the sensor RX characteristic; an
     * untracked device is ignored without any message.
     */
    public void startDataSensing(UGDevice ugDevice, int frequency){
        int index = findIndexOfUGDevice(ugDevice);
        if (index == -1) {
            return;
        }
        BluetoothGatt gatt = mBluetoothGatts.get(index);
        byte[] controlByte = Utils.intToByteArray(frequency);

        sendControlMessage(gatt, controlByte);

        // Set after the write is queued; onCharacteristicWrite reads it to report
        // STATUS_DATA_SENSING_ON.
        operation_status = UGProfile.STATUS_DATA_SENSING_ON;
    }

    public void stopDataSensing(UGDevice ugDevice){
        int index = findIndexOfUGDevice(ugDevice);
        if (index == -1) {
            return;
        }
        BluetoothGatt gatt = mBluetoothGatts.get(index);
        // Four zero bytes go to the same characteristic startDataSensing writes.
        byte[] controlByte = new byte[]{0,0,0,0};

        sendControlMessage(gatt, controlByte);

        operation_status = UGProfile.STATUS_DATA_SENSING_OFF;
    }

    public void getBatteryLevel(UGDevice ugDevice){
        int index = findIndexOfUGDevice(ugDevice);
        if (index == -1) {
            return;
        }
        BluetoothGatt gatt = mBluetoothGatts.get(index);

        // The read is issued directly, not through mOperationQueue; the level arrives in
        // onCharacteristicRead.
        readCharacteristic(gatt);
    }

    public void setLED(UGDevice ugDevice, byte[] byteArray){
        // Array Size = 5
        int index = findIndexOfUGDevice(ugDevice);
        if (index == -1) {
            return;
        }
        BluetoothGatt gatt = mBluetoothGatts.get(index);

        // A wrong length is ignored without any message.
        if (byteArray.length != 5){
            return;
        }

        byte[] controlByte;
        int msg = 0;
        // Packs the five entries into one byte, entry i weighted by 2^i. Example: {1,0,1,0,0}
        // gives 1 + 4 = 5. Math.pow returns a double and the compound += casts the sum back to
        // int. Entries other than 0 or 1 add larger amounts, for example {2,0,0,0,0} gives 2, and
        // msg & 0xFF keeps only the low 8 bits.
        for (int i=0; i<5; i++)
        {
            msg += byteArray[i]*(Math.pow(2,i));
        }
        controlByte = new byte[]{(byte) (msg & 0xFF)};

        // The LED byte goes to the WMS RX characteristic, not the sensor service that
        // sendControlMessage uses.
        sendControlMessage2WMS(gatt, controlByte);
    }

    public void calibrateSensor(UGDevice ugDevice){
        int index = findIndexOfUGDevice(ugDevice);
        if (index == -1) {
            return;
        }
        BluetoothGatt gatt = mBluetoothGatts.get(index);

        // Calibration uses the sensor RX path and leaves operation_status unchanged.
        byte[] controlByte = Utils.intToByteArray(Constants.CMD_SENSOR_CALIBRATION);

        sendControlMessage(gatt, controlByte);
    }


    //*********************//
    //***** UTILITIES  ****//
    //*********************//

    private void discover(BluetoothGatt gatt) {
        Log.d(TAG, "discover(): " + "discover device: "
                +gatt.getDevice().getAddress());
        if(gatt == null) {
            return;
        }

        // operate() checks tracking when it runs, so a gatt dropped before its turn yields false
        // instead of a discovery; otherwise the discoverServices result is the operation's
        // outcome.
        mOperationQueue.add(new DiscoverOperation() {
            @Override
            protected boolean operate() {

                int index = findIndexOfGatt(gatt);
                if (index == -1) {
                    return false;
                }
                else{
                    ID = gatt.getDevice().getAddress();
                    return gatt.discoverServices();
                }
            }
        });
    }

    private void sendControlMessage(BluetoothGatt gatt, byte[] controlByte) {
        Log.d(TAG, "sendControlMessage to device: " + gatt.getDevice().getAddress());
        if(gatt == null) {
            return;
        }

        BluetoothGattService service = gatt.getService(Constants.UUID_SMS_SERVICE);
        if(service == null){
            return;
        }
        BluetoothGattCharacteristic gattCharacteristic = service
                .getCharacteristic(Constants.UUID_SMS_RX_CHARACTERISTIC);

        if(gattCharacteristic == null){
            return;
        }

        // Turns on local notification dispatch for the RX characteristic; no descriptor is written
        // for it.
        gatt.setCharacteristicNotification(gattCharacteristic,true);

        // The value and the no-response write type are set now, while the write itself is queued
        // by writeCharacteristic.
        gattCharacteristic.setValue(controlByte);
        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        writeCharacteristic(gatt, gattCharacteristic);
    }

    private void readCharacteristic(BluetoothGatt gatt){
        Log.d(TAG, "readCharacteristic from device: " + gatt.getDevice().getAddress());
        if(gatt == null) {
            return;
        }

        BluetoothGattService service = gatt.getService(Constants.UUID_WMS_SERVICE);
        if(service == null){
            return;
        }
        BluetoothGattCharacteristic gattCharacteristic = service
                .getCharacteristic(Constants.UUID_WMS_TX_CHARACTERISTIC);

        gatt.readCharacteristic(gattCharacteristic);
    }

    private void sendControlMessage2WMS(BluetoothGatt gatt, byte[] controlByte) {
        Log.d(TAG, "sendControlMessage to device: " + gatt.getDevice().getAddress());
        if(gatt == null) {
            return;
        }

        BluetoothGattService service = gatt.getService(Constants.UUID_WMS_SERVICE);
        if(service == null){
            return;
        }
        BluetoothGattCharacteristic gattCharacteristic = service
                .getCharacteristic(Constants.UUID_WMS_RX_CHARACTERISTIC);

        if(gattCharacteristic == null){
            return;
        }

        gattCharacteristic.setValue(controlByte);
        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        writeCharacteristic(gatt, gattCharacteristic);
    }

    public void enableTXNotification(BluetoothGatt gatt) {
        Log.d(TAG, "enableTXNotification device: "+gatt.getDevice().getAddress());
        if(gatt == null) {
            return;
        }

        // Missing after a failed discovery or on a peripheral without the sensor service. The
        // descriptor write is then never queued, so the client never hears STATUS_CONNECTED.
        BluetoothGattService service = gatt.getService(Constants.UUID_SMS_SERVICE);
        if(service == null){
            return;
        }
        BluetoothGattCharacteristic gattCharacteristic =
                service.getCharacteristic(Constants.UUID_SMS_TX_CHARACTERISTIC);
        if(gattCharacteristic == null){
            return;
        }
        // This enables local dispatch only; the peripheral is asked to send through the descriptor
        // write below.
        gatt.setCharacteristicNotification(gattCharacteristic,true);

        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(Constants.UUID_DESCRIPTOR);

        // Without the descriptor nothing is queued, so, as with a missing service, the client
        // never hears STATUS_CONNECTED.
        if(descriptor!=null){
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            writeDescriptor(gatt, descriptor);
        }
    }

    private void writeDescriptor(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor) {
        Log.d(TAG, "writeDescriptor device: "+gatt.getDevice().getAddress());
        if(gatt == null || descriptor==null) {
            return;
        }

        // Like the other queued operations, it returns false if the gatt was dropped before its
        // turn, and sets ID to the address that onDescriptorWrite later reports.
        mOperationQueue.add(new WriteDescriptorOperation() {
            @Override
            protected boolean operate() {

                int index = findIndexOfGatt(gatt);
                if (index == -1) {
                    return false;
                }
                else {
                    ID = gatt.getDevice().getAddress();
                    return gatt.writeDescriptor(descriptor);
                }
            }
        });
    }

    private void writeCharacteristic(final BluetoothGatt gatt, final BluetoothGattCharacteristic gattCharacteristic) {
        Log.d(TAG, "writeCharacteristic device: "+gatt.getDevice().getAddress());
       if(gatt == null || gattCharacteristic==null) {
            return;
        }

        // Returns false for a gatt dropped before its turn; otherwise ID matches the address
        // onCharacteristicWrite reports.
        mOperationQueue.add(new WriteCharacteristicOperation() {
            @Override
            protected boolean operate() {

                int index = findIndexOfGatt(gatt);
                if (index == -1) {
                    return false;
                }
                else {
                    ID = gatt.getDevice().getAddress();
                    return gatt.writeCharacteristic(gattCharacteristic);
                }
            }
        });
    }

    /**
     * Returns the live list itself, not a copy, so callers see entries added and removed; it is
     * null once close() has emptied the manager.
     */
    public ArrayList<UGDevice> getUGDevices() {
        return mUGDevices;
    }

    public void close(){
        Log.d(TAG, "close");

        mOperationQueue.removeTasks();

        if (mBluetoothGatts != null){
            // Stop writes are queued for every tracked device before any disconnect, so each
            // device gets its stop command first; this also leaves operation_status at
            // STATUS_DATA_SENSING_OFF.
            for (int i=0; i< mBluetoothGatts.size(); i++){
                UGDevice ugDevice = mUGDevices.get(i);
                stopDataSensing(ugDevice);
            }
        }

        if (mBluetoothGatts != null){
            for (int i=0; i< mBluetoothGatts.size(); i++){
                final BluetoothGatt gatt = mBluetoothGatts.get(i);

                // Same as disconnectUGDevice but keyed by gatt; the entries are removed later by
                // the disconnect callback.
                mOperationQueue.add(new DisconnectOperation() {

                    @Override
                    protected boolean operate() {

                        int index = findIndexOfGatt(gatt);
                        if (index != -1) {
                            ID = gatt.getDevice().getAddress();
                            gatt.disconnect();
                            return true;
                        }
                        else{
                            return false;
                        }
                    }
                });
            }
        }

        // The lists are nulled only when no gatt is tracked at this point; with connected devices
        // they stay and the disconnect callbacks empty them. After nulling, setContext must run
        // again before reuse, since findIndexOfUGDevice reads mUGDevices.
        if (mBluetoothGatts != null && mBluetoothGatts.isEmpty()) {
            mUGDevices = null;
            mBluetoothGatts = null;
            mUGConnectionCallbackList = null;
        }
    }

}
