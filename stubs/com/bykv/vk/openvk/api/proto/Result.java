// Stand-in for the Pangle SDK interface of the same name (not served by any registry):
// only the members that com.bykv.result.ResultBuilder implements.
package com.bykv.vk.openvk.api.proto;

public interface Result {
    int code();

    boolean isSuccess();

    String message();

    ValueSet values();
}
