/*
 * Runs a falling-block game on a grid whose cells are indexed row first, then column, with null
 * for an empty cell. The board tracks the falling piece, a small queue of upcoming pieces, and the
 * line, level and score counters. A GameTimer created by newTimer calls tick on each interval;
 * tick either spawns a piece or moves the current one down, then runs the change callback, so that
 * callback must be set before ticking starts. When a downward move is blocked, the piece's blocks
 * are copied into the grid and checkForScoring removes full rows, first running the effect of each
 * run of same-typed blocks in them, which can fill, insert or replace rows and change the preview
 * count. Player moves share the board's lock with tick, and the whole state is written to and read
 * from a Parcel in one fixed order.
 */
package com.alnoria.polyfallminoes;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

public class GameBoard implements Parcelable {
    /**
     * Android uses this to rebuild a board from a Parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator<GameBoard> CREATOR
    = new Parcelable.Creator<GameBoard>() {
        public GameBoard createFromParcel(Parcel parcel) {
            return new GameBoard(parcel);
        }

        public GameBoard[] newArray(int size) {
            return new GameBoard[size];
        }
    };
    private static final String LOG_TAG = "GameBoard";
    /**
     * Length of nextPieces; the number of filled slots changes through AddPreview and
     * RemovePreview effects and can drop to zero.
     */
    static final int MAX_PIECE_PREVIEWS = 3;
    /**
     * Delay for level 0; updateLevel subtracts 20 ms per level, so once scoring runs at level 1
     * the delay becomes 980 ms.
     */
    private static final int INITIAL_MILLIS_PER_TICK = 1000;
    public final int xSize, ySize;
    /**
     * Scoring effects append one entry each, with position and run length; GameBoard itself only
     * adds to this queue.
     */
    public Queue<EffectSpecs> effectsToShow = new LinkedList<EffectSpecs>();
    Block[][] curBoard;
    /**
     * Null from the moment a piece lands until the next tick spawns a new one.
     */
    Piece curPiece;
    public int linesRemoved, level, score;
    /**
     * Kept here as well as in the timer so it can be parcelled and handed to a timer built later
     * by newTimer.
     */
    private long millisPerTick = INITIAL_MILLIS_PER_TICK;
    private Piece[] nextPieces;
    private Runnable boardMaybeChangedCallback;
    /**
     * Cleared by newPiece when a freshly spawned piece does not fit or the top row holds any
     * block.
     */
    private boolean playing;
    private GameTimer timer;

