/*
 * Draws one horizontal bar per page, centred in the padded area, and colours the bar at
 * currentIndex differently from the rest. setPageState stores the index and count and then asks
 * for a redraw.
 */
package com.zaltemex.widget.AutoLoopSwitch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zaltemex.R;

public class PageShowView extends View {

	int currentColor = 0;
	int otherColor = 0;
	int pageCount = 0;
	int currentIndex = 0;
	private Paint paint = null;
	
	public PageShowView(Context context, AttributeSet attrs) {
		super(context, attrs);	
		
		init();
	}
	
	public PageShowView(Context context) {
		this(context, null);
	}

	protected void init(){
		Resources res = getResources();		
		currentColor = res.getColor(R.color.loopswitch_page_current);
		otherColor = res.getColor(R.color.loopswitch_page_other);
		paint = new Paint();
	}	
	
	
	public void setPageState(int current,int count){
		currentIndex = current;
		pageCount = count;
		this.invalidate();
	}
	
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		int h = this.getHeight()-this.getPaddingTop()-this.getPaddingBottom();
		int w = this.getWidth()-this.getPaddingLeft()-this.getPaddingRight();
		
		// The stroke width is a tenth of the padded height and each bar is six strokes long. With
		// h = 40 the pen is 4 px, the bars are 24 px and the gaps are 12 px.
		int pen_width = h/10;
		int line_len = pen_width*6;
		
		if(pageCount<=1){return;}
		// Fewer than two pages draw nothing. If the bars and gaps overflow the width, the bars
		// shrink so the row fits: with w = 100, 5 pages and a 4 px pen, each bar gets (100 - 48) /
		// 5 = 10 px.
		if((line_len*pageCount+pen_width*3*(pageCount-1))>w){
			line_len = (w-pen_width*3*(pageCount-1))/pageCount;
		}
		int step = pen_width*3;
		
		int total_width = line_len*pageCount+step*(pageCount-1);
		
		int start_x = this.getPaddingLeft()+w/2-total_width/2;
		
		paint.setStrokeWidth(pen_width);
		
		
		for(int i=0;i<pageCount;i++){
			if(i!=currentIndex){
				paint.setColor(otherColor);
			}
			else{
				paint.setColor(currentColor);
			}
			
			canvas.drawLine(start_x, this.getPaddingTop()+h/2, start_x+line_len, this.getPaddingTop()+h/2, paint);
			
			start_x+=line_len;
			start_x+=step;
		}
		
		
	}


	public int getCurrent() {
		return currentIndex;
	}
	
}
