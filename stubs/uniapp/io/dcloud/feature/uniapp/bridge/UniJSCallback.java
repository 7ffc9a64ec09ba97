// Stand-in for the uni-app host's API (not served by any registry): only what the modules use.
package io.dcloud.feature.uniapp.bridge;

/** The JavaScript callback handed to a module method. */
public interface UniJSCallback {
    /** Answers once; the callback is released afterwards. */
    void invoke(Object data);

    /** Answers and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
