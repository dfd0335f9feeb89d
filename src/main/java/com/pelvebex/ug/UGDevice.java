/*
 * Wraps one Bluetooth device as a UG handle that forwards connect, disconnect, sensing, battery,
 * LED and calibration requests to the singleton UGGattManager, passing itself as the target. The
 * manager answers through the private mUGConnectionCallback, which stores the connection status
 * and relays sensor samples and battery levels to the DataAvailableCallback and state changes to
 * the StatusChangeCallback. connect is the only method here that hands that relay callback to the
 * manager, and startDataSensing is where the data listener is set.
 */
package com.pelvebex.ug;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.pelvebex.operation.OperationQueue;

import java.util.ArrayList;
import java.util.Objects;

public class UGDevice {
    private static final String TAG = "UGDevice";
    /**
     * Both come from the BluetoothDevice and stay null with the no-argument constructor, so
     * connect returns early and equals would throw on deviceMac.
     */
    private String deviceName = null, deviceMac = null;
    private BluetoothDevice bluetoothDevice = null;
    /**
     * Starts disconnected and is written only by onConnectionStateChange.
     */
    private int status = UGProfile.STATUS_DISCONNECTED;

    private DataAvailableCallback mUGDataAvailableCallback;
    private StatusChangeCallback mStatusChangeCallback;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so a UGDevice must be
     * created on a thread that has one.
     */
    private Handler queueHandler = new Handler();
    private OperationQueue mOperationQueue;

    public interface StatusChangeCallback {
        void onStatusChange(UGDevice device, int status);
    }

    public interface DataAvailableCallback {
        void onSensorDataAvailable(UGDevice device, float[] data);
        void onBatteryLvlAvailable(UGDevice device, int data);
    }

    public UGDevice(){
        mOperationQueue = new OperationQueue(queueHandler);
    }

    public UGDevice(BluetoothDevice device)
    {
        bluetoothDevice = device;
        deviceName = device.getName();
        deviceMac = device.getAddress();

        mOperationQueue = new OperationQueue(queueHandler);
    }

    public String getName(){
        return deviceName;
    }

    public String getAddress(){
        return deviceMac;
    }

    public BluetoothDevice getBluetoothDevice(){
        return bluetoothDevice;
    }

    /**
     * This overloads rather than overrides Object.equals, so only calls with a UGDevice-typed
     * argument reach this MAC comparison.
     */
    public boolean equals(UGDevice ugDevice){
        return deviceMac.equals(ugDevice.getAddress());
    }

    public void connect(StatusChangeCallback statusChangeCallback)
    {
        // Stored before the early returns, so calling connect on a connected device still replaces
        // the status listener.
        mStatusChangeCallback = statusChangeCallback;

        // status changes only in onConnectionStateChange, and STATUS_CONNECTED skips a new attempt.
        if (status  == UGProfile.STATUS_CONNECTED)
            return;

        if(deviceMac == null)
            return;

        boolean bIsDuplicated = false;

        // A null list from the manager aborts the connect without logging.
        ArrayList<UGDevice> currentUGList = UGGattManager.getGattManagerInstance().getUGDevices();
        if( currentUGList == null )
            return;

        // With no tracked devices there is nothing to duplicate, so the connect goes straight
        // through.
        if( currentUGList.isEmpty() ){
            Log.d(TAG,"connect to a new UG device");
            UGGattManager.getGattManagerInstance().connectUGDevice(this,mUGConnectionCallback);
            return;
        }

        // Objects.equals tolerates null addresses; for example, a tracked entry with this MAC sets
        // the flag, so only the error is logged and no second connect starts.
        for( int i = 0; i < currentUGList.size(); i++ ){
            if( Objects.equals(currentUGList.get(i).getAddress(), deviceMac))
                bIsDuplicated = true;
        }
        if( !bIsDuplicated ) {
            Log.d(TAG, "connect to a new UG device");
            UGGattManager.getGattManagerInstance().connectUGDevice(this,mUGConnectionCallback);
        }
        else
            Log.e(TAG, "BLE connection is being established or already established");
    }

    public void disconnect()
    {
        Log.d(TAG, "disconnect()");
        UGGattManager.getGattManagerInstance().disconnectUGDevice(this);
    }

    public void startDataSensing(DataAvailableCallback dataAvailablelistener, int rate)
    {
        Log.d(TAG, "startDataSensing()");
        // The listener is replaced even with null; a null only logs, sensing still starts, and the
        // relay then drops every sample and battery value.
        mUGDataAvailableCallback = dataAvailablelistener;
        if (mUGDataAvailableCallback == null)
            Log.e(TAG, "DataAvailableCallback is null");
        UGGattManager.getGattManagerInstance().startDataSensing(this, rate);
    }

    public void stopDataSensing()
    {
        Log.d(TAG, "stopDataSensing()");
        UGGattManager.getGattManagerInstance().stopDataSensing(this);
    }

    public void getBatteryLevel(){
        Log.d(TAG, "getBatteryLevel()");
        UGGattManager.getGattManagerInstance().getBatteryLevel(this);
    }

    public void setLED(byte[] ledMask)
    {
        Log.d(TAG, "setLED()");
        UGGattManager.getGattManagerInstance().setLED(this, ledMask);
    }

    public void calibrateSensor()
    {
        Log.d(TAG, "calibrateSensor()");
        UGGattManager.getGattManagerInstance().calibrateSensor(this);
    }

    /**
     * Translates manager events into this device's listeners, adding UGDevice.this so callers can
     * tell devices apart.
     */
    private UGGattManager.UGConnectionCallback mUGConnectionCallback = new UGGattManager.UGConnectionCallback() {

        @Override
        public void onDataAvailable( float[] data)
        {
            if (mUGDataAvailableCallback != null)
                mUGDataAvailableCallback.onSensorDataAvailable(UGDevice.this, data);
        }

        @Override
        public void onBatteryLvlAvailable(int data){
            if( mUGDataAvailableCallback != null)
                mUGDataAvailableCallback.onBatteryLvlAvailable(UGDevice.this, data);
        }

        @Override
        public void onConnectionStateChange(int newState)
        {
            // Stored before notifying, so a listener that calls connect already sees the new
            // status.
            status = newState;
            if(mStatusChangeCallback != null)
                mStatusChangeCallback.onStatusChange(UGDevice.this, status);
        }
    };
}
