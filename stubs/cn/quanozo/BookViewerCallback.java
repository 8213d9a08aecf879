// Stand-in for the native book viewer's callback interface cn.quanozo.BookViewerCallback (the viewer is
// a renderer, downloader, licence and order client that is not served): the events the viewer sends to
// whoever started it. Each event does nothing unless the receiver overrides it.
package cn.quanozo;

import android.view.View;
import android.view.ViewGroup;

public interface BookViewerCallback {
    /** 8: the download failed (others: signing key, traffic order). */
    default void onStateCodeNotice(int state) {
    }

    /** The licence (read permission) answer: 11 granted, 12 refused. */
    default void onViewerReadPermissionNotice(int status, String message) {
    }

    /** Percent of the book archive fetched so far. */
    default void onBookDownloadProgress(float progress) {
    }

    default void onBookDownloadFinish() {
    }

    default View getHudView(ViewGroup viewGroup) {
        return null;
    }

    default void onMemoryOverflow() {
    }

    default void onSubtitleDeacon(String s) {
    }

    default void onClassModeResult(String[] strings) {
    }

    default void onClassModeEnd() {
    }

    default void onControllDeaconPlay() {
    }

    default void onBookEnd() {
    }

    default void onSubtitleSelect(Object[] objects) {
    }

    default void onSubtitleSplit(int i, int i1, Object[] objects, String s) {
    }

    default void onTipsEnable(boolean b) {
    }

    default void onTipsShow(boolean b) {
    }

    default void bookPageButtonVisible(boolean visible) {
    }

    default void isViewerReady(boolean ready) {
    }

    /** The viewer has closed. */
    default void onViewerNotice(int notice) {
    }

    default void onPageStateNotice(int page, int totalPages) {
    }
}
