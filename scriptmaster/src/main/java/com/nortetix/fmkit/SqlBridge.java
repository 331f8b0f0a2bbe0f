/*
 * Thin static wrappers over two native methods: one runs a SQL string against an environment
 * handle, the other returns a long result value.
 */
package com.nortetix.fmkit;

/**
 * Provides access to SQL functions through native code.
 */
public class SqlBridge {
    static short executeSql(String sql, long environment) {
        // A null statement is rejected here, before the native call.
        if(sql == null) {
            throw new IllegalArgumentException("A null value was passed to executeSql");
        } else {
            return _executeSql(sql, environment);
        }
    }

    static long getSqlResult() {
        return _getSqlResult();
    }

    private native static short _executeSql(String sql, long environment);
    private native static long _getSqlResult();
}
