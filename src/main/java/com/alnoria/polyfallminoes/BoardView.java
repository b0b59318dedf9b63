/*
 * A custom View that draws every screen of the falling-block game, choosing what to draw in onDraw
 * from the controller's run state: the banner for menu and help, a high-score list in a separate
 * TextView, the play field, and the name prompt once a game ends. It depends on call order:
 * configForBoard needs the view already inside a ViewGroup parent, because it adds the text
 * overlay there, and it must come before sizing, because onSizeChanged reads the board's
 * dimensions. configForController and setTextView must run before the states that use them are
 * drawn. The board asks for redraws through a callback, and the board lock is held while blocks
 * are read.
 */
package com.alnoria.polyfallminoes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alnoria.polyfallminoes.GameBoard.Block;
import com.alnoria.polyfallminoes.GameBoard.EffectSpecs;
import com.alnoria.polyfallminoes.HighScores.ScoresColumn;
import com.alnoria.polyfallminoes.PolyFall.RunState;

public class BoardView extends View
{
	private final Typeface textFont;
	
	public BoardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The asset font is shared by the status TextView and the effect overlay text.
		textFont = Typeface.createFromAsset(context.getAssets(), "fonts/look_sir_droids.ttf");
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		setFocusable(true);
		
		localScores = new HighScores(getContext());
		
		WhitePaint = new Paint();
		WhitePaint.setColor(Color.WHITE);
		
