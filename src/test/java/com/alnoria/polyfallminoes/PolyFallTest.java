package com.alnoria.polyfallminoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.alnoria.polyfallminoes.PolyFall.RunState;

@RunWith(RobolectricTestRunner.class)
public class PolyFallTest
{
	private ActivityController<PolyFall> controller;
	private PolyFall activity;

	@Before
	public void launch()
	{
		controller = Robolectric.buildActivity(PolyFall.class).setup();
		activity = controller.get();
		draw();
	}

	/** Draws as the platform does: only what was invalidated. */
	private void draw()
	{
		shadowOf(Looper.getMainLooper()).idle();
		if (activity.findViewById(R.id.blockview).isDirty())
			activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}

	private void tick()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		draw();
	}

	private void key(int keyCode)
	{
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		draw();
	}

	private String text()
	{
		return ((TextView) activity.findViewById(R.id.text)).getText().toString();
	}

	private GameBoard board() throws Exception
	{
		Field f = PolyFall.class.getDeclaredField("board");
		f.setAccessible(true);
		return (GameBoard) f.get(activity);
	}

	@Test
	public void launchShowsMainMenuAndSpaceStartsAGame() throws Exception
	{
		assertEquals(RunState.MAINMENU, activity.getState());
		assertTrue(text().contains("v 1.0.1"));
		assertTrue(text().contains("a falling block game"));

		key(KeyEvent.KEYCODE_SPACE);
		assertEquals(RunState.PLAYING, activity.getState());
		GameBoard board = board();
		assertEquals(0, board.score);
		assertEquals(1, board.level);
		assertEquals(5, board.curPiece.loc()[0]);
		assertEquals(0, board.curPiece.loc()[1]);
		tick();
		assertEquals(1, board.curPiece.loc()[1]);
	}
}
