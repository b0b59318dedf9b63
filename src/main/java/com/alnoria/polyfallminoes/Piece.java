/*
 * Models one falling polyomino: a Shape holds its block offsets precomputed for two mirror states
 * and four quarter turns, and a Piece adds a board anchor, its current turn and mirror counts, and
 * one block object per cell. A block's board cell is its offset plus the anchor, passed through
 * constrainX/constrainY, which wrap x around the board width and leave y as is. Blocks are created
 * lazily and kept, and block i sits at offset i in every orientation, so blockAt and locOf convert
 * between cells and blocks by index. Parcel writing and reading share one fixed field order.
 */
package com.alnoria.polyfallminoes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Random;

class Piece implements Parcelable {

    public static enum Shape {
        // all coordinates are in x,y pairs and must be upper left justified
        DOT(new int[][]{
                {0, 0},
        }),
        DAH(new int[][]{
                {0, 0},
                {0, 1},
        }),
        DASH(new int[][]{
                {0, 0},
                {0, 1},
                {0, 2},
        }),
        VEE(new int[][]{
                {0, 0},
                {0, 1},
                {1, 0},
        }),
        SQUARE(new int[][]{
                {0, 0},
                {0, 1},
                {1, 0},
                {1, 1},
        }),
        EYE(new int[][]{
                {0, 0},
                {0, 1},
                {0, 2},
                {0, 3},
        }),
        TEE(new int[][]{
                {0, 0},
                {0, 1},
                {0, 2},
                {1, 1},
        }),
        ELL(new int[][]{
                {0, 0},
                {0, 1},
                {1, 0},
                {0, 2},
        }),
        ESS(new int[][]{
                {0, 0},
                {0, 1},
                {1, 1},
                {1, 2},
        }),
        PIPE(new int[][]{
                {0, 0},
                {0, 1},
                {0, 2},
                {0, 3},
                {0, 4},
        }),
        JACK(new int[][]{
                {0, 0},
                {0, 1},
                {1, 1},
                {1, 2},
                {2, 1},
        }),
        LEG(new int[][]{
                {0, 0},
                {1, 0},
                {2, 0},
                {3, 0},
                {3, 1},
        }),
        PEE(new int[][]{
                {0, 0},
                {0, 1},
                {1, 0},
                {1, 1},
                {2, 0},
        }),
        ZAP(new int[][]{
                {0, 0},
                {1, 0},
                {2, 0},
                {2, 1},
                {3, 1},
        }),
        TRI(new int[][]{
                {0, 0},
                {0, 1},
                {0, 2},
                {1, 1},
                {2, 1},
        }),
        EUH(new int[][]{
                {0, 0},
                {1, 0},
                {1, 1},
                {1, 2},
                {0, 2},
        }),
        BIGVEE(new int[][]{
                {0, 0},
                {1, 0},
                {2, 0},
                {2, 1},
                {2, 2},
        }),
        STAIRS(new int[][]{
                {0, 0},
                {1, 0},
                {1, 1},
                {2, 1},
                {2, 2},
        }),
        PLUS(new int[][]{
                {0, 1},
                {1, 0},
                {1, 1},
                {1, 2},
                {2, 1},
        }),
        STICK(new int[][]{
                {0, 0},
                {1, 0},
                {2, 0},
                {3, 0},
                {2, 1},
        }),
        ZAG(new int[][]{
                {0, 0},
                {0, 1},
                {1, 1},
                {2, 1},
                {2, 2},
        }),
        ;

        private static final int UNIQUE_ROTATIONS = 4;
        private static final int UNIQUE_FLIPS = 2;
        private static final int MAX_BLOCKS_PER_PIECE = 5;

        private static Random rand = new Random();

        /**
         * Indexed [flip][rotation]; every entry keeps the raw table's length and point order, so
         * offset i names the same block in all eight orientations.
         */
        private final int[][][][] locs = new int[UNIQUE_FLIPS][UNIQUE_ROTATIONS][][];

        /**
         * Each rotation turns the previous one and shifts it back to a zero minimum; the mirrored
         * row is the x-mirror of each unmirrored rotation. Example for DAH: {0,0},{0,1} turns to
         * {0,0},{-1,0}, which justifies to {1,0},{0,0}.
         */
        Shape(final int[][] raw) {
            locs[0][0] = raw;
            for (int i = 1; i < UNIQUE_ROTATIONS; i++) {
                locs[0][i] = upperLeftJustify(rotateClockwise(locs[0][i - 1]));
            }
            locs[1][0] = upperLeftJustify(flip(raw));
            for (int i = 1; i < UNIQUE_ROTATIONS; i++) {
                locs[1][i] = upperLeftJustify(flip(locs[0][i]));
            }
        }

