/*
 * Redraws a GraphView's off-screen bitmap from its samples, then asks for a repaint.
 */
package app.session;

import android.graphics.Color;
import android.graphics.Paint;

public class PlotTask implements Runnable
{
	public final GraphView view;

	public PlotTask(GraphView view)
	{
		this.view=view;
	}

	public void run()
	{
		view.lock_.lock();
		try
		{
			// Samples end one column left of rightEdge_: with rightEdge_ 100 and three samples,
			// points sit at x 97, 98 and 99, and the path is closed back to baseline_.
			int x=view.rightEdge_-view.samples_.size();
			view.dataPath_.rewind();
			view.dataPath_.moveTo(x, view.baseline_);
			for(Integer p : view.samples_)
			{
				view.dataPath_.lineTo(x,p);
				x++;
			}
			view.dataPath_.lineTo(view.rightEdge_,view.baseline_);
			view.bufferCanvas_.drawColor(Color.WHITE);		
			view.paint_.setStyle(Paint.Style.FILL_AND_STROKE);
			view.paint_.setColor(Color.BLACK);		
			view.bufferCanvas_.drawPath(view.dataPath_,view.paint_);
			view.paint_.setStyle(Paint.Style.STROKE);		
			view.paint_.setColor(Color.GREEN);		
			view.bufferCanvas_.drawPath(view.guidePath_,view.paint_);
		}
		finally
		{
			view.lock_.unlock();
		}
		view.postInvalidate();
	}

}
