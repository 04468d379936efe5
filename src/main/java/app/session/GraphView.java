/*
 * Custom view that displays a graph kept in an off-screen bitmap: PlotTask redraws buffer_ through
 * bufferCanvas_ under lock_, and onDraw copies the bitmap to the screen at drawX_, drawY_.
 */
package app.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GraphView extends View
{
	public Paint paint_=new Paint();
	public Path dataPath_=new Path();
	public Path guidePath_=new Path();
	public Bitmap buffer_=null;
	public Canvas bufferCanvas_=null;	
	public int sampleCount_=0;
	public float smoothing_=0;
	public ArrayList<Integer> samples_=new ArrayList<Integer>(0);
	/**
	 * Shared with PlotTask, so onDraw never copies the bitmap while it is being redrawn.
	 */
	public Lock lock_=new ReentrantLock();
	public ExecutorService executor_=Executors.newFixedThreadPool(1);
	public ArrayList<Future<?>> futures_=new ArrayList<Future<?>>(5);
	public int drawX_=-1, drawY_=-1;
	public int rightEdge_=0, baseline_=0;

	public GraphView(Context context)
	{
		super(context);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		lock_.lock();
		// Nothing is drawn until buffer_ is allocated.
		if(buffer_!=null)
			canvas.drawBitmap(buffer_, drawX_, drawY_, null);
		lock_.unlock();
	}
}
