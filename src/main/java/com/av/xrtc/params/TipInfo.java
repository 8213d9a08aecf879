/*
 * Immutable wrapper for a raw SDK warning or error code. toString gives, for example,
 * TipInfo{code=17} for logging.
 */
package com.av.xrtc.params;

/**
 * 警告/错误信息
 * */
public class TipInfo {
    private final int code;

    public TipInfo(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "TipInfo{code=" + code + "}";
    }
}