        protected static int[][] flip(int[][] raw) {
            final int[][] result = new int[raw.length][2];
            for (int i = 0; i < raw.length; i++) {
                result[i][0] = -raw[i][0];
                result[i][1] = raw[i][1];
            }
            return result;
        }

        /**
         * Maps (x, y) to (-y, x); like flip it can leave negative x, which upperLeftJustify
         * removes.
         */
        protected static int[][] rotateClockwise(final int[][] raw) {
            final int[][] result = new int[raw.length][2];
            for (int i = 0; i < raw.length; i++) {
                result[i][0] = -raw[i][1];
                result[i][1] = raw[i][0];
            }
            return result;
        }

        /**
         * Takes the smallest x and smallest y separately, so they may come from different points;
         * both start at MAX_BLOCKS_PER_PIECE, above any coordinate in these tables.
         */
        private static int[] upperLeft(final int[][] raw) {
            int minX = MAX_BLOCKS_PER_PIECE;
            int minY = MAX_BLOCKS_PER_PIECE;
            for (int[] xy : raw) {
                final int x = xy[0];
                final int y = xy[1];
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
            }
            return new int[]{minX, minY};
        }

        /**
         * Shifts every point so the smallest x and smallest y both become 0, keeping point order.
         */
        protected static int[][] upperLeftJustify(final int[][] raw) {
            final int[] upperLeft = upperLeft(raw);
            final int[][] result = new int[raw.length][2];
            for (int i = 0; i < raw.length; i++) {
                result[i][0] = raw[i][0] - upperLeft[0];
                result[i][1] = raw[i][1] - upperLeft[1];
            }
            return result;
        }

        public static Shape random() {
            final Shape[] allShapes = values();
            final int pick = rand.nextInt(allShapes.length);
            return allShapes[pick];
        }

        public int blockCount() {
            return locs[0][0].length;
        }

        /**
         * Java's % keeps the sign of off, so a negative remainder is moved up by space. Example:
         * constrain(-1, 4) gives -1, then 3.
         */
        private static int constrain(final int off, final int space) {
            final int result = off % space;
            return (result < 0) ? (result + space) : result;
        }

        /**
         * Takes any integers, so negative or large counts from Piece still pick a valid entry; the
         * cached array itself is returned, shared by all pieces of this shape.
         */
        public int[][] blockLocs(final int flipped, final int rotation) {
            return locs[constrain(flipped, UNIQUE_FLIPS)][constrain(rotation, UNIQUE_ROTATIONS)];
        }
    }

    /**
     * Shared by every Piece: x wraps around the board width, while y is returned unchanged and may
     * go below 0 or past maxY.
     */
    private static boolean wrapX = true;
    private static boolean wrapY = false;

    public static final Creator<Piece> CREATOR = new Creator<Piece>() {
        @Override
        public Piece createFromParcel(Parcel in) {
            return new Piece(in);
        }

        @Override
        public Piece[] newArray(int size) {
            return new Piece[size];
        }
    };

    private Shape shape;
    private int clockwiseTurns = 0;
    private int flips = 0;

    /**
     * Anchor cell; each block's cell is this plus its offset. Assigned by setLoc or the Parcel
     * constructor, edited in place by changeLoc.
     */
    private int[] loc;
    private GameBoard.Block[] blocks;
    private int maxX;
    private int maxY;

    Piece(int x, int y, int maxX, int maxY) {
        this(Shape.random(), x, y, maxX, maxY);
    }

    Piece(final Shape shape, int x, int y, int maxX, int maxY) {
        this.shape = shape;
        this.maxX = maxX;
        this.maxY = maxY;
        setLoc(x, y);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the shape travels as its
     * ordinal, so reordering the enum constants changes which shape a saved piece restores.
     */
    private Piece(Parcel in) {
        shape = Shape.values()[in.readInt()];
        clockwiseTurns = in.readInt();
        flips = in.readInt();
        loc = in.createIntArray();
        maxX = in.readInt();
        maxY = in.readInt();
        final String[] blockStrings = in.createStringArray();
        blocks = new GameBoard.Block[blockStrings.length];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new GameBoard.Block(blockStrings[i]);
        }
    }

