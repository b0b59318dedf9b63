/*
 * Drives the PolyFall activity under Robolectric the way a player would. It uses key presses
 * through onKeyDown, menu clicks, touches, orientation-sensor readings, and looper time for ticks.
 * The use method reaches the activity's private GameBoard by reflection, and tests both set fields
 * on it and read results from it, from the activity's RunState and from the text view. After each
 * action, draw runs the main looper and redraws the window, so the views are drawn before the
 * asserts. Each time the activity is rebuilt, use must run again, because the board and the views
 * belong to the new instance.
 */
package com.alnoria.polyfallminoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import com.alnoria.polyfallminoes.GameBoard.Block;
import com.alnoria.polyfallminoes.PolyFall.OptionsMenuItem;
import com.alnoria.polyfallminoes.PolyFall.RunState;

/** The jobs, each run the way a player runs it: keys, touches, menu picks, sensor readings and ticks. */
@RunWith(RobolectricTestRunner.class)
public class PolyFallTest
{
	private ActivityController<PolyFall> controller;
	private PolyFall activity;
	private GameBoard board;

	@Before
	public void launch() throws Exception
	{
		use(Robolectric.buildActivity(PolyFall.class).setup());
	}

	private void use(ActivityController<PolyFall> newController) throws Exception
	{
		controller = newController;
		activity = controller.get();
		// The board field is private, so it is read by reflection, and it must be read again after
		// any recreate or restore.
		Field f = PolyFall.class.getDeclaredField("board");
		f.setAccessible(true);
		board = (GameBoard) f.get(activity);
		draw();
	}

	/** Draws frames as the platform does: only while the board view was invalidated. */
	private void draw()
	{
		View boardView = activity.findViewById(R.id.blockview);
		// Draws at most five frames, and stops as soon as the looper is idle and the board view
		// needs no redraw.
		for (int frame = 0; frame < 5; frame++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (!boardView.isDirty())
				return;
			// A 480 by 800 bitmap gives the whole window something to draw into.
			activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		}
	}