    public GameBoard(final int xSize, final int ySize) {
        this.xSize = xSize;
        this.ySize = ySize;
        // Empty until newGame, so a board saved before the first game still parcels its grid.
        this.curBoard = new Block[ySize][xSize];
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Cells come column by column,
     * and a null string is an empty cell. The timer is not restored, so startTicking builds a new
     * timer at the restored delay.
     */
    private GameBoard(final Parcel in) {
        this.xSize = in.readInt();
        this.ySize = in.readInt();
        this.curBoard = new Block[ySize][xSize]; // indexed by row (y) first, then column (x)
        for (int x = 0; x < this.xSize; x++) {
            for (int y = 0; y < this.ySize; y++) {
                final String blockString = in.readString();
                if (blockString != null) {
                    curBoard[y][x] = new Block(blockString);
                }
            }
        }
        this.linesRemoved = in.readInt();
        this.level = in.readInt();
        this.score = in.readInt();
        // Can be null, because writeToParcel writes curPiece even between a landing and the next
        // spawn.
        this.curPiece = in.readParcelable(Piece.class.getClassLoader());
        // Empty preview slots were written as null entries and come back as null, keeping the
        // filled slots at the front.
        this.nextPieces = in.createTypedArray(Piece.CREATOR);
        this.playing = in.readInt() != 0;
        this.millisPerTick = in.readLong();
    }

    /**
     * Resets grid and counters, replaces any timer with a new one that is not ticking, seeds one
     * preview and spawns the first piece; startTicking must be called afterwards to run the game.
     */
    public void newGame() {
        Log.w(GameBoard.LOG_TAG, "Starting new game.");
        curBoard = new Block[ySize][xSize]; // indexed by row (y) first, then column (x)
        linesRemoved = 0;
        score = 0;
        level = 1;
        // The timer is built first so that setMillisPerTick below sends the reset delay to the new
        // timer, which was created with the previous game's delay.
        newTimer();
        setMillisPerTick(GameBoard.INITIAL_MILLIS_PER_TICK);
        setPlaying(true);
        nextPieces = new Piece[GameBoard.MAX_PIECE_PREVIEWS];
        // Only slot 0 is seeded, so a game starts with one preview; newPiece takes this piece and
        // refills slot 0 with a fresh one.
        nextPieces[0] = randomNewPiece();
        newPiece();
    }

    /**
     * x is the column and y the row; indices outside the grid throw
     * ArrayIndexOutOfBoundsException.
     */
    public Block blockAt(final int x, final int y) {
        return curBoard[y][x];
    }

    public boolean isPlaying() {
        return playing;
    }

    private void setPlaying(final boolean value) {
        playing = value;
    }

    private Piece randomNewPiece() {
        // Each new piece starts at column xSize / 2 on row 0 and is given the board size.
        return new Piece(xSize / 2, 0, xSize, ySize);
    }

    /**
     * Takes slot 0 and shifts the filled prefix down by one, refilling its last slot so the count
     * of filled slots stays the same. Example with [A, B, null]: A is returned, slot 0 becomes B,
     * slot 1 sees a null next slot and gets a new piece C, leaving [B, C, null]. With slot 0 empty
     * the loop does nothing and null is returned.
     */
    private Piece popNextPiece() {
        final Piece nextPiece = nextPieces[0];
        final int lastI = nextPieces.length - 1;
        for (int i = 0; (i < nextPieces.length) && (nextPieces[i] != null); i++) {
            if ((i == lastI) || (nextPieces[i + 1] == null)) {
                nextPieces[i] = randomNewPiece();
            } else {
                nextPieces[i] = nextPieces[i + 1];
            }
        }
        return nextPiece;
    }

    private void newPiece() {
        synchronized (this) {
            final Piece nextPiece = popNextPiece();
            // Null means no previews are shown, so the piece is made directly instead.
            if (nextPiece == null) {
                curPiece = randomNewPiece();
            } else {
                curPiece = nextPiece;
            }
            // The overlap test also counts cells outside the grid, so a piece spawned partly off
            // the board ends the game as well.
            if (wouldCollide(curPiece) || !rowIsEmpty(curBoard[0])) {
                setPlaying(false);
            }
        }
    }

    /**
     * Fills the first empty slot, which keeps the filled slots contiguous from 0 as popNextPiece
     * expects; nothing changes when all slots are full.
     */
    public void increasePiecePreview() {
        for (int i = 0; i < nextPieces.length; i++) {
            if (nextPieces[i] == null) {
                nextPieces[i] = randomNewPiece();
                return;
            }
        }
    }

    /**
     * Empties the last filled slot, keeping the filled slots contiguous from 0; nothing changes
     * when none are filled.
     */
    public void decreasePiecePreview() {
        for (int i = nextPieces.length - 1; i >= 0; i--) {
            if (nextPieces[i] != null) {
                nextPieces[i] = null;
                return;
            }
        }
    }

    public Piece getNextPiece(final int n) {
        // Out-of-range indices and empty slots both give null.
        return ((n >= 0) && (n < nextPieces.length)) ? nextPieces[n] : null;
    }

    public boolean isTicking() {
        return (timer != null) && timer.isTicking();
    }

    /**
     * The old timer is stopped first; GameTimer then ignores its pending tick because the timer no
     * longer counts as ticking.
     */
    private void newTimer() {
        if (timer != null) {
            timer.stopTicking();
            Log.w(GameBoard.LOG_TAG, "Stopping existing timer.");
        }
        Log.w(GameBoard.LOG_TAG, "Creating new timer.");
        timer = new GameTimer(new Runnable() {
            public void run() {
                tick();
            }
        }, millisPerTick);
    }

    /**
     * A board rebuilt from a Parcel has no timer, so one is created here at the restored delay.
     */
    public void startTicking() {
        if (timer == null) {
            Log.w(GameBoard.LOG_TAG, "Tried to start a non-existant timer ticking.");
            newTimer();
        }
        timer.startTicking();
    }

    public void stopTicking() {
        if (timer != null) {
            timer.stopTicking();
        } else {
            Log.w(GameBoard.LOG_TAG, "Tried to stop a non-existant timer ticking.");
        }
    }

    /**
     * A running timer uses the new delay from its next scheduled tick on, since GameTimer reads
     * the delay when it schedules.
     */
    private void setMillisPerTick(final long value) {
        millisPerTick = value;
        if (timer != null) {
            timer.setMillisPerTick(value);
        } else {
            Log.w(GameBoard.LOG_TAG, "Tried to specify delay on a non-existant timer.");
        }
    }

    public void setBoardMaybeChangedCallback(final Runnable callback) {
        boardMaybeChangedCallback = callback;
    }

    /**
     * Runs on the timer's handler under the board lock. A tick after a landing only spawns the
     * next piece, so the board holds no falling piece for one interval.
     */
    private void tick() {
        synchronized (this) {
            if (curPiece == null) {
                newPiece();
            } else {
                moveCurPiece(GameBoard.Direction.DOWN);
            }
            boardMaybeChangedCallback.run();
        }
    }

    private void weldCurPieceToBoard() {
        // Each loc is {x, y}, hence the row-first indexing into the grid; scoring runs right after
        // every landing.
        for (final int[] loc : curPiece.blockXYs()) {
            this.curBoard[loc[1]][loc[0]] = curPiece.blockAt(loc);
        }
        checkForScoring();
    }

    /**
     * Gives an empty array rather than null when no piece is falling.
     */
    public Block[] curPieceBlocks() {
        return (curPiece == null) ? new Block[0] : curPiece.getBlocks();
    }

    public int[] curPieceBlockXY(final Block block) {
        return ((curPiece != null) && (block != null)) ? curPiece.locOf(block)
        : null;
    }

    static boolean rowIsFull(final Block[] row) {
        for (final Block b : row) {
            if (b == null) {
                return false;
            }
        }
        return true;
    }

    static boolean rowIsEmpty(final Block[] row) {
        for (final Block b : row) {
            if (b != null) {
                return false;
            }
        }
        return true;
    }

    static boolean hasFullLines(final Block[][] board) {
        for (final Block[] line : board) {
            if (rowIsFull(line)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves rows 1 to row up by one, dropping row 0, and stores line at row. Example: row 3 moves
     * rows 1, 2, 3 into 0, 1, 2 and puts line at 3; row 0 just replaces the top row.
     */
    void insertLine(final int row, final Block[] line) {
        // Move lines up by one, then insert new line.
        for (int i = 1; i <= row; i++) {
            curBoard[i - 1] = curBoard[i];
        }
        curBoard[row] = line;
    }

    /**
     * Scans rows top to bottom; each full row is split into runs of equal block type, each run's
     * effect is called, and the row is removed if it is still full. A removal pulls the row above
     * into the current index, which this pass does not recheck, so totalLinesRemoved runs passes
     * until no row is full. Returns the rows removed in this pass.
     */
    private int linesRemovedInOnePass() {
        int removed = 0;
        for (int line = 0; line < ySize; line++) {
            if (rowIsFull(curBoard[line])) {
                int runsize = 0;
                // If the row starts with a non-Plain block, the first step closes an empty Plain
                // run; Plain's effect is the no-op default, so that call changes nothing.
                Block.Type runType = Block.Type.Plain;
                for (int x = 0; x < xSize; x++) {
                    final Block b = curBoard[line][x];
                    // An earlier effect can replace this row with one that has gaps (AddLines
                    // inserts at this row index), so the scan stops at the first gap.
                    if (b == null) {
                        break;
                    }
                    // A type change closes the previous run, which started at x - runsize.
                    // Example: Plain, Bomb, Bomb, Bomb, Plain reaches x = 4 with runsize 3 and
                    // calls Bomb's effect at column 1.
                    if (b.type != runType) {
                        if (runsize > 2) {
                            Log.i(GameBoard.LOG_TAG, "Special effect: " + runType.name() + ": size " + runsize);
                        }
                        runType.effect(this, x - runsize, line, runsize);
                        runsize = 1;
                        runType = b.type;
                    } else {
                        runsize++;
                    }
                }
                // Handle run up to the end of the line.
                runType.effect(this, xSize - runsize, line, runsize);
                // The runType.effect might have cleared the line.
                if (rowIsFull(curBoard[line])) {
                    // If still full, remove the line by moving the lines above.
                    for (int l = line; l > 0; l--) {
                        curBoard[l] = curBoard[l - 1];
                    }
                    curBoard[0] = new Block[xSize];
                    removed++;
                }
            }
        }
        return removed;
    }

    private int totalLinesRemoved() {
        int totalLines = 0;
        // Effects and row shifts can leave full rows behind after a pass, so passes repeat until
        // none remain; the returned total is the sum over all passes.
        while (hasFullLines(curBoard)) {
            totalLines += linesRemovedInOnePass();
        }
        return totalLines;
    }

    /**
     * Raises the level while linesRemoved exceeds (level + 1) squared. Example: 10 lines at level
     * 1 pass 10 > 4 and 10 > 9 but stop at 10 > 16, giving level 3 and a delay of 1000 - 60 = 940
     * ms.
     */
    private void updateLevel() {
        while (this.linesRemoved > ((this.level + 1) * (this.level + 1))) {
            this.level++;
        }
        setMillisPerTick(GameBoard.INITIAL_MILLIS_PER_TICK - (this.level * 20));
    }

    /**
     * Score rises by the square of the rows cleared in one landing (1, 4, 9, 16 for 1 to 4 rows),
     * on top of any points the effects added during the passes; the level check runs even when no
     * row cleared.
     */
    public void checkForScoring() {
        final int newLinesRemoved = totalLinesRemoved();
        this.score += newLinesRemoved * newLinesRemoved;
        this.linesRemoved += newLinesRemoved;
        updateLevel();
    }

    /**
     * Left and right are skipped when blocked. A blocked DOWN lands the piece, whether it came
     * from tick or from the player: it is welded, scored and cleared so the next tick spawns a new
     * one.
     */
    public void moveCurPiece(final GameBoard.Direction direction) {
        synchronized (this) {
            if (curPiece != null) {
                switch (direction) {
                    case LEFT:
                        if (!wouldCollideOffset(curPiece, -1, 0)) {
                            curPiece.changeLoc(-1, 0);
                        }
                        break;
                    case RIGHT:
                        if (!wouldCollideOffset(curPiece, 1, 0)) {
                            curPiece.changeLoc(1, 0);
                        }
                        break;
                    case DOWN:
                        if (!wouldCollideOffset(curPiece, 0, 1)) {
                            curPiece.changeLoc(0, 1);
                        } else {
                            weldCurPieceToBoard();
                            curPiece = null;
                        }
                        break;
                }
            }
        }
    }

    /**
     * The new orientation is kept only if it fits entirely inside the grid without overlapping
     * blocks; otherwise the rotation is applied with the opposite sign.
     */
    public void rotateCurPiece(final int clockwise) {
        synchronized (this) {
            if (curPiece != null) {
                this.curPiece.rotate(clockwise);
                // roll back if would collide
                if (wouldCollide(curPiece)) {
                    this.curPiece.rotate(clockwise * -1);
                }
            }
        }
    }

    /**
     * Same keep-only-if-it-fits rule as rotateCurPiece, undone by a second flipX.
     */
    public void flipCurPieceX() {
        synchronized (this) {
            if (curPiece != null) {
                this.curPiece.flipX();
                // roll back if would collide
                if (wouldCollide(curPiece)) {
                    this.curPiece.flipX();
                }
            }
        }
    }

    public void flipCurPieceY() {
        synchronized (this) {
            if (curPiece != null) {
                this.curPiece.flipY();
                // roll back if would collide
                if (wouldCollide(curPiece)) {
                    this.curPiece.flipY();
                }
            }
        }
    }

    /**
     * Any cell outside the grid, including rows above 0 and negative columns, counts as a
     * collision through the caught index exception, so the walls and floor need no separate tests.
     */
    private boolean wouldCollide(final int x, final int y) {
        try {
            return this.curBoard[y][x] != null;
        } catch (final IndexOutOfBoundsException e) {
            return true;
        }
    }

    private boolean wouldCollide(final Piece piece) {
        return wouldCollideOffset(piece, 0, 0);
    }

    /**
     * Tests the cells the piece would take after moving by (dx, dy) without moving it; (0, 0)
     * tests its current place.
     */
    private boolean wouldCollideOffset(final Piece piece, final int dx,
                                       final int dy) {
        for (final int[] loc : piece.blockXYsOffset(dx, dy)) {
            if (this.wouldCollide(loc[0], loc[1])) {
                return true;
            }
        }
        return false;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor: sizes, cells column by column (null for
     * empty), counters, piece, previews, playing flag, tick delay.
     */
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(xSize);
        dest.writeInt(ySize);
        for (int x = 0; x < xSize; x++) {
            for (int y = 0; y < ySize; y++) {
                final Block b = this.curBoard[y][x];
                dest.writeString((b == null) ? null : b.toString());
            }
        }
        dest.writeInt(linesRemoved);
        dest.writeInt(level);
        dest.writeInt(score);
        dest.writeParcelable(curPiece, 0);
        dest.writeTypedArray(nextPieces, 0);
        dest.writeInt(playing ? 1 : 0);
        dest.writeLong(millisPerTick);
    }

    /**
     * One color per block Type, which gives nine.
     */
    public static int colorsNeeded() {
        return GameBoard.Block.Type.values().length;
    }

    public enum Direction {
        LEFT, RIGHT, DOWN
    }

    /**
     * Holds only a mutable type; the AddLines effects set it to Plain in place.
     */
    public static class Block {
        Type type;

        Block(final Type type) {
            this.type = type;
        }

        /**
         * Parses the "[Name]" form that toString makes by dropping the first and last character; a
         * name that is not a Type constant makes valueOf throw IllegalArgumentException.
         */
        Block(final String s) {
            this.type = Type.valueOf(s.substring(1, s.length() - 1));
        }

        public static Block random() {
            return new Block(Type.random());
        }

        @Override
        public String toString() {
            return "[" + this.type.name() + "]";
        }

        /**
         * Each constant has a weight for random picks and an effect that linesRemovedInOnePass
         * calls for each run of that type in a full row, given the run's start column, row and
         * length; every effect except Plain's acts only on runs of 3 or more.
         */
        public enum Type {
            /**
             * With a weight of 5 out of a total of 13, Plain comes up 5 times in 13; every other
             * type comes up once in 13.
             */
            Plain(5, ""),
            BonusPoints(1, "Bonus Points!") {
                @Override
                public void effect(final GameBoard board, final int x,
                                   final int y, final int runsize) {
                    if (runsize >= 3) {// No effect if only 2.
                        // Example: a run of 4 adds 4 * 4 * 10 = 160 points.
                        board.score += (runsize * runsize * 10);
                        board.effectsToShow.add(new EffectSpecs(x, y, runsize,
                        this));
                    }
                }
            },
            RemoveLines(1, "Clear Lines!") {
                @Override
                public void effect(final GameBoard board, final int x,
                                   final int y, final int runsize) {
                    if (runsize >= 3) {// No effect if only 2.
                        // Fills rows upward from the bottom. Example: ySize 20 and runsize 4 give
                        // lastLine 17, so rows 19 and 18 are filled and later passes clear them as
                        // full.
                        final int lastLine = (board.ySize - runsize) + 1;
                        for (int line = (board.ySize - 1); line > lastLine; line--) {
                            fillRow(board, line);
                        }
                        board.effectsToShow.add(new EffectSpecs(x, y, runsize,
                        this));
                    }
                }
            },
            Bomb(1, "Bomb!") {
                @Override
                public void effect(final GameBoard board, final int x,
                                   final int y, final int runsize) {
                    if (runsize >= 3) {// No effect if only 2.
                        // Fills runsize rows starting half a run above the run's row, clamped to
                        // the grid. Example: y 10 and runsize 3 give rows 9 to 11; at y 0 the rows
                        // are 0 to 2.
                        final int top = Math.max(0, y - (runsize / 2));
                        final int bottom = Math.min(board.ySize, top + runsize);
                        for (int row = top; row < bottom; row++) {
                            fillRow(board, row);
                        }
                        board.effectsToShow.add(new EffectSpecs(x, y, runsize,
                        this));
                    }
                }
            },
            Magic(1, "Magic!") {
                @Override
                public void effect(final GameBoard board, final int x,
                                   final int y, final int runsize) {
                    // Rows anywhere on the board are filled, not only those near the run.
                    if (runsize >= 3) {
                        board.effectsToShow.add(new EffectSpecs(x, y, runsize,
                        this));
                        // Fill every line that holds a Magic block.
                        for (final Block[] line : board.curBoard) {
                            for (final Block b : line) {
                                if ((b != null) && (b.type == this)) {
                                    fillRow(line);
                                    break;
                                }
                            }
                        }
                    }
                }
            },
            AddLines(1, "Insert Lines!") {
                @Override
                public void effect(final GameBoard board, final int x,
                                   final int y, final int runsize) {
                    if (runsize >= 3) {
                        board.effectsToShow.add(new EffectSpecs(x, y, runsize,
                        this));
                        // Turn the run into plain blocks so later passes
                        // score the line normally.
                        final int maxx = x + runsize;
                        for (int i = x; i < maxx; i++) {
                            board.curBoard[y][i].type = GameBoard.Block.Type.Plain;
                        }
                        // A run of n inserts n - 2 random rows at the run's row; each insert
                        // pushes rows 1 to y up and drops row 0, so the row holding the run moves
                        // up one per insert.
                        final int newrows = runsize - 2;
                        for (int i = 0; i < newrows; i++) {
                            board.insertLine(y, Type.randomRow(board.xSize));
                        }
                    }
                }
            },
            AddLinesAtBottom(1, "Add Lines!") {
                @Override
                public void effect(final GameBoard board, final int x,
                                   final int y, final int runsize) {
                    if (runsize >= 3) {
                        board.effectsToShow.add(new EffectSpecs(x, y, runsize,
                        this));
                        // Turn the run into plain blocks so later passes
                        // score the line normally.
                        final int maxx = x + runsize;
                        for (int i = x; i < maxx; i++) {
                            board.curBoard[y][i].type = GameBoard.Block.Type.Plain;
                        }
                        final int newrows = runsize - 2;
                        // Inserting at the last row pushes every row up and drops row 0, so the
                        // new rows appear at the bottom.
                        int rowloc = board.ySize - 1;
                        for (int i = 0; i < newrows; i++) {
                            board.insertLine(rowloc, Type.randomRow(board.xSize));
                        }
                    }
                }
            },
            AddPreview(1, "More Preview!") {
                @Override
                public void effect(final GameBoard board, final int x,
                                   final int y, final int runsize) {
                    if (runsize >= 3) {
                        board.effectsToShow.add(new EffectSpecs(x, y, runsize,
                        this));
                        // A run of n adds n - 2 previews; increasePiecePreview ignores requests
                        // beyond the free slots.
                        for (int i = runsize; i > 2; i--) {
                            board.increasePiecePreview();
                        }
                    }
                }
            },
            RemovePreview(1, "Less Preview!") {
                @Override
                public void effect(final GameBoard board, final int x,
                                   final int y, final int runsize) {
                    if (runsize >= 3) {
                        board.effectsToShow.add(new EffectSpecs(x, y, runsize,
                        this));
                        // A runsize of 3, 4 or 5 removes 3, 2 or 1 previews
                        // respectively.
                        final int prevsToRemove = (GameBoard.MAX_PIECE_PREVIEWS + 3)
                        - runsize;
                        for (int i = 0; i < prevsToRemove; i++) {
                            board.decreasePiecePreview();
                        }
                    }
                }
            };

            public final String description;
            /**
             * One generator shared by every Type pick and every random row.
             */
            private static Random rand = new Random();
            /**
             * Enum static fields initialise after all constants exist, so sumProportions sees each
             * weight: 5 + 8 * 1 = 13.
             */
            private static final int totalProportions = sumProportions();
            private final int proportion;

            Type(final int value, final String desc) {
                this.proportion = value;
                this.description = desc;
            }

            /**
             * Default effect, which does nothing; Plain keeps it.
             */
            public void effect(final GameBoard gameBoard, final int x,
                               final int y, final int runsize) {
            }

            private static void fillRow(final GameBoard board, final int y) {
                fillRow(board.curBoard[y]);
            }

            /**
             * Only empty cells get new Plain blocks; existing blocks keep their types, and the
             * filled row then counts as full for scoring.
             */
            private static void fillRow(final Block[] line) {
                for (int col = 0; col < line.length; col++) {
                    if (line[col] == null) {
                        line[col] = new Block(GameBoard.Block.Type.Plain);
                    }
                }
            }

            /**
             * Starts from a full Plain row and clears random cells. The loop bound is drawn again
             * on every check, so the number of clears is random but at least one and at most size
             * / 2, and the same cell can be cleared twice. size must be at least 2, since nextInt
             * needs a positive bound.
             */
            private static Block[] randomRow(final int size) {
                final Block[] newRow = new Block[size];
                fillRow(newRow);
                for (int count = 0; count < (1 + rand.nextInt(size / 2)); count++) {
                    newRow[rand.nextInt(size)] = null;
                }
                return newRow;
            }

            /**
             * Weighted pick: draws 0 to 12 and subtracts each weight in declaration order until
             * the value goes negative. Example: draw 6 leaves 1 after Plain, 0 after BonusPoints
             * and -1 at RemoveLines, so RemoveLines is chosen; draws 0 to 4 give Plain.
             */
            public static Type random() {
                int which = rand.nextInt(GameBoard.Block.Type.totalProportions);
                for (final GameBoard.Block.Type t : Type.values()) {
                    which -= t.proportion;
                    if (which < 0) {
                        return t;
                    }
                }
                return null;
            }

            private static int sumProportions() {
                int total = 0;
                for (final Type t : Type.values()) {
                    total += t.proportion;
                }
                return total;
            }
        }
    }

    /**
     * One fired effect, with the run's start column, row, length and type, queued in
     * effectsToShow.
     */
    protected static class EffectSpecs {
        int x, y, runsize;
        Block.Type effectType;

        EffectSpecs(int x, int y, int runsize, Block.Type effect) {
            this.x = x;
            this.y = y;
            effectType = effect;
            this.runsize = runsize;
        }
    }
}
