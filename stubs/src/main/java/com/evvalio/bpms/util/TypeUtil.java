package com.evvalio.bpms.util;

import com.alibaba.fastjson.util.TypeUtils;

/** Stand-in for the host platform's type converter. */
public final class TypeUtil {
    private TypeUtil() {
    }

    public static <T> T convert(Object value, Class<T> type) {
        return TypeUtils.castToJavaBean(value, type);
    }
}
