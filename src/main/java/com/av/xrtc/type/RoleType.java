package com.av.xrtc.type;

/**
 * 用户角色
 * */
public enum RoleType {
    // 主播, 可推流
    ANCHOR,
    // 观众, 只拉流
    AUDIENCE,
    // 未定角色, 引擎不切换
    UNKNOWN
}
