/*
 * Callbacks for scan progress, with found and bonded devices delivered as fastjson arrays.
 */
package com.demo.bluetooth;

import com.alibaba.fastjson.JSONArray;

public interface ScanEventListener {
    void onScanStarted();
    void onDeviceFound(JSONArray device);
    void onScanFinished();
    void onBondedDevices(JSONArray devices);
}