    /**
     * A negative argument can leave clockwiseTurns negative; Shape.blockLocs maps it back into
     * 0..3. Example: rotate(-1) from 0 stores -1, read as rotation 3.
     */
    public void rotate(final int quarterTurns) {
        clockwiseTurns = (clockwiseTurns + quarterTurns) % Shape.UNIQUE_ROTATIONS;
    }

    public void flipX() {
        flips = (flips + 1) % Shape.UNIQUE_FLIPS;
    }

    /**
     * Mirroring x maps (x, y) to (-x, y), and a half turn then gives (x, -y), a mirror in y.
     */
    public void flipY() {
        flipX();
        rotate(2);
    }

    public int[][] blockLocs() {
        return shape.blockLocs(flips, clockwiseTurns);
    }

    /**
     * Returns the live array: changeLoc edits it in place, but setLoc replaces it, so a held
     * reference stops tracking after setLoc.
     */
    public int[] loc() {
        return loc;
    }

    /**
     * Brings x into 0..maxX-1 when wrapping; with maxX 10, -1 becomes 9 and 12 becomes 2.
     */
    private int constrainX(int x) {
        if (wrapX) {
            x = x % maxX;
            if (x < 0) x += maxX;
        }
        return x;
    }

    private int constrainY(int y) {
        if (wrapY) {
            y = y % maxY;
            if (y < 0) y += maxY;
        }
        return y;
    }

    public void setLoc(int x, int y) {
        loc = new int[]{constrainX(x), constrainY(y)};
    }

    public void changeLoc(int dX, int dY) {
        assert loc != null : "requires loc";
        loc[0] = constrainX(loc[0] + dX);
        loc[1] = constrainY(loc[1] + dY);
    }

    private int[] blockXY(int idx) {
        final int[][] blockOff = blockLocs();
        return new int[]{constrainX(blockOff[idx][0] + loc[0]), constrainY(blockOff[idx][1] + loc[1])};
    }

    /**
     * Cells the piece would cover with its anchor moved by the offset, leaving loc untouched, so a
     * move can be tested first. Example: anchor x 9, offset 1, block offset 1, width 10 gives x 1.
     */
    public int[][] blockXYsOffset(int xOffset, int yOffset) {
        final int[][] result = new int[shape.blockCount()][2];
        final int baseX = loc[0] + xOffset;
        final int baseY = loc[1] + yOffset;
        final int[][] blockOff = blockLocs();
        int blocki = 0;
        for (int[] offset : blockOff) {
            result[blocki][0] = constrainX(offset[0] + baseX);
            result[blocki][1] = constrainY(offset[1] + baseY);
            blocki++;
        }
        return result;
    }

    public int[][] blockXYs() {
        return blockXYsOffset(0, 0);
    }

    /**
     * Gives each cell one random block on first call and then returns the same array, keeping
     * block identities stable for locOf and parceling.
     */
    public GameBoard.Block[] getBlocks() {
        if (blocks == null) {
            GameBoard.Block[] blocks = new GameBoard.Block[shape.blockCount()];
            for (int i = 0; i < blocks.length; i++) {
                blocks[i] = GameBoard.Block.random();
            }
            this.blocks = blocks;
        }
        return blocks;
    }

    /**
     * Relies on blockXYs and getBlocks sharing index order; returns null when no block of the
     * piece covers location, and may create the blocks.
     */
    public GameBoard.Block blockAt(int[] location) {
        int[][] blocksAtSpots = blockXYs();
        int i = 0;
        for (int[] blockSpot : blocksAtSpots) {
            if (location[0] == blockSpot[0] && location[1] == blockSpot[1]) {
                return getBlocks()[i];
            }
            i++;
        }
        return null;
    }

    /**
     * Matches by reference; a block from another piece throws RuntimeException.
     */
    public int[] locOf(final GameBoard.Block block) {
        int i = 0;
        for (final GameBoard.Block pieceBlock : getBlocks()) {
            if (block == pieceBlock) {
                return blockXY(i);
            }
            i++;
        }
        throw new RuntimeException("Unknown block!");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * getBlocks() in the length expression makes sure blocks exists before blocks[i] is read; each
     * block is stored as its toString text and rebuilt with the Block string constructor.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(shape.ordinal());
        out.writeInt(clockwiseTurns);
        out.writeInt(flips);
        out.writeIntArray(loc);
        out.writeInt(maxX);
        out.writeInt(maxY);
        final String[] blockStrings = new String[getBlocks().length];
        for (int i = 0; i < blockStrings.length; i++) {
            blockStrings[i] = blocks[i].toString();
        }
        out.writeStringArray(blockStrings);
    }
}
