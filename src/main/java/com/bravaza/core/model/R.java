package com.bravaza.core.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 统一返回结果 code 0成功 1失败
 */
@Getter
@AllArgsConstructor
public class R<T> {
    private int code;
    private String msg;
    private T data;

    public static <T> R<T> ok() {
        return ok(null);
    }

    public static <T> R<T> ok(T data) {
        return new R<>(0, "ok", data);
    }

    public static <T> R<T> fail(String msg) {
        return new R<>(1, msg, null);
    }
}
