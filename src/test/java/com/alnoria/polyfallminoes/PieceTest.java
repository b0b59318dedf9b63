/*
 * Checks Piece.Shape and Piece geometry without a board. Every orientation that blockLocs gives
 * for each flip and turn count is normalised, so its smallest x and smallest y are both 0. Turns
 * and mirrors undo each other, which the tests check by comparing blockXYs with the starting
 * cells.
 */
package com.alnoria.polyfallminoes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The turns and mirrors that steering rests on. */
public class PieceTest
{
	@Test
	public void everyOrientationStartsAtTheUpperLeft()
	{
		for (Piece.Shape shape : Piece.Shape.values())
			for (int flipped = 0; flipped < 2; flipped++)
				for (int turns = 0; turns < 4; turns++)
				{
					// Starting at the largest int lets the first cell set both minima.
					int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
					for (int[] xy : shape.blockLocs(flipped, turns))
					{
						minX = Math.min(minX, xy[0]);
						minY = Math.min(minY, xy[1]);
					}
					assertEquals(shape + " " + flipped + " " + turns, 0, minX);
					assertEquals(shape + " " + flipped + " " + turns, 0, minY);
				}
	}

	@Test
	public void turnsAndFlipsComeBackToTheStart()
	{
		for (Piece.Shape shape : Piece.Shape.values())
		{
			// The last two arguments are the board's width and height, as in startWith in
			// PolyFallTest.
			Piece piece = new Piece(shape, 3, 3, 10, 20);
			int[][] start = piece.blockXYs();
			// Four quarter turns make a full circle, +1 then -1 cancel, and each mirror applied
			// twice cancels.
			for (int i = 0; i < 4; i++)
				piece.rotate(1);
			assertArrayEquals(start, piece.blockXYs());
			piece.rotate(1);
			piece.rotate(-1);
			assertArrayEquals(start, piece.blockXYs());
			piece.flipX();
			piece.flipX();
			assertArrayEquals(start, piece.blockXYs());
			piece.flipY();
			piece.flipY();
			assertArrayEquals(start, piece.blockXYs());
		}
	}
}
