package com.alnoria.polyfallminoes;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

/* GameTimer
* Runs a task repeatedly at a set interval through a Handler.
* Each call to startTicking() wraps the task with a new ID; a wrapped task
* whose ID is no longer current, or that runs after stopTicking(), does
* nothing and schedules nothing, also when the task itself stops or restarts the timer.
*/
public class GameTimer {
	public interface IEventScheduler {
		public void scheduleEvent(Runnable task, long time);
	}
	
	private static final String LOG_TAG = "GameTimer";
	private static final long DEFAULT_MILLIS_PER_TICK = 2000;
	private int wrappedTaskID = 0; // Incremented for each new wrapped task
	private Handler handler;
	private Runnable task, wrappedTask;
	private Long nextTick;  // Stores the time of the next "tick" when in action.
	private long millisPerTick;

	GameTimer(final Runnable runnable) {
		this(runnable, DEFAULT_MILLIS_PER_TICK);
	}
	GameTimer(final Runnable runnable, long millisPerTick) {
		Log.i(LOG_TAG, "Creating new timer.");
		// Handler() binds to the calling thread's Looper, so the timer must be built on a thread
		// that has one. The task then runs there.
		handler = new Handler();
		nextTick = null;
		this.millisPerTick = millisPerTick;
		task = runnable;
	}

	public void setMillisPerTick(final long value) {
		millisPerTick = value;
	}
	public long getMillisPerTick() {
		return millisPerTick;
	}
	public void startTicking() {
		// An absolute time, so each delay is measured from when the tick was chosen.
		nextTick = SystemClock.uptimeMillis() + millisPerTick; // picks an absolute time to tick
		newWrapTask();
		scheduleNext();
	}
	public void stopTicking() {
		nextTick = null; // Pending ticks see this and do nothing
	}
	public boolean isTicking() {
		return (nextTick != null);
	}
	private void newWrapTask() {
		// A new ID voids any wrapped task posted by an earlier startTicking, so starting twice
		// never doubles the ticks.
		wrappedTaskID += 1;
		final int newID = wrappedTaskID;
		wrappedTask = new Runnable() {
			public void run() {
				// If the timer is no longer active since the schedule, do nothing.
				if ((wrappedTaskID != newID) || (nextTick == null)) return; 
				task.run();
				if ((wrappedTaskID != newID) || (nextTick == null)) return; // the task stopped or restarted the timer
				// The next tick counts from after the task finishes, so a slow task does not
				// shorten the gap. A changed delay applies from here.
				nextTick = SystemClock.uptimeMillis() + millisPerTick; // picks next absolute tick time
				scheduleNext();
			}
		};
	}
	private void scheduleNext() {
		if (nextTick != null) {
			final long tilNextTick = nextTick - SystemClock.uptimeMillis();
			handler.postDelayed(wrappedTask, tilNextTick);
		}
	}
}
