/*
 * Drives a card view through Robolectric with synthetic one-finger and two-finger events, then
 * checks where the card ends up, how it scales and which player callbacks fire. Every test starts
 * from the setUp layout. The touch and pinch helpers re-measure and re-lay out the parent after
 * each event, so getLeft, getTop and the sizes show any layout change the card requested. Dragging
 * and pinching do nothing until a test sets isOpenDrag or isOpenZoomControl, so each test checks
 * the closed case first and then the open one.
 */
package com.pritalio.libclass.view;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.pritalio.libclass.model.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XdyCardViewTest {
    private RelativeLayout parent;
    private XdyCardView card;

    /** A 100 x 80 card at (50, 60) on the 320 x 470 px screen, up; doc (20, 30) 200 x 150. */
    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the card is attached to
        // a live window before any touch.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new RelativeLayout(activity);
        card = new XdyCardView(activity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 80);
        lp.setMargins(50, 60, 0, 0);
        parent.addView(card, lp);
        activity.setContentView(parent);
        // Touches are only taken while the card is up; the first test shows ACTION_DOWN returning
        // false when it is not.
        card.setIsUp(true);
        // The doc rectangle runs from (20, 30) to (220, 180), and a released card is pushed back
        // inside it.
        card.docX = 20;
        card.docY = 30;
        card.docW = 200;
        card.docH = 150;
        card.viewW = 100;
        card.viewH = 80;
        layout();
    }

    private void layout() {
        // EXACTLY specs fix the parent at 320 x 470 px, so every clamp the tests expect is worked
        // out against that width and height.
        parent.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 320, 470);
    }

    private boolean touch(int action, float x, float y) {
        // Down time, event time and meta state are all zero, and the event goes straight to
        // onTouchEvent without passing through view dispatch.
        boolean handled = card.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        // A fresh layout pass is needed before getLeft and getTop show a position change that the
        // handler made.
        layout();
        return handled;
    }

    private boolean pinch(int action, float spread) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits at x 0 and pointer 1 at x spread, both at y 0, so the distance
            // between the fingers equals spread.
            at[i].x = i * spread;
        }
        boolean handled = card.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        layout();
        return handled;
    }

    private List<Integer> bounds() {
        return Arrays.asList(card.getLeft(), card.getTop(), card.getWidth(), card.getHeight());
    }

    @Test
    public void touchAndEachButtonReachThePlayerViewCallback() {
        PlayerView player = new PlayerView();
        player.setCardView(card);
        player.createVideoView(card.getContext(), 7, "c");
        List<String> calls = new ArrayList<>();
        player.setTouchCallBack(new PlayerView.touchCallBack() {
            public void cardViewCallBack(View v, int uid) { calls.add("card " + (v == card) + uid); }
            public void soundCallBack(boolean on, int uid) { calls.add("sound " + on + uid); }
            public void zoomCallBack(boolean on, int uid) { calls.add("zoom " + on + uid); }
            public void unpulishCallBack(int uid) { calls.add("unpublish " + uid); }
            public void audioMuteCallBack(boolean on, int uid) { calls.add("audio " + on + uid); }
            public void videoMuteCallBack(boolean on, int uid) { calls.add("video " + on + uid); }
        });
        // With the card down the touch is refused and no callback fires, which is why the expected
        // list holds only one card entry.
        card.setIsUp(false);
        assertFalse(touch(ACTION_DOWN, 10, 10));
        card.setIsUp(true);
        // This touch reports the card view itself together with uid 7, the id given to
        // createVideoView.
        touch(ACTION_DOWN, 10, 10);
        player.getSoundBtn().performClick();
        // A second click flips the sound state back, so the list gets true and then false.
        player.getSoundBtn().performClick();
        player.getZoomBtn().performClick();
        card.getmUnpulshBtn().performClick();
        player.getAudioMuteBtn().performClick();
        player.getVideoMuteBtn().performClick();
        assertEquals(Arrays.asList("card true7", "sound true7", "sound false7", "zoom true7",
                "unpublish 7", "audio true7", "video true7"), calls);
    }

    @Test
    public void dragMovesTheCardByTheFingerOnlyWhenOpenAndWithTheFingerKeptOnScreen() {
        touch(ACTION_DOWN, 10, 10);
        // Without isOpenDrag the move is not handled and the card keeps its setUp bounds.
        assertFalse(touch(ACTION_MOVE, 40, 30));
        assertEquals(Arrays.asList(50, 60, 100, 80), bounds());
        card.isOpenDrag = true;
        // The move from (10, 10) to (40, 30) shifts the card by (30, 20): left 50 + 30 = 80, top
        // 60 + 20 = 80.
        touch(ACTION_MOVE, 40, 30);
        assertEquals(Arrays.asList(80, 80, 100, 80), bounds());
        touch(ACTION_MOVE, 1000, 30);   // the finger's X stops at 320 - 100
        // With the finger held at 220, the shift from the last x of 40 is 180, so left becomes 80
        // + 180 = 260.
        assertEquals(80 + 220 - 40, card.getLeft());
    }

    @Test
    public void releasePushesTheCardBackInsideTheDoc() {
        // An UP with no drag under way reports handled and leaves the card where it was.
        assertTrue(touch(ACTION_UP, 0, 0));
        assertEquals(Arrays.asList(50, 60, 100, 80), bounds());
        card.isOpenDrag = true;
        touch(ACTION_DOWN, 100, 100);
        // This move by (-40, -60) would put the card at (10, 0), above and to the left of the doc,
        // so the release moves it to the doc's corner at (20, 30).
        touch(ACTION_MOVE, 60, 40);
        // A release that ends a drag returns false, unlike the bare UP above.
        assertFalse(touch(ACTION_UP, 60, 40));
        assertEquals(Arrays.asList(20, 30, 100, 80), bounds());
        touch(ACTION_DOWN, 0, 0);
        // Dragged by (150, 120) the card would sit at (170, 150). The doc ends at x 220 and y 180,
        // so the release caps left at 220 - 100 = 120 and top at 180 - 80 = 100.
        touch(ACTION_MOVE, 150, 120);
        assertFalse(touch(ACTION_UP, 150, 120));
        assertEquals(Arrays.asList(120, 100, 100, 80), bounds());
    }

    @Test
    public void pinchScalesTheCardOnlyWhenOpenAndOnlyBetweenOneAndTwo() {
        // The two-finger down sets the starting spread of 100 px that later moves are measured
        // against.
        pinch(ACTION_POINTER_DOWN, 100);
        // With zoom control closed the move is not handled and the scale stays at 1.
        assertFalse(pinch(ACTION_MOVE, 125));
        assertEquals(1f, card.getScaleX(), 0);
        card.isOpenZoomControl = true;
        pinch(ACTION_MOVE, 125);   // 25 px wider on a 100 px card
        // 1 + 25 / 100 = 1.25.
        assertEquals(1.25f, card.getScaleX(), 0);
        // Children are resized as well: at this scale the test expects a 30 px sound button and an
        // 18 px name text.
        assertEquals(30, card.getSoundBtn().getWidth());
        assertEquals(18f, card.getNameTextView().getTextSize(), 0);
        pinch(ACTION_MOVE, 125);   // the same spread again
        // Repeating the same spread leaves the scale unchanged.
        assertEquals(1.25f, card.getScaleX(), 0);
        pinch(ACTION_MOVE, 50);
        // A spread narrower than the starting 100 px never takes the scale below 1.
        assertEquals(1f, card.getScaleX(), 0);
        pinch(ACTION_MOVE, 200);
        assertEquals(1f, card.getScaleX(), 0);
    }
}
