/*
 * Plays a frame animation described by an XML resource. LoadAnimationDefinition turns each item
 * tag with a drawable and a duration into an AnimationFrame that holds an open raw-resource
 * stream. A background AnimationThread decodes frames from those streams and posts them through a
 * Handler to setImageDrawable on the UI thread. Start and Stop keep at most one thread, and Stop
 * interrupts and joins it. Loading a new definition or detaching from the window stops playback
 * first, and layout attributes supply the first definition and the autostart flag.
 */
package com.melbero.cgxlib.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.melbero.cgxlib.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class AnimateView extends AppCompatImageView {
	/**
	 * Runs on the UI thread through uiHandler_, and it reads drawable when it runs, not when it
	 * was posted.
	 */
	public class FrameUpdater implements Runnable {
		public Drawable drawable = null;

		@Override
		public void run() {
			setImageDrawable(drawable);
		}
	}

	public class AnimationThread extends Thread {
		@Override
		public void run() {
			try {
				// Frame 0 is decoded before the loop, and its stream is reset so that a later
				// cycle can read it from the start again.
				Drawable animationFrame = Drawable.createFromStream(animationDefinitions_.elementAt(0).stream, null);
				animationDefinitions_.elementAt(0).stream.reset();
				int frameIndex = 0;
				FrameUpdater displayFrame = new FrameUpdater();

				// Special case - just a single frame
				if (animationDefinitions_.size() == 1) {
					displayFrame.drawable = animationFrame;
					uiHandler_.post(displayFrame);
					return;
				}

				// General case
				while (!Thread.interrupted()) {
					displayFrame.drawable = animationFrame;
					uiHandler_.post(displayFrame);

					int thisFrameIndex = frameIndex;
					// With 3 frames the index cycles 0, 1, 2, 0, while thisFrameIndex keeps the
					// duration of the frame just posted.
					frameIndex = (frameIndex + 1) % animationDefinitions_.size();

					// get next record into input stream and make sure we're pointing at the beginning
					long hold = System.currentTimeMillis();
					animationFrame = Drawable.createFromStream(animationDefinitions_.elementAt(frameIndex).stream, null);
					animationDefinitions_.elementAt(frameIndex).stream.reset();
					// Decoding the next frame counts against the current frame's duration: with
					// 100 ms and a 30 ms decode the thread sleeps 70 ms, and a decode of 100 ms or
					// more means no sleep.
					long elapsedTime = System.currentTimeMillis() - hold;
					if (elapsedTime < animationDefinitions_.elementAt(thisFrameIndex).duration) {
						Thread.sleep(animationDefinitions_.elementAt(thisFrameIndex).duration - elapsedTime);
					}
				}
			} catch (InterruptedException e) {
				// Catching the exception clears the thread's interrupt flag, so it is set again
				// here, and run then returns.
				interrupt();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public class AnimationFrame {
		public int drawableId;
		public int duration;
		public InputStream stream = null;

		/**
		 * -1 matches the defaults used when reading the attributes, so a frame that is still -1
		 * has a missing attribute.
		 */
		public AnimationFrame() {
			drawableId = -1;
			duration = -1;
		}
	}

	public int resourceId_ = 0;
	public Vector<AnimationFrame> animationDefinitions_ = null;
	public Handler uiHandler_ = null;
	public AnimationThread animationThread_ = null;

	public boolean autostart_ = false;

	private void LoadAnimationDefinition(int description) {
		// Stopping first keeps the thread from reading streams that are about to be closed.
		Stop();  // In case this method is called when the animation is already running
		// A zero id returns after stopping, and the previous frames and resourceId_ stay as they
		// were.
		if (description == 0) return;
		resourceId_ = description;
		if (animationDefinitions_ == null)
		    animationDefinitions_ = new Vector<>();
		else {
		    // The frame streams of the previous definition are closed before they are dropped
		    for (AnimationFrame frame : animationDefinitions_) {
		        try {
		            frame.stream.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		    animationDefinitions_.clear();
		}

		// We have a new description file Id. Parse the new file
		XmlResourceParser parser = getResources().getXml(description);
		try {
			int eventType = parser.next();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					// The tag name is compared without regard to case, and an item lacking either
					// attribute is skipped.
					if (parser.getName().compareToIgnoreCase("item") == 0) {
						AnimationFrame newFrame = new AnimationFrame();
						newFrame.drawableId = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "drawable", -1);
						newFrame.duration = parser.getAttributeIntValue("http://schemas.android.com/apk/res/android", "duration", -1);
						if ((newFrame.drawableId != -1) && (newFrame.duration != -1)) {
							newFrame.stream = getResources().openRawResource(newFrame.drawableId);
							animationDefinitions_.add(newFrame);
						}
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		parser.close();
		if (autostart_) Start();
	}

	private void init(AttributeSet attrs, int defStyle) {
		// The Handler binds to the looper of the thread that builds the view, so posted frames run
		// on that thread.
		uiHandler_ = new Handler();
		// In case some of the attributes got passed in the layout...
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AnimateView, defStyle, 0);
		autostart_ = a.getBoolean(R.styleable.AnimateView_auto_start, false);
		int description = a.getResourceId(R.styleable.AnimateView_definition, 0);
		LoadAnimationDefinition(description);
		a.recycle();
	}

	public AnimateView(Context context) {
		super(context);
		init(null, 0);
	}

	public AnimateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public AnimateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * Does nothing while a thread is running or when no frames are loaded.
	 */
	public void Start() {
		if (animationThread_ != null) return;
		if (animationDefinitions_ == null || animationDefinitions_.size() == 0) return;
		animationThread_ = new AnimationThread();
		animationThread_.start();
	}

	public void Stop() {
		if (animationThread_ == null) return;
		// The thread is joined, so Stop returns once the thread has ended.
		animationThread_.interrupt();
		try {
			animationThread_.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Clearing the field lets a later Start create a fresh thread.
		animationThread_ = null;
	}

	@Override
	protected void onDetachedFromWindow() {
		// The animation ends with the view's window.
		Stop();
		super.onDetachedFromWindow();
	}

	/**
	 * @return int
	 */
	public int getDefinition() {
		return resourceId_;
	}

	/**
	 * @param description int
	 */
	public void setDefinition(int description) {
		LoadAnimationDefinition(description);
	}

	/**
	 * @return boolean
	 */
	public boolean getAutoStart() {
		return autostart_;
	}

	/**
	 * @param autostart boolean
	 */
	public void setAutoStart(boolean autostart) {
		// Affects only the next definition load and does not start or stop playback now.
		autostart_ = autostart;
	}
}
