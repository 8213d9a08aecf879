/*
 * Holds one window layout sent by the web page (message 1001): id, role, size, position and corner
 * radius as fractions of screen width, plus drag, zoom and button flags.
 */
package com.pritalio.libclass.model;

/**
 * 网页下发的窗口布局（1001），坐标和宽高是屏幕宽度的百分比
 */
public class ViewCell {
    public String id;
    public String userRole;
    public double width;
    public double height;
    public double left;
    public double top;
    public double radius;
    public boolean openDrag;
    public boolean openZoomControl;
    public int volumeBtn;
    public int zoomBtn;
    public int videoAudioBtn;
    public int videoMuteBtn;
    public int audioMuteBtn;
}
