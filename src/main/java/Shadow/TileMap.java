package Shadow;

import javax.microedition.lcdui.Graphics;

/**
 * The level's grid of 8 px tiles, drawn into the view rectangle. A .MAP file holds its layers
 * one after the other, a line per row and a character per cell: '.' is 0 and any other
 * character c is c - '0'. The last layer holds the spawn markers.
 */
public class TileMap
{
	static final int TILE_SIZE = 8;
	GameScreen screen;
	int left;
	int top;
	int right;
	int bottom;
	int columns;
	int rows;
	int imageId;
	int backgroundColour;
	byte[][][] layers;
	// nonzero once that 2x2 block has been drawn
	byte[][] explored;
	boolean dirty;

	public TileMap(GameScreen screen, int left, int top, int right, int bottom)
	{
		this.screen = screen;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	// the tileset: 8 px cells, 8 to a row, tile n in cell n
	public void loadTileset(String path, int id) {
		screen.loadImage(id, path);
		imageId = id;
	}

	public void loadMap(String path, int levelNr, int layerCount) {
		String[] lines = MainPRG.texts.loadLines(path);
		columns = lines[0].length();
		rows = lines.length / layerCount;
		layers = new byte[layerCount][columns][rows];
		explored = new byte[(columns + 1) / 2][(rows + 1) / 2];
		for (int layer = 0; layer < layerCount; layer++) {
			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < columns; column++) {
					char c = lines[layer * rows + row].charAt(column);
					if (c != '.')
						layers[layer][column][row] = (byte) (c - '0');
				}
			}
		}
	}

	// empty cells show the colour
	public void setBackground(short tile, int colour) {
		backgroundColour = colour;
	}

	// draw takes the camera each frame
	public void setView(int x, int y, int layer) {}

	// the whole view is drawn again every frame, from layers as they are then
	public void draw(int cameraX, int cameraY, int layer) {
		Graphics g = screen.graphics;
		g.setClip(left, top, right - left, bottom - top);
		g.setColor(backgroundColour);
		g.fillRect(left, top, right - left, bottom - top);
		for (int column = cameraX / TILE_SIZE; column < columns && toPixelX(column) < cameraX + right - left; column++) {
			for (int row = cameraY / TILE_SIZE; row < rows && toPixelY(row) < cameraY + bottom - top; row++) {
				explored[column / 2][row / 2] = 1;
				int tile = layers[layer][column][row];
				if (tile > 0)
					g.drawRegion(screen.images[imageId], tile % 8 * TILE_SIZE, tile / 8 * TILE_SIZE, TILE_SIZE, TILE_SIZE, 0,
							left + toPixelX(column) - cameraX, top + toPixelY(row) - cameraY, Graphics.TOP | Graphics.LEFT);
			}
		}
		screen.resetClip();
	}

	// the next draw covers the whole view
	public void redraw(int x, int y, int layer) {}

	// -1 outside the map
	public int getTile(int px, int py, int layer) {
		if (px < 0 || py < 0 || px >= getPixelWidth() || py >= getPixelHeight())
			return -1;
		return layers[layer][px / TILE_SIZE][py / TILE_SIZE];
	}

	public void setTile(int value, int px, int py, int layer) {
		if (getTile(px, py, layer) >= 0)
			layers[layer][px / TILE_SIZE][py / TILE_SIZE] = (byte) value;
	}

	public int toPixelX(int column) {
		return column * TILE_SIZE;
	}

	public int toPixelY(int row) {
		return row * TILE_SIZE;
	}

	public int getPixelWidth() {
		return columns * TILE_SIZE;
	}

	public int getPixelHeight() {
		return rows * TILE_SIZE;
	}

	public int layerCount() {
		return layers.length;
	}

	// nothing is cached: draw reads layers
	public void freeCache() {}

	public void dispose() {
		screen.releaseImage(imageId);
		layers = null;
	}
}
