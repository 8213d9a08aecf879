package com.av.xrtc.type;

/**
 * 视频渲染模式; AgoraEngine 按序号映射, 顺序不可改
 * */
public enum RenderMode {
    // 等比缩放填满视图, 超出部分裁剪
    HIDDEN,
    // 等比缩放完整显示, 空白处填黑
    FIT
}
