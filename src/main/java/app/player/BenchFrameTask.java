/*
 * Timer task that animates an ActivityBench image view: each tick hands work to the UI thread,
 * which shows the next image of bench.FRAMES and, whenever the cycle restarts at index zero, moves
 * the view to a random margin below offsetX and offsetY.
 */
package app.player;

import android.widget.FrameLayout;

import com.melbero.cgxlib.bench.ActivityBench;

import java.util.TimerTask;

public class BenchFrameTask extends TimerTask {

	// Constructor
	public BenchFrameTask(ActivityBench bench) {
		
		this.bench = bench;		
	}
	
	@Override
	public void run() {
		
		bench.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if(bench.frameIndex == 0) {
					
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bench.animationView.getLayoutParams();
					
					lp.topMargin = (int) (Math.random() * bench.offsetY);			
					lp.leftMargin = (int) (Math.random() * bench.offsetX);
					
					bench.animationView.requestLayout();
				}
				
				bench.animationView.setImageResource(bench.FRAMES[bench.frameIndex]);
				
				bench.frameIndex++;
				
				if(bench.frameIndex >= bench.FRAMES.length)
					bench.frameIndex = 0;
				
		    }
		});
		
	}
	
	public final ActivityBench bench;
}