	private void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		draw();
	}

	private void tick()
	{
		// One second of looper time, which the tests expect to move a falling piece down exactly
		// one row.
		idle(1000);
	}

	private void key(int keyCode)
	{
		// Calls the handler directly rather than dispatching the event, so view focus plays no
		// part.
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		draw();
	}

	private void menu(OptionsMenuItem item)
	{
		// clickMenuItem takes an item id, so this expects each item's id to equal its ordinal.
		shadowOf(activity).clickMenuItem(item.ordinal());
		draw();
	}

	private String text()
	{
		return ((TextView) activity.findViewById(R.id.text)).getText().toString();
	}

	/** A new game with a piece of plain blocks falling at x, y. */
	private Piece startWith(Piece.Shape shape, int x, int y)
	{
		// SPACE from the main menu starts a game, and the piece it spawns is replaced below.
		key(KeyEvent.KEYCODE_SPACE);
		Piece piece = new Piece(shape, x, y, board.xSize, board.ySize);
		// Plain blocks keep any effect from firing when this piece lands.
		for (Block b : piece.getBlocks())
			b.type = Block.Type.Plain;
		board.curPiece = piece;
		return piece;
	}

	/** The cells that a piece covers, in reading order. */
	private String cells(Piece piece)
	{
		int[][] cells = piece.blockXYs();
		// Sorting by row, then by column, makes two placements compare as equal strings whatever
		// the piece's block order.
		Arrays.sort(cells, (a, b) -> a[1] != b[1] ? a[1] - b[1] : a[0] - b[0]);
		return Arrays.deepToString(cells);
	}

	private TextOverlayView effectLabel()
	{
		// The label is looked for among the board view's siblings in the same parent.
		ViewGroup parent = (ViewGroup) activity.findViewById(R.id.blockview).getParent();
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getChildAt(i) instanceof TextOverlayView)
				return (TextOverlayView) parent.getChildAt(i);
		return null;
	}

	@Test
	public void launchShowsMainMenuAndSpaceStartsAGame()
	{
		assertEquals(RunState.MAINMENU, activity.getState());
		assertTrue(text().contains("v 1.0.1\n(c) 2009 Example Studio"));
		assertTrue(text().contains("a falling block game\n\nuse your Menu key"));
		assertNotNull(effectLabel());

		key(KeyEvent.KEYCODE_SPACE);
		assertEquals(RunState.PLAYING, activity.getState());
		assertEquals(0, board.score);
		assertEquals(1, board.level);
		// A new piece spawns at column 5 of row 0, and one tick drops it one row.
		assertEquals(5, board.curPiece.loc()[0]);
		assertEquals(0, board.curPiece.loc()[1]);
		tick();
		assertEquals(1, board.curPiece.loc()[1]);
	}

	@Test
	public void newGameFromTheMenuResetsARunningGame()
	{
		// A DOT on the floor lands on the first tick and stays on the board until the menu resets
		// it.
		startWith(Piece.Shape.DOT, 0, 19);
		board.score = 7;
		tick();
		assertNotNull(board.blockAt(0, 19));

		menu(OptionsMenuItem.NEW_GAME);
		assertEquals(RunState.PLAYING, activity.getState());
		assertEquals(0, board.score);
		assertNull(board.blockAt(0, 19));
		assertEquals(0, board.curPiece.loc()[1]);
	}

	@Test
	public void keysSteerThePieceAndBlocksStopIt()
	{
		Piece piece = startWith(Piece.Shape.DASH, 0, 5);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		// Left from column 0 wraps to column 9, and two rights from 9 wrap through 0 to 1.
		assertEquals(9, piece.loc()[0]);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, piece.loc()[0]);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(6, piece.loc()[1]);

		String upright = cells(piece);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		// A turn lays the three-block DASH flat, starting from the piece's location, and UP turns
		// it back.
		assertEquals("[[1, 6], [2, 6], [3, 6]]", cells(piece));
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(upright, cells(piece));

		board.curBoard[6][0] = new Block(Block.Type.Plain);
		board.curBoard[6][2] = new Block(Block.Type.Plain);
		// Moving left would cover (0, 6) and the flat turn would cover (2, 6). Both moves are
		// refused, so the piece keeps its upright cells at column 1.
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(upright, cells(piece));
	}

	@Test
	public void xOnAnUnturnedSymmetricPieceMirrorsItInPlace()
	{
		Piece piece = startWith(Piece.Shape.PLUS, 5, 3);
		String before = cells(piece);
		key(KeyEvent.KEYCODE_X);
		// PLUS is symmetric both ways, so each mirror leaves the covered cells unchanged.
		assertEquals(before, cells(piece));
		key(KeyEvent.KEYCODE_Y);
		assertEquals(before, cells(piece));
	}

	private SensorManager sensors()
	{
		return (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
	}

	/** A reading delivered through the sensor service, to every listener still registered. */
	private void tilt(float pitch, float roll)
	{
		// For the orientation sensor the values are azimuth, pitch and roll, in that order.
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors().getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] {0, pitch, roll}).setTimestamp(1).build());
	}

	@Test
	public void tiltFlipsOnceUntilTheDeviceIsLevelAgainAlsoAfterARotation() throws Exception
	{
		// The sensor is added before the activity is built, so the activity can find it.
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		use(Robolectric.buildActivity(PolyFall.class).setup());
		Piece piece = startWith(Piece.Shape.ELL, 5, 5);
		// The recreate checks that the rebuilt activity still reacts to the sensor and steers the
		// piece the board kept.
		use(controller.recreate());
		String start = cells(piece);
		// A pitch near vertical flips the piece once. A second strong pitch with no level reading
		// in between changes nothing.
		tilt(88, 0);
		String flippedY = cells(piece);
		assertNotEquals(start, flippedY);
		tilt(-90, 0);
		assertEquals(flippedY, cells(piece));

		// A reading of 10, -10 counts as level again. The roll of -95 then flips the piece the
		// other way, giving a third shape.
		tilt(10, -10);
		tilt(0, -95);
		assertNotEquals(flippedY, cells(piece));
		assertNotEquals(start, cells(piece));
	}

	@Test
	public void landingClearsRowsScoresTheSquareAndRaisesTheLevel() throws Exception
	{
		// The DAH piece at column 5 fills the gaps in rows 18 and 19, so its landing clears both
		// rows.
		startWith(Piece.Shape.DAH, 5, 18);
		for (int x = 0; x < 10; x++)
			if (x != 5)
				board.curBoard[18][x] = board.curBoard[19][x] = new Block(Block.Type.Plain);
		board.curBoard[17][0] = new Block(Block.Type.Plain);
		board.linesRemoved = 3;

		tick();
		// Two rows score 2 squared, 4. The three lines already removed plus these two raise the
		// level to 2, and the block at (0, 17) drops to (0, 19).
		assertEquals(4, board.score);
		assertEquals(2, board.level);
		assertNotNull(board.blockAt(0, 19));
		assertNull(board.blockAt(1, 19));
		Field timer = GameBoard.class.getDeclaredField("timer");
		timer.setAccessible(true);
		// At level 2 the tick period is 1000 - 20 × 2 = 960 ms.
		assertEquals(1000 - 20 * 2, ((GameTimer) timer.get(board)).getMillisPerTick());
	}

	@Test
	public void aRunOfThreeBonusBlocksScoresAndShowsItsLabel()
	{
		startWith(Piece.Shape.DOT, 9, 19);
		for (int x = 0; x < 9; x++)
			board.curBoard[19][x] = new Block(x < 3 ? Block.Type.BonusPoints : Block.Type.Plain);

		tick();
		// This is 1 for the cleared row plus 90 for the run of three BonusPoints blocks.
		assertEquals(1 + 90, board.score);
		TextOverlayView label = effectLabel();
		assertEquals(View.VISIBLE, label.getVisibility());
		assertNotNull(label.getAnimation());
	}

	@Test
	public void theNextPieceComesFromTheFirstPreview()
	{
		startWith(Piece.Shape.DOT, 0, 19);
		Piece next = board.getNextPiece(0);
		tick();
		// The first tick lands the DOT, and the second brings in the preview as the falling piece.
		tick();
		assertSame(next, board.curPiece);
		assertNotSame(next, board.getNextPiece(0));
	}

	@Test
	public void pauseStopsTicksAndResumeGoesOnWithTheSameGame()
	{
		Piece piece = startWith(Piece.Shape.DOT, 4, 2);
		// While paused, a tick leaves the DOT at row 2. SPACE resumes play, and the next tick
		// drops it to row 3.
		key(KeyEvent.KEYCODE_P);
		assertEquals(RunState.PAUSED, activity.getState());
		assertEquals("Paused", text());
		tick();
		assertEquals(2, piece.loc()[1]);
		key(KeyEvent.KEYCODE_SPACE);
		tick();
		assertEquals(RunState.PLAYING, activity.getState());
		assertEquals(3, piece.loc()[1]);

		Menu menu = shadowOf(activity).getOptionsMenu();
		// Opening the options menu pauses play, and closing it resumes.
		activity.onPrepareOptionsMenu(menu);
		assertEquals(RunState.PAUSED, activity.getState());
		activity.onOptionsMenuClosed(menu);
		assertEquals(RunState.PLAYING, activity.getState());

		// A lifecycle pause also pauses play. After resume and a tick, the same piece is falling,
		// now at row 4.
		controller.pause();
		assertEquals(RunState.PAUSED, activity.getState());
		controller.resume();
		tick();
		assertEquals(RunState.PLAYING, activity.getState());
		assertSame(piece, board.curPiece);
		assertEquals(4, piece.loc()[1]);
	}

	private void clickName(int button, String name)
	{
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		// The name box is the first child of the dialog's view.
		EditText input = (EditText) ((ViewGroup) shadowOf(popup).getView()).getChildAt(0);
		if (name != null)
			input.setText(name);
		popup.getButton(button).performClick();
		draw();
	}

	@Test
	public void anEndedGameAsksForANameAndSavesTheScore()
	{
		startWith(Piece.Shape.DOT, 3, 3);
		board.score = 42;
		// With no falling piece and a block in row 0, the next tick cannot spawn a piece, so the
		// game ends and the timer stops.
		board.curPiece = null;
		board.curBoard[0][0] = new Block(Block.Type.Plain);
		tick();
		assertEquals(RunState.ENDING, activity.getState());
		assertFalse(board.isTicking());

		clickName(AlertDialog.BUTTON_POSITIVE, "Ann");
		assertEquals(RunState.HIGHSCORES, activity.getState());
		// The star marks the score just saved.
		assertTrue(text().contains("Ann * 42\n"));

		key(KeyEvent.KEYCODE_Q);
		key(KeyEvent.KEYCODE_SPACE);
		board.score = 5;
		// Q during play ends the game, and the name prompt is filled with the last name given.
		key(KeyEvent.KEYCODE_Q);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ann", ((EditText) ((ViewGroup) shadowOf(popup).getView()).getChildAt(0)).getText().toString());
		// Cancelling saves nothing, so only Ann's score remains; pressing back on the prompt below
		// does the same.
		clickName(AlertDialog.BUTTON_NEGATIVE, null);
		assertEquals(RunState.HIGHSCORES, activity.getState());
		assertEquals(1, new HighScores(activity).getTopScores(10).size());

		key(KeyEvent.KEYCODE_Q);
		key(KeyEvent.KEYCODE_SPACE);
		key(KeyEvent.KEYCODE_Q);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		draw();
		assertEquals(RunState.HIGHSCORES, activity.getState());
		assertEquals(1, new HighScores(activity).getTopScores(10).size());
	}

	@Test
	public void highScoresListTheBestFirstAndMarkTheMostRecent() throws Exception
	{
		HighScores scores = new HighScores(activity);
		scores.addScore("ann", 5);
		// Spacing the adds keeps their times apart, so cat is clearly the latest entry.
		Thread.sleep(5);
		scores.addScore("bob", 30);
		Thread.sleep(5);
		scores.addScore("cat", 10);

		key(KeyEvent.KEYCODE_S);
		assertEquals(RunState.HIGHSCORES, activity.getState());
		// The best score comes first, the latest is marked with * instead of :, and empty places
		// up to ten show as ...
		assertEquals("Your High Scores\n\nbob : 30\ncat * 10\nann : 5\n" + "...\n".repeat(7), text());
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(RunState.MAINMENU, activity.getState());

		menu(OptionsMenuItem.SCORES);
		assertTrue(text().startsWith("Your High Scores"));
	}

	@Test
	public void helpOpensFromHAndTheMenuAndLeadsBack()
	{
		key(KeyEvent.KEYCODE_H);
		assertEquals(RunState.HELP, activity.getState());
		assertTrue(text().contains("Manipulate the falling blocks"));
		// Either Left or Q leaves help for the main menu.
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(RunState.MAINMENU, activity.getState());

		menu(OptionsMenuItem.HELP);
		assertEquals(RunState.HELP, activity.getState());
		key(KeyEvent.KEYCODE_Q);
		assertEquals(RunState.MAINMENU, activity.getState());
		assertTrue(text().contains("use your Menu key"));
	}

	@Test
	public void quitSaysFarewellThenAKeyOrATouchCloses() throws Exception
	{
		key(KeyEvent.KEYCODE_Q);
		assertTrue(text().startsWith("Thanks for playing PolyFall!"));
		// The farewell waits for one more key or a touch before finishing.
		assertFalse(activity.isFinishing());
		key(KeyEvent.KEYCODE_A);
		assertTrue(activity.isFinishing());

		use(Robolectric.buildActivity(PolyFall.class).setup());
		menu(OptionsMenuItem.QUIT);
		assertEquals(RunState.QUITTING, activity.getState());
		// Any touch while quitting closes the activity.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 400, 0));
		assertTrue(activity.isFinishing());
	}

	/** The system kills PolyFall in the background and restores it from its saved state. */
	private void restoreThroughAParcel() throws Exception
	{
		// The activity is paused first, as the system does before saving.
		controller.pause();
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved).stop().destroy();
		Parcel parcel = Parcel.obtain();
		// Passing the bundle through a Parcel keeps only what survives that trip, as when the
		// process is killed.
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		use(Robolectric.buildActivity(PolyFall.class).setup(Bundle.CREATOR.createFromParcel(parcel)));
	}

	@Test
	public void aGameRestoredFromAParcelGoesOn() throws Exception
	{
		restoreThroughAParcel();
		// A saved main menu comes back as the main menu.
		assertEquals(RunState.MAINMENU, activity.getState());

		Piece piece = startWith(Piece.Shape.SQUARE, 4, 3);
		board.curBoard[19][0] = new Block(Block.Type.Bomb);
		board.score = 12;
		// checkForScoring clears no row here but recomputes the level from 101 removed lines,
		// which the test expects to be 10.
		board.linesRemoved = 101;
		board.checkForScoring();
		for (Piece p : new Piece[] { piece, board.getNextPiece(0) })
			for (int i = 0; i < p.getBlocks().length; i++)
				p.getBlocks()[i].type = Block.Type.values()[1 + i];
		String blocks = Arrays.toString(piece.getBlocks()) + Arrays.toString(board.getNextPiece(0).getBlocks());
		restoreThroughAParcel();
		assertEquals(RunState.PLAYING, activity.getState());
		assertEquals("[Bomb]", board.blockAt(0, 19).toString());
		assertEquals(12, board.score);
		assertEquals(10, board.level);
		assertEquals(cells(piece), cells(board.curPiece));
		assertEquals(blocks, Arrays.toString(board.curPiece.getBlocks()) + Arrays.toString(board.getNextPiece(0).getBlocks()));
		// At level 10, 1000 - 20 × 10 = 800 ms is one tick, moving the piece from row 3 to row 4.
		// The move left then shows that input still works after the restore.
		idle(1000 - 20 * 10);
		assertEquals(RunState.PLAYING, activity.getState());
		assertEquals(4, board.curPiece.loc()[1]);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(3, board.curPiece.loc()[0]);
	}

	@Test
	public void aRotationKeepsTheBoardStateAndText() throws Exception
	{
		String menuText = text();
		use(controller.recreate());
		assertEquals(RunState.MAINMENU, activity.getState());
		assertEquals(menuText, text());

		key(KeyEvent.KEYCODE_H);
		String helpText = text();
		use(controller.recreate());
		assertEquals(RunState.HELP, activity.getState());
		assertEquals(helpText, text());

		key(KeyEvent.KEYCODE_Q);
		key(KeyEvent.KEYCODE_SPACE);
		GameBoard playing = board;
		use(controller.recreate());
		// The same GameBoard instance outlives the recreate, rather than a copy rebuilt from saved
		// state.
		assertSame(playing, board);
		assertEquals(RunState.PLAYING, activity.getState());
	}

	@Test
	public void theOptionsMenuHoldsFourItemsWithTheirShortcuts()
	{
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals(4, menu.size());
		// Each entry is the item's title, letter shortcut and number shortcut, in menu order.
		String[] expected = {"New Game n 1", "High Scores s 6", "Help h 4", "Quit q 0"};
		for (int i = 0; i < 4; i++)
		{
			android.view.MenuItem item = menu.getItem(i);
			assertEquals(expected[i], item.getTitle() + " " + item.getAlphabeticShortcut() + " " + item.getNumericShortcut());
		}
	}
}
