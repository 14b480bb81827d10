/*
 * A fluent builder that collects a success flag, an integer code, a message and a ValueSet, then
 * freezes them into an immutable Result. Each setter stores one field and returns the same
 * builder, so calls can be chained in any order before build().
 */
package com.bykv.result;

import com.bykv.vk.openvk.api.proto.Result;
import com.bykv.vk.openvk.api.proto.ValueSet;

public class ResultBuilder {
    /**
     * Unset fields keep these defaults, so a bare create().build() gives a failed result with code
     * -1, a null message and an empty value set.
     */
    private boolean success = false;
    private int code = -1;
    private String message = null;
    private ValueSet values = null;

    private ResultBuilder() {
    }

    public static final ResultBuilder create() {
        return new ResultBuilder();
    }

    public Result build() {
        // A null value set is replaced by a new empty one, so values() on a built Result is never
        // null. The builder can be reused, and each build() snapshots the current fields.
        return new ResultImpl(success, code, message, values != null ? values : ValueSetBuilder.empty().toValueSet());
    }

    public ResultBuilder setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public ResultBuilder setCode(int code) {
        this.code = code;
        return this;
    }

    public ResultBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public ResultBuilder setValues(ValueSet values) {
        this.values = values;
        return this;
    }


    /**
     * Holds final copies of the four fields and only returns them, so a built Result cannot change
     * afterwards.
     */
    private static final class ResultImpl implements Result {
        private final boolean success;
        private final int code;
        private final String message;
        private final ValueSet values;

        @Override
        public int code() {
            return code;
        }

        @Override
        public boolean isSuccess() {
            return success;
        }

        @Override
        public String message() {
            return message;
        }

        @Override
        public ValueSet values() {
            return values;
        }

        private ResultImpl(boolean success, int code, String message, ValueSet values) {
            this.success = success;
            this.code = code;
            this.message = message;
            this.values = values;
        }
    }

}
