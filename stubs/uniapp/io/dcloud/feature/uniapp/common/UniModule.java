// Stand-in for the uni-app host's API (not served by any registry): only what the modules use.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

/** Base of a native module; the host sets mUniSDKInstance before calling any method. */
public abstract class UniModule {

    /** The host instance that the module runs in. */
    public Instance mUniSDKInstance;

    /** Called by the host when its Activity is destroyed. */
    public void onActivityDestroy() {
    }

    /** Called by the host with the answer to a permission request that a module made. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** The host instance: gives the host's Activity. */
    public static class Instance {
        private final Context context;

        /**
         * Unlike the host's real instance, this one only holds the Context it is given and returns
         * it.
         */
        public Instance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
