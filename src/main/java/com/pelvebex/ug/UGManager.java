/*
 * Finds advertising devices with the BluetoothAdapter LE scan and passes each one whose name
 * matches a fixed string to the client as a UGDevice. The constructor hands the Context to the
 * UGGattManager singleton, so a UGManager must exist before connections are made; close() stops
 * any scan and closes all connections.
 */
package com.pelvebex.ug;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

public class UGManager {
    /**
     * Same tag as UGGattManager, so both classes log under one tag.
     */
    private static final String TAG = "UGGattManager";

    private Context context;
    private boolean mScanning;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    private ScanCallback mScanCallback = null;

    public interface ScanCallback{
        void onScanCallback(UGDevice ugDevice);
    }

    public UGManager(Context c) {
        this.context = c;
        UGGattManager.getGattManagerInstance().setContext(this.context);
    }

    public void startScan(ScanCallback scanCallback){
        Log.d(TAG, "startScan()");

        // The adapter is fetched only here, so scanLeDevice needs startScan to have run first.
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mScanCallback = scanCallback;

        scanLeDevice(true);
    }


    public void scanLeDevice(final boolean enable) {
        if(enable){
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            mScanning = true;
        }else{
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
        }
    }

    public void stopScan(){
        Log.d(TAG, "stopScan()");
        scanLeDevice(false);
    }


    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Unnamed devices are skipped; a new UGDevice is built for every matching report.
            if (device.getName() != null) {
                if (device.getName().equals("Pelvebex")) {
                    UGDevice ugDevice = new UGDevice(device);
                    if(mScanCallback != null) {

                        mScanCallback.onScanCallback(ugDevice);
                    }
                }
            }
        }
    };

    public void close(){
        Log.d(TAG, "close()");

        // Guarded because the adapter exists only after startScan.
        if (mBluetoothAdapter!= null) {
            scanLeDevice(false);
        }

        mBluetoothAdapter = null;

        // Closes the connections even when no scan ran.
        UGGattManager.getGattManagerInstance().close();
    }

}
