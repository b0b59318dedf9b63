/*
 * Runs two GameTimers at 100 ms per tick for one second of main-looper time. One timer calls
 * stopTicking from its own task and the other calls startTicking from its own task. The counts
 * show that the stop ends ticking after one run, and that the restart leaves a single chain of
 * ticks.
 */
package com.alnoria.polyfallminoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The timer that drives the ticks, when its own task stops or restarts it. */
@RunWith(RobolectricTestRunner.class)
public class GameTimerTest
{
	/**
	 * These are fields, not locals, so each lambda can name the timer it is passed to.
	 */
	private GameTimer stopping, restarting;
	private int stops, restarts;

	private void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void aTaskThatStopsItsTimerStopsItAndOneThatRestartsItDoesNotDoubleTheTicks()
	{
		stopping = new GameTimer(() -> { stops++; stopping.stopTicking(); }, 100);
		restarting = new GameTimer(() -> { if (++restarts == 1) restarting.startTicking(); }, 100);
		stopping.startTicking();
		restarting.startTicking();
		idle(1000);
		assertEquals(1, stops);
		assertFalse(stopping.isTicking());
		// 1000 ms at 100 ms per tick gives ten runs; a second chain of ticks would have doubled
		// that.
		assertEquals(10, restarts);
	}
}
