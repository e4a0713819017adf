/*
 * One dot of the gesture pad: its hit box edges, the ImageView that shows it, its number and its
 * display state. setState is the only writer of the state and also swaps the background image, so
 * after any call the stored state and the picture match.
 */
package com.zaltemex.util;

import android.widget.ImageView;

import com.zaltemex.R;

/**
 * 手势密码的一个点：命中区域、对应图片、编号（1-9）和状态（0 普通，1 选中，2 错误）。
 */
public class GesturePoint {
    private int leftX;
    private int rightX;
    private int topY;
    private int bottomY;
    private ImageView image;
    private int index;
    private int state;

    public GesturePoint(int leftX, int rightX, int topY, int bottomY, ImageView image, int index) {
        this.leftX = leftX;
        this.rightX = rightX;
        this.topY = topY;
        this.bottomY = bottomY;
        this.image = image;
        this.index = index;
    }

    public int getLeftX() {
        return leftX;
    }

    public int getRightX() {
        return rightX;
    }

    public int getTopY() {
        return topY;
    }

    public int getBottomY() {
        return bottomY;
    }

    public int getCenterX() {
        // Integer division rounds down: edges 0 and 101 give 50.
        return (leftX + rightX) / 2;
    }

    public int getCenterY() {
        return (topY + bottomY) / 2;
    }

    public int getIndex() {
        return index;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        if (state == 1) {
            image.setBackgroundResource(R.mipmap.gesture_selected);
        } else if (state == 2) {
            image.setBackgroundResource(R.mipmap.gesture_error);
        } else {
            // Any value other than 1 or 2 shows the normal image but is still stored as given.
            image.setBackgroundResource(R.mipmap.gesture_normal);
        }
    }
}
