/*
 * Plain model holding one node id from the web page's subscription message.
 */
package com.pritalio.libclass.model;

/**
 * 网页下发的动态订阅用户（1017）
 */
public class DynamicSubscriber {
    public int nodeId;
}
