import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One level, read from the text resource /level<n>.txt: the size and sort settings, the tile rows
 * (a digit a 16-px tile), then the map objects with their properties. Each property is a
 * GameConstants PROP_* code and a value, kept as props (short), ids (byte) and values (int). The
 * loading steps load the tile images tile0 to tile9, each where it exists.
 */
public final class TileMap {
    private static final int TILE_KINDS = 10;

    private int width;
    private int height;
    private ImageCache imageCache = new ImageCache();
    private Image[] tileImages;
    private byte[][] tiles;
    private String data;
    private int position;

    public int sortKey;
    public int threshold;
    /**
     * Rows of tiles.
     */
    public int depth;
    /**
     * Columns of tiles.
     */
    public int gridSize;
    public int groupCount;
    public int stepCount;
    public int objectCount;
    public short[] objectTypes;
    public int[] spawnXs;
    public int[] spawnYs;
    public int[] childCounts;
    public short[][] propTypes;
    public short[][] props;
    public byte[][] ids;
    public int[][] values;

    /**
     * width and height are the view's, in pixels.
     */
    public TileMap(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void loadLevel(int level) {
        data = read("/level" + level + ".txt");
        position = 0;
        gridSize = nextInt();
        depth = nextInt();
        sortKey = nextInt();
        threshold = nextInt();
        groupCount = nextInt();

        tiles = new byte[depth][gridSize];
        for (int row = 0; row < depth; row++) {
            String line = nextToken();
            for (int col = 0; col < gridSize; col++) {
                tiles[row][col] = (byte) (line.charAt(col) - '0');
            }
        }

        objectCount = nextInt();
        objectTypes = new short[objectCount];
        spawnXs = new int[objectCount];
        spawnYs = new int[objectCount];
        childCounts = new int[objectCount];
        propTypes = new short[objectCount][];
        props = new short[objectCount][];
        ids = new byte[objectCount][];
        values = new int[objectCount][];
        for (int i = 0; i < objectCount; i++) {
            objectTypes[i] = (short) nextInt();
            spawnXs[i] = nextInt();
            spawnYs[i] = nextInt();
            childCounts[i] = nextInt();
            propTypes[i] = new short[childCounts[i]];
            props[i] = new short[childCounts[i]];
            ids[i] = new byte[childCounts[i]];
            values[i] = new int[childCounts[i]];
            for (int j = 0; j < childCounts[i]; j++) {
                propTypes[i][j] = (short) nextInt();
                values[i][j] = nextInt();
                props[i][j] = (short) values[i][j];
                ids[i][j] = (byte) values[i][j];
            }
        }
        data = null;

        tileImages = new Image[TILE_KINDS];
        stepCount = TILE_KINDS;
    }

    public void stepAt(int step) {
        tileImages[step] = imageCache.load("tile" + step);
    }

    /**
     * The tile kind at a tile position; outside the map it is 1, which always blocks.
     */
    public int tileAt(int col, int row) {
        if (col < 0 || row < 0 || col >= gridSize || row >= depth) {
            return 1;
        }
        return tiles[row][col];
    }

    /**
     * The objects are built by now, so their arrays are let go.
     */
    public void finishLoad() {
        objectTypes = null;
        spawnXs = null;
        spawnYs = null;
        childCounts = null;
        propTypes = null;
        props = null;
        ids = null;
        values = null;
    }

    /**
     * Draws the tiles under a view whose top left is at (x, y) on the map, and leaves the clip on
     * the whole view.
     */
    public void draw(Graphics g, int x, int y, int viewWidth) {
        g.setClip(0, 0, viewWidth, height);
        for (int row = y >> 4; row <= y + height - 1 >> 4; row++) {
            for (int col = x >> 4; col <= x + viewWidth - 1 >> 4; col++) {
                Image tile = tileImages[tileAt(col, row)];
                if (tile != null) {
                    g.drawImage(tile, (col << 4) - x, (row << 4) - y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public void release() {
        tiles = null;
        tileImages = null;
    }

    private String read(String name) {
        try {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            in.close();
            return new String(out.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * The next word of the data; # starts a comment that runs to the end of its line.
     */
    private String nextToken() {
        while (data.charAt(position) <= ' ' || data.charAt(position) == '#') {
            if (data.charAt(position) == '#') {
                position = data.indexOf('\n', position);
            } else {
                position++;
            }
        }
        int start = position;
        while (position < data.length() && data.charAt(position) > ' ') {
            position++;
        }
        return data.substring(start, position);
    }

    private int nextInt() {
        return Integer.parseInt(nextToken());
    }
}
