/*
 * Callbacks for the stages of a Bluetooth connection, each keyed by device address; only failure
 * carries an error text.
 */
package com.demo.bluetooth;

public interface ConnectionEventListener {
    void onConnecting(String address);    // 正在连接
    void onConnected(String address);     // 连接成功
    void onConnectFailed(String address, String error); // 连接失败
    void onDisconnected(String address);  // 已断开
    void onReconnecting(String address);  // 异常断开，正在尝试重连
}
