package com.demo.bluetooth;

public final class R {
    private R() {
    }
}
