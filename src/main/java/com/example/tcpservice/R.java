package com.example.tcpservice;

public final class R {
    private R() {}

}