		GreyPaint = new Paint();
		GreyPaint.setColor(Color.DKGRAY);
	}
	
	public void configForBoard(GameBoard newBoard)
	{
		board = newBoard;
		// postInvalidate can be called from outside the UI thread, so the board may report changes
		// from whatever thread updates it.
		board.setBoardMaybeChangedCallback(new Runnable()
		{
			public void run()
			{
				postInvalidate();
			}
		});
		
		animInit();
	}
	
	public void configForController(PolyFall controller)
	{
		polyFall = controller;
	}
	
	@Override
	public void onSizeChanged(int width, int height, int oldw, int oldh)
	{
		final Bitmap raw = BitmapFactory.decodeResource(getResources(), R.drawable.banner);
		// The banner is scaled to the full view width at half that height, giving a 2:1 image
		// whatever the screen.
		MainMenuBackground = Bitmap.createScaledBitmap(raw, width, width / 2, false);
		
		BOARD_X_OFFSET = 20;
		BOARD_Y_OFFSET = 40;
		
		final int boardWidth = width - 2 * BOARD_X_OFFSET, boardHeight = height - 2 * BOARD_Y_OFFSET;
		// Blocks are square, so the block size is the smaller of the fits per axis. For example, a
		// 480x800 view with a 10x20 board gives boardWidth 440 and boardHeight 720, so 44 and 36
		// become 36. BORDER_RIGHT is then 380 and BORDER_BOTTOM is 760.
		final int maxBlockWidth = boardWidth / board.xSize, maxBlockHeight = boardHeight / board.ySize;
		final int blockSize = Math.min(maxBlockWidth, maxBlockHeight);
		
		xBlockSize = blockSize;
		yBlockSize = blockSize;
		
		BORDER_BOTTOM = BOARD_Y_OFFSET + board.ySize * yBlockSize;
		BORDER_RIGHT = BOARD_X_OFFSET + board.xSize * xBlockSize;
		
		// Text is as tall as one block, and the width of "W" serves as the gap between the board's
		// right edge and the stats and previews.
		WhitePaint.setTextSize(blockSize);
		float[] widths = new float[1];
		WhitePaint.getTextWidths("W", widths);
		TEXT_X_OFFSET = widths[0];
	}
	
	private Bitmap MainMenuBackground;
	
	protected int xBlockSize;
	
	protected int yBlockSize;
	
	private int BOARD_X_OFFSET;
	private int BOARD_Y_OFFSET;
	
	private int BORDER_RIGHT;
	private int BORDER_BOTTOM;
	
	private float TEXT_X_OFFSET;
	
	private GameBoard board;
	
	/**
	 * Builds one Paint per block type, indexed by the type's ordinal. Each index first gets an
	 * evenly spaced 24-bit value split into r, g and b bytes, and index 0 is black. The special
	 * types listed below then overwrite theirs, so howmany must exceed every one of those
	 * ordinals. For example, with 15 colours, cspace is 1036335, so i=1 gives 0x0FD02F.
	 */
	private static Paint[] getPieceColors(int howmany)
	{
		Paint[] colors = new Paint[howmany];
		int cspace = (255 * 255 * 255) / (howmany + 1);
		for(int i = 0; i < howmany; i++)
		{
			int c = cspace * i;
			int r = (c >> 16) , g = (c >> 8) & 0xFF, b = c & 0xFF;
			colors[i] = new Paint();
			colors[i].setARGB(0xff, r, g, b);
		}
		
		// special block type colors
		colors[Block.Type.Plain.ordinal()].setARGB(0xff, 0xc0, 0xc0, 0xc0);
		colors[Block.Type.RemoveLines.ordinal()].setARGB(0xff, 0xff, 0xff, 0xff);
		colors[Block.Type.AddPreview.ordinal()].setARGB(0xff, 0x00, 0xff, 0x00);
		colors[Block.Type.Bomb.ordinal()].setARGB(0xff, 0xff, 0x00, 0x00);
		colors[Block.Type.BonusPoints.ordinal()].setARGB(0xff, 0xff, 0x00, 0xff);
		colors[Block.Type.Magic.ordinal()].setARGB(0xff, 0x00, 0xff, 0xff);
		colors[Block.Type.AddLines.ordinal()].setARGB(0xff, 0x80, 0x00, 0x00);
		colors[Block.Type.AddLinesAtBottom.ordinal()].setARGB(0xff, 0x80, 0x80, 0x80);
		colors[Block.Type.RemovePreview.ordinal()].setARGB(0xff, 0x80, 0x80, 0x00);
		
		return colors;
	}
	
	private final Paint[] pieceColor = getPieceColors(GameBoard.colorsNeeded());
	
	private Paint blockColor(GameBoard.Block block)
	{
		return pieceColor[block.type.ordinal()];
	}
	
	private Paint WhitePaint, GreyPaint;
	
	/**
	 * Right and bottom stop one pixel short, leaving a one-pixel gap between neighbouring blocks.
	 */
	private Rect blockRectAt(int top, int left)
	{
		Rect r = new Rect();
		r.top = top;
		r.left = left;
		r.bottom = top + yBlockSize - 1;
		r.right = left + xBlockSize - 1;
		return r;
	}
	
	private void drawBlock(Canvas canvas, GameBoard.Block block, int x, int y)
	{
		int top = BOARD_Y_OFFSET + yBlockSize * y;
		int left = BOARD_X_OFFSET + xBlockSize * x;
		canvas.drawRect(blockRectAt(top, left), blockColor(block));
	}
	
	private void drawBorder(Canvas canvas)
	{
		float top = BOARD_Y_OFFSET - 1, left = BOARD_X_OFFSET - 2;
		float bottom = BORDER_BOTTOM, right = BORDER_RIGHT;
		
		// drawLines takes each group of four floats as one segment, so these are the four sides.
		// They sit just outside the block area because top and left are pulled back by a pixel or
		// two.
		canvas.drawLines(new float[]{ left, top, right, top, right, top, right, bottom, right, bottom, left, bottom, left, bottom, left, top }, WhitePaint);
	}
	
	private void drawStats(Canvas canvas)
	{
		float left = BORDER_RIGHT + TEXT_X_OFFSET;
		Paint paint = WhitePaint;
		float txtHeight = paint.getTextSize();
		// drawText positions by baseline, so the two lines end at the board's bottom with 5 pixels
		// between them. With a text size of 36 and a bottom of 760, the baselines are 683 and 724.
		float scoreY = BORDER_BOTTOM - txtHeight - 5 - txtHeight;
		float levelY = scoreY + 5 + txtHeight;
		canvas.drawText("Score: " + Integer.toString(board.score) , left, scoreY, paint);
		canvas.drawText("Level: " + Integer.toString(board.level), left, levelY, paint);
	}
	
	private void drawBackground(Canvas canvas)
	{
		Paint color = GreyPaint;
		Rect r = canvas.getClipBounds();
		int numLines = 20;
		// Each pass joins one point on each edge of the clip, stepping inward by a twentieth of
		// the size, which draws twenty nested quadrilaterals.
		int xskip = r.right / numLines, yskip = r.bottom / numLines;
		for(int i = 1; i <= numLines; i++)
		{
			int topx = i * xskip, righty = i * yskip;
			int bottomx = r.right - topx, lefty = r.bottom - righty;
			canvas.drawLine(topx, 0, r.right, righty, color);
			canvas.drawLine(r.right, righty, bottomx, r.bottom, color);
			canvas.drawLine(bottomx, r.bottom, 0, lefty, color);
			canvas.drawLine(0, lefty, topx, 0, color);
		}
	}
	
	private void drawBoard(Canvas canvas)
	{
		if(board == null)
			return;
		
		// Holding the board's lock keeps settled blocks and the current piece consistent with any
		// code that changes the board under the same lock.
		synchronized(board)
		{
			/* draw pieces already on the board */
			for(int y = 0; y < board.ySize; y++)
			{
				for(int x = 0; x < board.xSize; x++)
				{
					GameBoard.Block b = board.blockAt(x, y);
					if(b != null)
						drawBlock(canvas, b, x, y);
				}
			}
			
			/* draw current piece */
			GameBoard.Block blocks[] = board.curPieceBlocks();
			for(GameBoard.Block b : blocks)
			{
				int[] loc = board.curPieceBlockXY(b);
				// A null location means that block is not drawn.
				if(loc != null)
					drawBlock(canvas, b, loc[0], loc[1]);
			}
		}
	}
	
	private void drawPiecePreviews(Canvas canvas)
	{
		/* top corner for first piece preview */
		int previewLeft = BORDER_RIGHT + (int) TEXT_X_OFFSET;
		int previewTop;
		
		/* loop on displaying each preview */
		for(int i = 0; i < GameBoard.MAX_PIECE_PREVIEWS; i++)
		{
			Piece piece = board.getNextPiece(i);
			if(piece == null)
				continue;
			// Each preview slot is six block rows tall, and empty slots keep their place, so
			// preview 2 always starts 12 rows below the board top.
			previewTop = BOARD_Y_OFFSET + ((i * 6) * yBlockSize);
			int[][] blockLocs = piece.blockLocs();
			Block[] blocks = piece.getBlocks();
			// blockLocs and getBlocks are matched by index, so entry l of one is the cell of block
			// l in the other.
			for(int l = 0; l < blockLocs.length; l++)
			{	
				int[] loc = blockLocs[l];
				
				/* block x,y -> pixel coordinates */
				int left = previewLeft + loc[0] * xBlockSize, top = previewTop + loc[1] * yBlockSize;
				canvas.drawRect(blockRectAt(top, left), blockColor(blocks[l]));
			}
		}
	}
	
	/**
	 * Draws a single string at an absolute position and starts out invisible; setText has to be
	 * called before it is drawn, since onDraw uses text and paint directly.
	 */
	private static class MyTextView extends View
	{
		public MyTextView(Context context)
		{
			super(context);
			setVisibility(INVISIBLE);
			bringToFront();
		}
		
		private Paint paint;
		private String text;
		private int x, y;
		
		public void setText(String t, Paint p, int absx, int absy)
		{
			text = t;
			paint = p;
			x = absx;
			y = absy;
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			canvas.drawText(text, x, y, paint);
		}
	}
	
	private TextOverlayView mtv;
	
	private void animInit()
	{
		mtv = new TextOverlayView(getContext(), null);
		((ViewGroup) getParent()).addView(mtv, fillLayout);
	}
	
	private void animText(EffectSpecs effect)
	{
		final Block.Type type = effect.effectType;
		int color = pieceColor[type.ordinal()].getColor();
		// The text is centred over the run and placed one row above it. With effect.x 3, runsize 4
		// and 36-pixel blocks, x is 20 + 5*36 = 200.
		final int x = BOARD_X_OFFSET + (effect.x + effect.runsize / 2) * xBlockSize;
		final int y = BOARD_Y_OFFSET + ((effect.y - 1) * yBlockSize);
		// The text grows from a quarter to five times its size around (x, y) over 500 ms, slowing
		// as it grows.
		final ScaleAnimation anim = new ScaleAnimation(0.25f, 5, 0.25f, 5, x, y);
		anim.setDuration(500);
		anim.setZAdjustment(Animation.ZORDER_TOP);
		anim.setInterpolator(new DecelerateInterpolator());
		mtv.setAnimation(anim);
		mtv.setText(type.description, textFont, color, x, y);
		mtv.setVisibility(View.VISIBLE);
		mtv.startAnimation(anim);
	}
	
	private void drawEffects(Canvas canvas)
	{
		Animation anim = mtv.getAnimation();
		// Only one effect shows at a time: the queue is polled only once the previous animation
		// has ended. Effects therefore advance only when the play screen redraws, and the overlay
		// is hidden once the queue is empty.
		final boolean notRunningAnimation = ((anim == null) || (anim.hasEnded()));
		if(notRunningAnimation)
		{
			EffectSpecs nextEffect = board.effectsToShow.poll();
			if(nextEffect != null)
				animText(nextEffect);
			else
				mtv.setVisibility(INVISIBLE);
		}
	}
	
	private void drawPlayScreen(Canvas canvas)
	{
		drawBackground(canvas);
		drawBoard(canvas);
		drawBorder(canvas);
		drawStats(canvas);
		drawPiecePreviews(canvas);
		drawEffects(canvas);
	}
	
	/**
	 * Makes the overlay fill its parent in both directions.
	 */
	private final RadioGroup.LayoutParams fillLayout = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.FILL_PARENT);
	
	private HighScores localScores;
	
	/**
	 * Cached list text, rebuilt in onDraw only when the score store reports an update.
	 */
	private String scoreText = null;
	
	/**
	 * Builds ten lines: up to ten top scores as "name : score", padded with "..." lines. An entry
	 * whose date equals the most recent score's date uses " * " as its separator. With three
	 * stored scores, the loop below adds seven "..." lines.
	 */
	private String getScoreText()
	{
		final StringBuffer scoreText = new StringBuffer(1000);
		scoreText.append("Your High Scores\n\n");
		final String dateCol = ScoresColumn.Date.name();
		ContentValues mostRecentScore = localScores.getMostRecentScore();
		String mostRecentDate = (mostRecentScore == null) ? "" : mostRecentScore.getAsString(dateCol);
		int count = 0;
		for(ContentValues value : localScores.getTopScores(10))
		{
			scoreText.append(value.getAsString(ScoresColumn.Name.name()));
			scoreText.append(mostRecentDate.equals(value.getAsString(dateCol)) ? " * " : " : ");
			scoreText.append(value.getAsString(ScoresColumn.Score.name()));
			scoreText.append("\n");
			count++;
		}
		while(count++ < 10)
			scoreText.append("...\n");
		return scoreText.toString();
	}
	
	/**
	 * Default for the name prompt; replaced by the most recent saved name, then by whatever the
	 * player saves.
	 */
	protected String player = "player";
	
	protected TextInputPopup nameInput;
	
	/**
	 * Shows a modal name dialog as soon as it is constructed. It has no callback for the answer,
	 * so onDraw polls hasText on later frames.
	 */
	private class TextInputPopup
	{
		private class ResultsMaybe implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
		{
			/**
			 * Set once this listener's button fires, or, for the cancel listener, on dismissal.
			 */
			boolean tripped = false;
			
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				tripped = true;
				// The answer is read in onDraw, so the board is redrawn once a button is pressed.
				BoardView.this.invalidate();
			}
			
			public void onCancel(DialogInterface dialog)
			{
				onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			}
		}
		
		/**
		 * Separate listeners let hasText tell Save from Cancel. Back or a touch outside counts as
		 * Cancel.
		 */
		private ResultsMaybe ok = new ResultsMaybe(), cancel = new ResultsMaybe();
		
		TextInputPopup(final Context context, String prompt, String defaultText, String OKButtonText, String CancelButtonText)
		{
			FrameLayout fl = new FrameLayout(context);
			input = new EditText(context);
			input.setGravity(Gravity.CENTER);
			fl.addView(input, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			input.setText(defaultText);
			
			new AlertDialog.Builder(context).setView(fl).setTitle(prompt).setPositiveButton(OKButtonText, ok).setNegativeButton(CancelButtonText, cancel).setOnCancelListener(cancel).create().show();
		}
		
		/**
		 * Non-null while awaiting an answer; hasText sets it to null to mark the answer as read.
		 */
		private EditText input;
		
		private String result;
		
		/**
		 * Returns true once either button has been pressed or the popup cancelled. It then latches
		 * the result, which is null on cancel, and stops reading the field.
		 */
		boolean hasText()
		{
			if(input != null)
			{
				if(ok.tripped)
				{
					result = input.getText().toString();
					input = null;
				} else if(cancel.tripped)
				{
					result = null;
					input = null;
				}
			}
			return input == null;
		}
		
		String getText()
		{
			return result;
		}
	}
	
	@Override
	protected void onDraw(final Canvas canvas)
	{
		switch(polyFall.getState())
		{
		case HELP:
		case MAINMENU:
			canvas.drawColor(Color.BLACK);
			// Help and the main menu draw the same banner.
			canvas.drawBitmap(MainMenuBackground, 0, 0, null);
			break;
		case HIGHSCORES:
			canvas.drawColor(Color.BLACK);
			if(localScores.haveUpdated())
			{
				scoreText = getScoreText();
				localScores.clearUpdated();
			}
			// The list is shown in the separate TextView, so setTextView must have been called
			// first.
			statusText.setText(scoreText);
			statusText.setVisibility(View.VISIBLE);
			break;
		case PLAYING:
			// When the board stops playing, the state moves to ENDING and this frame draws nothing
			// more; the next frame opens the name prompt.
			if(board.isPlaying())
				drawPlayScreen(canvas);
			else
				polyFall.setState(RunState.ENDING);
			break;
		case ENDING:
			// The first ENDING frame creates the popup, prefilled with the last saved name. Later
			// frames, triggered by the dialog's invalidate, check for an answer.
			if(nameInput == null)
			{
				ContentValues mostRecent = localScores.getMostRecentScore();
				if(mostRecent != null)
					player = mostRecent.getAsString(ScoresColumn.Name.name());
				nameInput = new TextInputPopup(getContext(), "Enter your name for the high scores list", player, "Save", "Don't Bother");
			}
			else if(nameInput.hasText())
			{
				String name = nameInput.getText();
				// A null name means the prompt was cancelled, so no score is stored, but the view
				// still moves on to the high scores.
				if(name != null)
				{
					player = name;
					localScores.addScore(player, board.score);
				}
				// Calling run() rather than start() executes the body right away on this thread.
				// Clearing nameInput lets the next game's ending open a fresh prompt.
				new Thread(new Runnable()
				{
					public void run()
					{
						nameInput = null;
						polyFall.setState(RunState.HIGHSCORES);
					}
				}).run();
			}
			break;
		default:
			break;
		}
	}
	
	public void setTextView(TextView textView)
	{
		statusText = textView;
		statusText.setTypeface(textFont);
	}
	
	protected void showText(String text)
	{
		// Default text size of 24.
		showText(text, 24);
	}
	
	protected void showText(String text, float size)
	{
		statusText.setTextSize(size);
		statusText.setText(text);
		// Empty text hides the view; invalidate then redraws the board under it.
		statusText.setVisibility("".equals(text) ? View.INVISIBLE : View.VISIBLE);
		invalidate();
	}
	
	private TextView statusText;
	
	protected PolyFall polyFall;
}
