/*
 * Checks GameBoard's rules directly on a 10 by 20 board. Each test writes blocks into curBoard by
 * hand, then calls checkForScoring or lets the main looper run a tick. It then reads the score,
 * effectsToShow, rows and the preview queue. The scores expected here grow as the square of the
 * rows cleared (1, 4, 9). A fresh board comes from newGame before every test, and one test calls
 * it again partway through to start over.
 */
package com.alnoria.polyfallminoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.alnoria.polyfallminoes.GameBoard.Block;

/** The rules that the landing, clearing, effects and previews rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameBoardTest
{
	private GameBoard board;

	@Before
	public void newGame()
	{
		// Ten columns by twenty rows, with row 0 at the top, so row 19 is the floor that blocks
		// land on.
		board = new GameBoard(10, 20);
		// A do-nothing listener, so the board runs here with no view to redraw.
		board.setBoardMaybeChangedCallback(() -> {});
		board.newGame();
	}

	private void put(Block.Type type, int x, int y)
	{
		board.curBoard[y][x] = new Block(type);
	}

	/** Fills row y with a run of the type from column 0 and plain blocks after it, then scores. */
	private void clearRun(int y, Block.Type type, int runsize)
	{
		// Every cell of row y gets a block, so the row counts as full when scoring runs.
		for (int x = 0; x < board.xSize; x++)
			put(x < runsize ? type : Block.Type.Plain, x, y);
		board.checkForScoring();
	}

	private void nextPieceArrives()
	{
		// Clearing curPiece makes the next tick spawn a piece from the preview queue, or end the
		// game if the piece cannot be placed. One second of looper time lets that tick happen.
		board.curPiece = null;
		board.startTicking();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	private boolean rowHasGaps(int y)
	{
		// True only for a row that is partly filled, which is how an inserted gapped line is
		// recognised.
		return !GameBoard.rowIsFull(board.curBoard[y]) && !GameBoard.rowIsEmpty(board.curBoard[y]);
	}

	@Test
	public void aRunOfTwoSetsOffNothing()
	{
		// This block must drop into row 19 after the plain clear. One row cleared scores 1, and a
		// run of two queues no effect.
		put(Block.Type.Plain, 0, 18);
		clearRun(19, Block.Type.Bomb, 2);
		assertEquals(1, board.score);
		assertTrue(board.effectsToShow.isEmpty());
		assertNotNull(board.blockAt(0, 19));
	}

	@Test
	public void removeLinesFillsRowsFromTheBottom()
	{
		put(Block.Type.Plain, 0, 19);
		clearRun(10, Block.Type.RemoveLines, 3);
		// Two rows go, the run's row and row 19 with its lone block, so the score is 2 squared, 4.
		assertEquals(4, board.score);
		assertEquals(Block.Type.RemoveLines, board.effectsToShow.peek().effectType);
		assertTrue(GameBoard.rowIsEmpty(board.curBoard[19]));
	}

	@Test
	public void bombFillsTheRowsAroundTheRun()
	{
		put(Block.Type.Plain, 0, 8);
		put(Block.Type.Plain, 0, 9);
		put(Block.Type.Plain, 5, 11);
		clearRun(10, Block.Type.Bomb, 3);
		// Rows 9, 10 and 11 are cleared, giving 3 squared, 9. The block from (0, 8) drops three
		// rows to (0, 11).
		assertEquals(9, board.score);
		assertNotNull(board.blockAt(0, 11));
	}

	@Test
	public void magicFillsEachRowHoldingAMagicBlock()
	{
		put(Block.Type.Magic, 4, 15);
		put(Block.Type.Plain, 0, 5);
		clearRun(10, Block.Type.Magic, 3);
		// Rows 10 and 15 go, scoring 4, and the block at (0, 5) falls two rows to (0, 7).
		assertEquals(4, board.score);
		assertNotNull(board.blockAt(0, 7));
	}

	@Test
	public void addedLinesHaveGapsAndGoInAtTheRunOrAtTheBottom()
	{
		clearRun(10, Block.Type.AddLines, 3);
		// Only the run's row is scored. A gapped line then takes row 10, and the floor stays
		// empty.
		assertEquals(1, board.score);
		assertTrue(rowHasGaps(10));
		assertTrue(GameBoard.rowIsEmpty(board.curBoard[19]));

		newGame();
		// A run of four puts gapped lines at rows 18 and 19 and leaves row 10 empty.
		clearRun(10, Block.Type.AddLinesAtBottom, 4);
		assertEquals(1, board.score);
		assertTrue(rowHasGaps(19) && rowHasGaps(18));
		assertTrue(GameBoard.rowIsEmpty(board.curBoard[10]));
	}

	@Test
	public void previewEffectsAddAndRemovePreviews()
	{
		clearRun(19, Block.Type.AddPreview, 3);
		// The game starts with one preview; the effect adds a second but not a third.
		assertNotNull(board.getNextPiece(1));
		assertNull(board.getNextPiece(2));

		clearRun(19, Block.Type.RemovePreview, 3);
		// After the remove effect, no preview is left at all.
		assertNull(board.getNextPiece(0));
	}

	@Test
	public void theQueueShiftsAndRefillsItsLastPreviewUpToThree()
	{
		// Two increases take the queue from one preview to three.
		board.increasePiecePreview();
		board.increasePiecePreview();
		Piece first = board.getNextPiece(0), second = board.getNextPiece(1), third = board.getNextPiece(2);
		board.increasePiecePreview();
		// A further increase at three previews leaves the third slot holding the same piece.
		assertSame(third, board.getNextPiece(2));

		nextPieceArrives();
		// The first preview becomes the falling piece and the others move up a slot. Only the last
		// slot gets a new piece.
		assertSame(first, board.curPiece);
		assertSame(second, board.getNextPiece(0));
		assertSame(third, board.getNextPiece(1));
		assertNotNull(board.getNextPiece(2));
		assertNotSame(third, board.getNextPiece(2));
	}

	@Test
	public void withNoPreviewLeftAPieceIsDrawnAtRandom()
	{
		// With no preview left, the board still draws a falling piece and keeps playing.
		board.decreasePiecePreview();
		board.decreasePiecePreview();
		assertNull(board.getNextPiece(0));
		nextPieceArrives();
		assertNotNull(board.curPiece);
		assertNull(board.getNextPiece(0));
		assertTrue(board.isPlaying());
	}

	@Test
	public void aBlockInTheTopRowEndsTheGame()
	{
		// A block already in row 0 ends the game on the next spawn, whatever the piece is.
		put(Block.Type.Plain, 0, 0);
		nextPieceArrives();
		assertFalse(board.isPlaying());
	}

	private static int[] lowestCell(Piece piece)
	{
		// Picks the cell with the largest y, keeping the first one on a tie.
		int[] low = piece.blockXYs()[0];
		for (int[] cell : piece.blockXYs())
			if (cell[1] > low[1])
				low = cell;
		return low;
	}

	@Test
	public void aNewPieceThatCollidesEndsTheGame()
	{
		// A block under the next piece below the top row: a DOT is drawn again, a flat piece turned.
		Piece next = board.getNextPiece(0);
		while (next.blockLocs().length == 1)
		{
			board.decreasePiecePreview();
			board.increasePiecePreview();
			next = board.getNextPiece(0);
		}
		// If the piece's lowest cell lies in row 0, one turn moves a cell below the top row, which
		// keeps the top-row rule out of this case.
		if (lowestCell(next)[1] == 0)
			next.rotate(1);
		int[] low = lowestCell(next);
		// The block sits exactly where the next piece will appear, so the game ends from the
		// collision alone.
		put(Block.Type.Plain, low[0], low[1]);
		nextPieceArrives();
		assertFalse(board.isPlaying());
	}
}
