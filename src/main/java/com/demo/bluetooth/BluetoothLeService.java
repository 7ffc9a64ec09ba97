/*
 * Empty class with no fields or methods.
 */
package com.demo.bluetooth;

public class BluetoothLeService {
}
