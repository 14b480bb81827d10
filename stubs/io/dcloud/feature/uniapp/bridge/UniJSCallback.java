// Stand-in for the uni-app runtime's callback to a page (not served by any registry).
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
