/*
 * Lays out the nine nodes of a 3x3 pattern grid and creates the GestureDrawline overlay that draws
 * and records the gesture. Each node gets an ImageView and a GesturePoint whose hit rectangle
 * matches where onLayout places that image, and the same GesturePoint list is shared with the
 * overlay. setParentView sizes both views as a square as wide as the screen and adds them to a
 * parent, and resetDelayed passes straight to the overlay.
 */
package com.zaltemex.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaltemex.R;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.GesturePoint;

import java.util.ArrayList;
import java.util.List;

public class GestureContentView extends ViewGroup {
    /**
     * Screen width divided by 3.5, e.g. a 1080 px screen gives 308 px cells, so the three columns
     * span 924 px.
     */
    private int cellSize;

    private GestureDrawline gestureLine;

    private boolean verifyMode;

    private Context context;
    // 每个格子内边距占格子宽度的比例的倒数
    private int paddingDivisor = 6;

    // 存放9个点
    private List<GesturePoint> nodes;

    private int[] screenSize;

    public GestureContentView(Context context, boolean verifyMode, String expectedSequence, GestureDrawline.GestureCallback callback) {
        super(context);
        screenSize = AppUtils.getScreenSize(context);
        // The cast truncates: (int)(1080 / 3.5) = 308.
        cellSize = (int)(screenSize[0] / 3.5);
        nodes = new ArrayList<>();
        this.context = context;
        this.verifyMode = verifyMode;
        createNodes();
        // The overlay is created after createNodes because it looks up nodes by id as soon as it
        // is built.
        gestureLine = new GestureDrawline(context, nodes, verifyMode, expectedSequence, callback);
    }

    private void createNodes() {
        int index;
        // Loop index 0 to 8 becomes node id 1 to 9, numbered row by row from the top left.
        for (index = 0; index < 9; index++) {
            ImageView image = new ImageView(context);
            image.setBackgroundResource(R.mipmap.gesture_normal);
            int screenWidth = screenSize[0];
            // These layout params are not what places the image; onLayout sets its final position
            // from cellSize.
            image.setLayoutParams(new ViewGroup.LayoutParams(screenWidth / 3, screenWidth / 3));
            addView(image);
            invalidate();

            int row = index / 3;
            int column = index % 3;

            // Each cell is inset by a sixth of its size on every side; e.g. with 308 px cells the
            // center node (index 4) spans 359 to 565 on both axes.
            int leftX = column * cellSize + cellSize / paddingDivisor;
            int topY = row * cellSize + cellSize / paddingDivisor;
            int rightX = column * cellSize + cellSize - cellSize / paddingDivisor;
            int bottomY = row * cellSize + cellSize - cellSize / paddingDivisor;

            // GesturePoint takes both x bounds before both y bounds, unlike the left, top, right,
            // bottom order used in onLayout.
            nodes.add(new GesturePoint(leftX, rightX, topY,
                    bottomY, image, index + 1));
        }
    }

    /**
     * The overlay is added before this grid, so the grid is drawn above it; both use the same
     * screen-width square.
     */
    public void setParentView(ViewGroup view){
        int screenWidth = screenSize[0];
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(screenWidth, screenWidth);
        this.setLayoutParams(params);
        gestureLine.setLayoutParams(params);
        view.addView(gestureLine);
        view.addView(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the same formula as createNodes, so each child sits exactly on its node's hit
        // rectangle.
        for (int i = 0; i < getChildCount(); i++) {
            int row = i / 3;
            int col = i % 3;

            getChildAt(i).layout(col * cellSize + cellSize / paddingDivisor,
                    row * cellSize + cellSize / paddingDivisor,
                    col * cellSize + cellSize - cellSize / paddingDivisor,
                    row * cellSize + cellSize - cellSize / paddingDivisor);
        }

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with this view's own specs; their measured size does not affect
        // where onLayout puts them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void resetDelayed(long msDelayed) {
        gestureLine.resetDelayed(msDelayed);
    }
}
