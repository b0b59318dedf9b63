/*
 * Runs a falling-block game as an Android activity, using the RunState enum as a state machine for
 * key, touch and options-menu input. Each input goes to the current state's handler, which may
 * move, rotate or flip the board's current piece or call setState, and any handled input redraws
 * the board view. setState swaps the state, clears the view text, then calls the new state's init
 * with the previous state. The board and state carry over configuration changes through the
 * retained instance or the saved Bundle, and orientation sensor readings flip the piece during
 * play.
 */
package com.alnoria.polyfallminoes;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;

public class PolyFall extends Activity implements SensorListener
{
	public static final String LOG_TAG = "PolyFall";
	public static final boolean DEBUG = false;
	
	/**
	 * Set in onCreate to versionName and versionCode joined by a dot, so name 1.2 with code 5
	 * gives 1.2.5; it stays Unknown if the package lookup fails.
	 */
	private String POLYFALL_VERSION = "Unknown";
	private BoardView blockView;
	private GameBoard board;
	private RunState state;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		blockView = findViewById(R.id.blockview);
		blockView.configForController(this);
		
		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo("com.alnoria.polyfallminoes", 0);
			POLYFALL_VERSION = packageInfo.versionName + "." + packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			POLYFALL_VERSION = "Unknown";
		}
		
		TextView tv = findViewById(R.id.text);
		blockView.setTextView(tv);
		
		// The retained instance is tried first because it hands over the same board and state
		// objects, while the Bundle path rebuilds the board from its Parcelable and the state from
		// a stored ordinal.
		PolyFall oldDroid = (PolyFall)getLastNonConfigurationInstance();
		if (oldDroid != null)
		{
			board = oldDroid.board;
			state = oldDroid.state;
		}
		else if (savedInstanceState != null)
		{
			board = savedInstanceState.getParcelable("board");
			// The ordinal only maps back correctly while the RunState constants keep their order.
			state = RunState.values()[savedInstanceState.getInt("runState")];
		}
		
		// Reached on a fresh start or when neither source supplied a board, so a new 10 by 20
		// board is made and MAINMENU's init shows the title text.
		if (board == null)
		{
			board = new GameBoard(10, 20);
			setState(RunState.MAINMENU);
		}
		
		blockView.configForBoard(board);
		
		//tilt sensor setup
		SensorManager sensors = (SensorManager)getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		// registerListener returns false when no orientation sensor is available, and the game
		// then runs without tilt flipping.
		if (sensors.registerListener(this, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_GAME))
		{
			Log.i(LOG_TAG, "Accelerometers found.");
		}
		else
		{
			Log.i(LOG_TAG, "No accelerometers found.");
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Returning the whole activity lets the next instance copy its board and state in
		// onCreate.
		return this;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("board", board);
		outState.putInt("runState", state.ordinal());
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// Leaving the foreground mid-game switches to PAUSED, whose init stops the board ticking.
		if (state == RunState.PLAYING)
			setState(RunState.PAUSED);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Only PAUSED is resumed here, so a game the player paused is also restarted on return,
		// while menu, help and score screens stay as they were.
		if (state == RunState.PAUSED)
			setState(RunState.PLAYING);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		((SensorManager)getApplicationContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
	}
	
	/**
	 * Each constant's ordinal becomes the menu item id and is mapped back through values() in
	 * onOptionsItemSelected, so the order of constants and the ids stay in step.
	 */
	enum OptionsMenuItem
	{
		NEW_GAME("New Game", 'n', '1'), SCORES("High Scores", 's', '6'), HELP("Help", 'h', '4'), QUIT("Quit", 'q', '0');
		
		public char alphaShortcut;
		public char numericShortcut;
		public final String title;
		OptionsMenuItem(String title, char alphaShortcut, char numericShortcut)
		{
			this.title = title;
			this.alphaShortcut = alphaShortcut;
			this.numericShortcut = numericShortcut;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		for (OptionsMenuItem m : OptionsMenuItem.values())
		{
			menu
				.add(Menu.NONE, m.ordinal(), Menu.NONE, m.title)
				.setShortcut(m.numericShortcut, m.alphaShortcut);
		}

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu m)
	{
		// Passing true lets PLAYING switch to PAUSED while the menu is open; onOptionsMenuClosed
		// passes false so PAUSED goes back to PLAYING.
		state.onOptionsMenu(this, true);
		
		return super.onPrepareOptionsMenu(m);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		OptionsMenuItem m = OptionsMenuItem.values()[item.getItemId()];
		switch (m)
		{
			case NEW_GAME:
			{
				// Going through MAINMENU first makes PLAYING's init see MAINMENU as the old state
				// and call newGame, even if a game was already running.
				setState(RunState.MAINMENU);
				setState(RunState.PLAYING);
				return true;
			}
			case SCORES:
			{
				setState(RunState.HIGHSCORES);
				return true;
			}
			case HELP:
			{
				setState(RunState.HELP);
				return true;
			}
			case QUIT:
			{
				setState(RunState.QUITTING);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onOptionsMenuClosed(Menu m)
	{
		super.onOptionsMenuClosed(m);
		
		state.onOptionsMenu(this, false);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// Only handled keys trigger a redraw; returning false leaves the key to the framework's
		// default handling.
		boolean handled = state.keyDown(this, keyCode, msg);
		
		if (handled)
		{
			blockView.invalidate();
			return true;
		}
			
		return false;
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled = state.touchEvent(this, event);
		
		if (handled)
		{
			blockView.invalidate();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Latch for tilt flips: set by a flip and cleared only once the device is back near level, so
	 * holding a tilt flips just once.
	 */
	private boolean flippedAlready = false;
	public void onAccuracyChanged(int sensor, int accuracy)
	{
		
	}

	public void onSensorChanged(int sensor, float[] values)
	{
		if (sensor == SensorManager.SENSOR_ORIENTATION)
		{
			synchronized(this)
			{
				//pitch = [1], roll = [2]. a tilt near +/-90 flips the piece once; it re-arms when the device is level again.
				int pitch = (int)values[1];
				int roll = (int)values[2];

				if (flippedAlready)
				{
					// With pitch 70 and roll 10, both lie inside the open range -75 to 75, so the
					// latch clears and the next strong tilt can flip again.
					if (inRange(pitch, 0, 75) && inRange(roll, 0, 75))
						flippedAlready = false;
				}
				else if (state == RunState.PLAYING)
				{
					// Pitch and roll are checked separately, so one reading can flip the piece on
					// both axes. Only a game in play is flipped, as with the X and Y keys.
					if (inRange(pitch, 90, 15) || inRange(pitch, -90, 15))
					{
						board.flipCurPieceY();
						flippedAlready = true;
						blockView.postInvalidate();
					}
					
					if (inRange(roll, 90, 15) || inRange(roll, -90, 15))
					{
						board.flipCurPieceX();
						flippedAlready = true;
						blockView.postInvalidate();
					}
				}
			}
		}
	}
	
	/**
	 * Both bounds are exclusive: inRange(105, 90, 15) is false because 105 is not below 105, while
	 * 104 passes.
	 */
	private static boolean inRange(int value, int center, int variability)
	{
		return value > center - variability && value < center + variability;
	}
	
	public RunState getState()
	{
		return state;
	}
	
	public void setState(RunState newState)
	{
		// The old state is kept so the new state's init can tell where it came from; the text is
		// cleared first so a state whose init shows nothing starts blank.
		RunState oldState = state;
		state = newState;

		blockView.showText("");
		state.init(this, oldState);
	}
	
	/**
	 * Each constant must define keyDown and may override init, touchEvent and onOptionsMenu; the
	 * defaults at the end ignore touches and menu changes and clear the text.
	 */
	public static enum RunState
	{
		MAINMENU
		{
			@Override
			public boolean keyDown(PolyFall self, int keyCode, KeyEvent msg)
			{
				boolean handled;
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_SPACE:
						// Entering PLAYING from MAINMENU makes PLAYING's init start a new game.
						self.setState(PLAYING);
						handled = true;
						break;
						
					case KeyEvent.KEYCODE_S:
						self.setState(HIGHSCORES);
						handled = true;
						break;
						
					case KeyEvent.KEYCODE_H:
						self.setState(HELP);
						handled = true;
						break;
						
					case KeyEvent.KEYCODE_Q:
						self.setState(QUITTING);
						handled = true;
						break;
						
					default:
						handled = false;
				}
				return handled;
			}

			@Override
			public void init(PolyFall self, RunState oldState)
			{
				 // Shows the version string read in onCreate along with the title text.
				 self.blockView.showText("\n\n\nv " + self.POLYFALL_VERSION + "\n(c) 2009 Example Studio\n\n\n\na falling block game\n\nuse your Menu key");
			}
			
		},
		HELP
		{
			@Override
			public boolean keyDown(PolyFall self, int keyCode, KeyEvent msg)
			{
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_Q:
						self.setState(MAINMENU);
						return true;
				}
				
				return false;
			}
			
			@Override
			public void init(PolyFall self, RunState oldState)
			{
				self.blockView.showText("\n\n\n\n\n\n" + "Manipulate the falling blocks to complete lines at the bottom of the screen.\n" +
						"\n" +
						"Completing a line with 3 or more blocks of the same color in a row will result in special effects ranging from bonus points to clearing other lines.\n" +
						"\n" +
						"WARNING! Not all special effects are beneficial!\n" +
						"\n" +
						"For more info see http://blockgame.example\n" +
						"or more games at http://studio.example"
				, self.blockView.yBlockSize);
			}
		},
		HIGHSCORES
		{
			@Override
			public boolean keyDown(PolyFall self, int keyCode, KeyEvent msg)
			{
				boolean handled;
				switch (keyCode)
				{
					// HIGHSCORES has no init of its own, so entering it uses the default init,
					// which clears the view text.
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_Q:
						self.setState(MAINMENU);
						handled = true;
						break;
						
					default:
						handled = false;
				}
				return handled;
			}
		},
		PLAYING
		{
			@Override
			public boolean keyDown(PolyFall self, int keyCode, KeyEvent msg)
			{
				boolean handled;
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_DPAD_LEFT:
						self.board.moveCurPiece(GameBoard.Direction.LEFT);
						handled = true;
						break;
						
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						self.board.moveCurPiece(GameBoard.Direction.RIGHT);
						handled = true;
						break;
						
					// The centre key rotates with 1 and the up key with -1, giving the two
					// rotation directions.
					case KeyEvent.KEYCODE_DPAD_CENTER:
						self.board.rotateCurPiece(1);
						handled = true;
						break;
						
					case KeyEvent.KEYCODE_DPAD_UP:
						self.board.rotateCurPiece(-1);
						handled = true;
						break;
						
					case KeyEvent.KEYCODE_DPAD_DOWN:
						self.board.moveCurPiece(GameBoard.Direction.DOWN);
						handled = true;
						break;

					// The Menu key pauses the game directly, just as opening the options menu does
					// through onOptionsMenu.
					case KeyEvent.KEYCODE_MENU:
					case KeyEvent.KEYCODE_P:
						self.setState(PAUSED);
						handled = true;
						break;
						
					case KeyEvent.KEYCODE_Q:
						self.setState(ENDING);
						handled = true;
						break;
						
					case KeyEvent.KEYCODE_X:
						self.board.flipCurPieceX();
						handled = true;
						break;
						
					case KeyEvent.KEYCODE_Y:
						self.board.flipCurPieceY();
						handled = true;
						break;
						
					default:
						handled = false;
				}
				return handled;
			}
			
			@Override
			public void onOptionsMenu(PolyFall self, boolean visible)
			{
				if (visible)
					self.setState(PAUSED);
			}
			
			@Override
			public void init(PolyFall self, RunState oldState)
			{
				// Only a start from MAINMENU resets the board; coming back from PAUSED keeps the
				// current game and only restarts ticking.
				if (oldState == MAINMENU)
					self.board.newGame();

				self.board.startTicking();
			}
		},
		PAUSED
		{
			@Override
			public void init(PolyFall self, RunState oldState)
			{
				 // Ticking stops here and starts again only through PLAYING's init.
				 self.blockView.showText("Paused");
				 self.board.stopTicking();
			}

			@Override
			public boolean keyDown(PolyFall self, int keyCode, KeyEvent msg)
			{
				boolean handled;
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_Q:
						self.setState(ENDING);
						handled = true;
						break;
						
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_SPACE:
						self.setState(PLAYING);
						handled = true;
						break;
						
					default:
						handled = false;
				}
				return handled;
			}

			@Override
			public void onOptionsMenu(PolyFall self, boolean visible)
			{
				// Closing the menu while paused resumes play, whether the pause came from the menu
				// or from a key.
				if (!visible)
					self.setState(PLAYING);
			}
		},
		ENDING
		{
			@Override
			public boolean keyDown(PolyFall self, int keyCode, KeyEvent msg)
			{
				// No key is consumed in this state, so every key is left to the framework.
				return false;
			}
			
			@Override
			public void init(PolyFall self, RunState oldState)
			{
				// Ending stops the ticks and consumes no keys; the name popup, answered or
				// cancelled, leads on to the high scores.
				self.board.stopTicking();
			}
		},
		QUITTING
		{
			@Override
			public boolean keyDown(PolyFall self, int keyCode, KeyEvent msg)
			{
				// After the thank-you text, any key or touch finishes the activity.
				self.finish();
				return true;
			}
			
			@Override
			public boolean touchEvent(PolyFall self, MotionEvent event)
			{
				self.finish();
				return true;
			}
			
			@Override
			public void init(PolyFall self, RunState oldState)
			{
				self.blockView.showText("Thanks for playing PolyFall!\nVisit http://blockgame.example for more!");
			}
		};
		
		String text;
		Paint color;
		
		/**
		 * Being abstract, every constant has to decide which keys it consumes.
		 */
		public abstract boolean keyDown(PolyFall self, int keyCode, KeyEvent msg);
		
		public boolean touchEvent(PolyFall self, MotionEvent event)
		{
			return false;
		}
		
		public void onOptionsMenu(PolyFall self, boolean visible) {}
		
		public void init(PolyFall self, RunState oldState)
		{
			self.blockView.showText("");
		}
	}
}
