package com.quanozo.saassdk;

/**
 * 控制阅读器播放的接口, 由 IEllaReaderUse.onControllerReady 交给使用者
 */
public interface IEllaReaderControl {
}
