/*
 * Exposes one UniApp JS method that logs the call and shows the caller's options string in a long
 * toast; uiThread true runs it on the UI thread.
 */
package com.example.tcpservice;

import android.util.Log;
import android.widget.Toast;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class ServiceCode extends UniModule {

    private static final String TAG = "TestModule";
    @UniJSMethod(uiThread = true)
    public void testSyncFunc(String options) {
        Log.d(TAG, "testSyncFunc: " );
        Toast.makeText(mUniSDKInstance.getContext(), "来自UniApp："+options, Toast.LENGTH_LONG).show();
    }
}
