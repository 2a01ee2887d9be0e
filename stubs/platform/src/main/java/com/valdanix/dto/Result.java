/*
 * Stand-in for the maker's REST result: code 0 with data on success, another code with a message
 * on failure.
 */
package com.valdanix.dto;

public class Result<T> {
    private int code;
    private String msg;
    private T data;

    public static <T> Result<T> newSuccess() {
        return newSuccess(null);
    }

    public static <T> Result<T> newSuccess(T data) {
        Result<T> result = new Result<T>();
        result.data = data;
        return result;
    }

    public static <T> Result<T> newFaild(String msg) {
        return newFaild(-1, msg);
    }

    public static <T> Result<T> newFaild(int code, String msg) {
        Result<T> result = new Result<T>();
        result.code = code;
        result.msg = msg;
        return result;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
