/*
 * Finds an IPv4 address assigned to a local Wi-Fi or hotspot interface and returns it as a dotted
 * string, or null when nothing matches. The returned value is the device's own interface address,
 * read from interface or link addresses, not a route's next hop. The public entry delegates to a
 * NetworkInterface scan. A second lookup walks ConnectivityManager link properties and matches a
 * wider set of interface-name fragments. Both log each candidate name and turn any exception into
 * a null result.
 */
package com.example.tcpservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

public class HotspotGatewayUtils {

    /**
     * The context argument is not used on this path; the result is exactly what
     * getGatewayByInterface returns.
     */
    public static String getHotspotGateway(Context context) {
        // 从接口信息获取
        return getGatewayByInterface();
    }

    /**
     * Walks every network the ConnectivityManager reports and stops at the first one whose
     * interface name contains a listed fragment and has an IPv4 address other than the unspecified
     * one. Matching uses contains, so the short fragment "ap" accepts any name holding those two
     * letters.
     */
    private static String getGatewayByConnectivity(Context context) {
        String TAG = "Hotspot";
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            for (Network network : cm.getAllNetworks()) {
                LinkProperties lp = cm.getLinkProperties(network);
                // A network can have no link properties, for example once it disconnects, so it is
                // skipped instead of dereferenced.
                if (lp == null) continue;

                // 查找热点相关接口
                String name = lp.getInterfaceName();
                Log.d(TAG,"网关1name: " + name);
                if (name != null &&
                        (name.contains("wlan0") || name.contains("wlan2") || name.contains("ap") || name.contains("rmnet_data3") || name.contains("rmnet_data2") || name.contains("rmnet_data1"))) {
                    for (LinkAddress la : lp.getLinkAddresses()) {
                        InetAddress addr = la.getAddress();
                        if (addr instanceof Inet4Address) {
                            String ip = addr.getHostAddress();
                            if (!ip.equals("0.0.0.0")) {
                                Log.d(TAG,"网关1ip："+ip);
                                return ip;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null ConnectivityManager, is printed and falls through to
            // the null return.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Considers only interfaces that are up and not loopback and whose name contains wlan2 or
     * wlan0. It returns the first IPv4 address that is neither unspecified nor inside the excluded
     * fixed prefix. When both interfaces are up, the platform's enumeration order decides which
     * one wins.
     */
    private static String getGatewayByInterface() {
        String TAG = "Hotspot";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();

                // 查找wlan0/wlan2接口
                if (ni.isUp() && !ni.isLoopback()) {

                    String name = ni.getName();
                    Log.d(TAG,"网关2name："+ name);
                    if (name.contains("wlan2") || name.contains("wlan0")) {
                        for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                            if (addr instanceof Inet4Address) {
                                String ip = addr.getHostAddress();
                                // The prefix ends with a dot, so only that exact third octet is
                                // excluded; a third octet that merely starts with the same digit,
                                // such as 10, still passes.
                                if (!ip.equals("0.0.0.0") && !ip.startsWith("192.168.1.")) {
                                    Log.d(TAG,"网关2ip："+ ip);
                                    return ip;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
