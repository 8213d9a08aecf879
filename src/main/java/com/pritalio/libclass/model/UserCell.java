package com.pritalio.libclass.model;

/**
 * 网页下发的用户（1013 放大、1014 上台）
 */
public class UserCell {
    public int nodeId;
}
