// Stand-in for the uni-app runtime (the host program that loads this plug-in): a page script's callback.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    // answers once; the callback is released after it
    void invoke(Object data);

    // answers and keeps the callback for further answers
    void invokeAndKeepAlive(Object data);
}
