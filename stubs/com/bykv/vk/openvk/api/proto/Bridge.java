// Stand-in for the Pangle SDK interface of the same name (not served by any registry):
// only the members that com.bykv.result.ValueSetBuilder implements.
package com.bykv.vk.openvk.api.proto;

public interface Bridge {
    <T> T call(int method, ValueSet values, Class<T> tClass);

    ValueSet values();
}
