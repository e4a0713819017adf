/*
 * Overlay view that records a pattern drawn across the nine shared GesturePoint nodes and draws it
 * into an offscreen bitmap, which onDraw copies to the screen. A touch down or the first node
 * entered while moving starts the path; each new, not yet selected node adds a segment and appends
 * its id digit to the sequence, and a skipped middle node on a straight line is added on its own.
 * On touch up the sequence is either compared with the expected one or handed to the callback as
 * is. Nothing clears itself: resetDelayed must be called, which can show the path in the error
 * color and block input until a delayed ResetTask clears everything.
 */
package com.zaltemex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.zaltemex.util.AppUtils;
import com.zaltemex.util.GesturePoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GestureDrawline extends View {
    // 9个点位置信息
    private List<GesturePoint> nodes;
    // 线的集合线的起点和终点
    private List<Pair<GesturePoint, GesturePoint>> segments;

    // 手指滑动经过的点Id
    private StringBuilder sequence;
    /**
     * Read only in verify mode, where it must not be null because equals is called on it.
     */
    private String expectedSequence;

    /**
     * The node the path currently ends at; null until the first node is touched.
     */
    private GesturePoint lastNode;

    /**
     * Committed segments and the line that follows the finger are drawn here, then copied to the
     * screen in onDraw.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;

    // 两个点连线时经过的中间点
    private Map<String, GesturePoint> nodeLinks;

    private int[] screenSize;

    /**
     * onVerified and onMismatch are called only in verify mode, and onSequence only outside it.
     */
    public interface GestureCallback {
        void onVerified();
        void onSequence(String sequence);
        void onMismatch();
    }

    private GestureCallback callback;

    // 标记是否允许绘制手势，重置前为 false
    private boolean enabled = true;
    /**
     * Only the touch-down position is kept here; moves use the event coordinates directly.
     */
    private int touchX;
    private int touchY;

    private boolean verifyMode;

    public GestureDrawline(Context context, List<GesturePoint> nodes, boolean verifyMode, String expectedSequence, GestureCallback callback) {
        super(context);
        screenSize = AppUtils.getScreenSize(context);
        paint = new Paint(Paint.DITHER_FLAG);
        // A square as wide as the screen, matching the size setParentView gives this view.
        bitmap = Bitmap.createBitmap(screenSize[0], screenSize[0], Bitmap.Config.ARGB_8888);
        canvas = new Canvas();
        canvas.setBitmap(bitmap);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        paint.setColor(Color.rgb(255, 137, 1));
        paint.setAntiAlias(true);
        this.nodes = nodes;
        segments = new ArrayList<>();
        // nodes must be assigned first, since linkNodes looks nodes up by id.
        linkNodes();
        this.callback = callback;
        this.verifyMode = verifyMode;
        sequence = new StringBuilder();
        this.expectedSequence = expectedSequence;
    }

    /**
     * Maps each of the eight node pairs with one node between them on a row, column or diagonal to
     * that middle node, e.g. "1,9" to 5; keys list the smaller id first.
     */
    private void linkNodes() {
        nodeLinks = new HashMap<>();
        nodeLinks.put("1,3", findNodeById(2));
        nodeLinks.put("1,7", findNodeById(4));
        nodeLinks.put("1,9", findNodeById(5));
        nodeLinks.put("2,8", findNodeById(5));
        nodeLinks.put("3,7", findNodeById(5));
        nodeLinks.put("3,9", findNodeById(6));
        nodeLinks.put("4,6", findNodeById(5));
        nodeLinks.put("7,9", findNodeById(8));
    }

    /**
     * Linear search by id; returns null if no node has that id.
     */
    private GesturePoint findNodeById(int id) {
        for (GesturePoint p : nodes) {
            if (p.getIndex() == id) {
                return p;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap ,0 ,0 ,null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a reset is pending, touches are swallowed without changing anything.
        if (!enabled) { return true; }
        // The normal color is restored on every event because showErrorSegments leaves the paint
        // in the error color.
        paint.setColor(Color.rgb(245, 142, 33));
        GesturePoint tmpNode;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                touchX = (int)event.getX();
                touchY = (int)event.getY();
                // A touch down outside every node leaves lastNode null; the move handler then
                // starts the path at the first node the finger enters.
                lastNode = findNodeAt(touchX, touchY);
                if (lastNode != null) {
                    // State 1 marks a node as part of the path, which stops it from being added
                    // again.
                    lastNode.setState(1);
                    sequence.append(lastNode.getIndex());
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP :
                if (verifyMode) {
                    if (expectedSequence.equals(sequence.toString())) {
                        callback.onVerified();
                    } else {
                        callback.onMismatch();
                    }
                } else {
                    // The sequence may be empty if no node was touched; it stays as it is until a
                    // reset.
                    callback.onSequence(sequence.toString());
                }
                break;
            case MotionEvent.ACTION_MOVE :
                // Clearing and redrawing the committed segments erases the line that followed the
                // finger on the previous move.
                redrawSegments();
                tmpNode = findNodeAt((int)event.getX(), (int)event.getY());
                if (lastNode == null && tmpNode == null) {
                    break;
                }

                if (lastNode == null) {
                    lastNode = tmpNode;
                    lastNode.setState(1);
                    sequence.append(lastNode.getIndex());
                }

                // A segment is added only when the finger is in a different node that is not
                // already in the path.
                if (tmpNode != null && !lastNode.equals(tmpNode) && 1 != tmpNode.getState()) {
                    // This direct line only lasts until the next move, when the bitmap is redrawn
                    // from the segment list.
                    canvas.drawLine(lastNode.getCenterX(), lastNode.getCenterY(), tmpNode.getCenterX(), tmpNode.getCenterY(), paint);
                    tmpNode.setState(1);

                    GesturePoint between = findLink(lastNode, tmpNode);
                    // E.g. path at 1 and finger enters 3 with 2 unused: segments 1-2 and 2-3 are
                    // added and "23" is appended; if 2 is already used, one segment 1-3 is added
                    // and only "3" is appended.
                    if (between != null && 1 != between.getState()) {
                        segments.add(new Pair<>(lastNode, between));
                        sequence.append(between.getIndex());
                        segments.add(new Pair<>(between, tmpNode));
                        sequence.append(tmpNode.getIndex());
                        between.setState(1);
                        lastNode = tmpNode;
                    } else {
                        segments.add(new Pair<>(lastNode, tmpNode));
                        sequence.append(tmpNode.getIndex());
                        lastNode = tmpNode;
                    }
                } else {
                    // Not on a new node: draw a line from the path's end to the finger.
                    canvas.drawLine(lastNode.getCenterX(), lastNode.getCenterY(), event.getX(), event.getY(), paint);
                }
                invalidate();
                break;
        }
        return true;
    }

    /**
     * A positive delay blocks input and repaints the path in the error color before the reset;
     * with zero the reset is just posted, with no error display. The Handler uses the calling
     * thread's looper.
     */
    public void resetDelayed(long msDelayed) {
        if (msDelayed > 0) {
            enabled = false;
            showErrorSegments();
        }

        new Handler().postDelayed(new ResetTask(), msDelayed);
    }

    /**
     * Gives a new empty sequence, clears the segments and the bitmap, sets every node back to
     * state 0, and only then accepts input again.
     */
    final class ResetTask implements Runnable {
        @Override
        public void run() {
            sequence = new StringBuilder();
            segments.clear();
            redrawSegments();
            for (GesturePoint p : nodes) {
                p.setState(0);
            }
            invalidate();
            enabled = true;
        }
    }

    /**
     * The rectangle is half-open, so a point on the right or bottom edge does not hit that node.
     */
    private GesturePoint findNodeAt(int x, int y) {
        for (GesturePoint p : nodes) {
            int leftX = p.getLeftX();
            int rightX = p.getRightX();
            if (x >= leftX && x < rightX) {
                int topY = p.getTopY();
                int bottomY = p.getBottomY();
                if (y >= topY && y < bottomY) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * The key is the same in either direction, e.g. from 9 to 1 it is "1,9", which gives 5.
     */
    private GesturePoint findLink(GesturePoint prev, GesturePoint current) {
        int a = prev.getIndex();
        int b = current.getIndex();
        String key = (a < b ? ("" + a + "," + b) : ("" + b + "," + a));
        return nodeLinks.get(key);
    }

    private void redrawSegments(){
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (Pair<GesturePoint, GesturePoint> p : segments) {
            canvas.drawLine(p.first.getCenterX(), p.first.getCenterY(), p.second.getCenterX(), p.second.getCenterY(), paint);
        }
    }

    /**
     * Both ends of every segment are set to state 2; a path of one node has no segments, so its
     * node keeps state 1.
     */
    private void showErrorSegments() {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        paint.setColor(Color.rgb(154, 7, 21));
        for (Pair<GesturePoint, GesturePoint> p : segments) {
            p.first.setState(2);
            p.second.setState(2);
            canvas.drawLine(p.first.getCenterX(), p.first.getCenterY(), p.second.getCenterX(), p.second.getCenterY(), paint);
        }
        invalidate();
    }
}
