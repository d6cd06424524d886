package Shadow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The full-screen canvas MainPRG draws on: images, text, sounds, keys, time and the record
 * store.
 */
public class GameScreen extends GameCanvas
{
	static final int FRAME_TIME = 40;
	// soft keys send -20 and -21 on phones of this layout; this one is not
	static boolean altKeyLayout = false;
	static boolean soundAvailable = false;
	int width;
	int height;
	int centerX;
	int centerY;
	int viewLeft;
	int viewTop;
	int viewRight;
	int viewBottom;
	Graphics graphics;
	Font smallFont;
	Image[] images = new Image[99];
	Player[] sounds = new Player[8];
	RecordStore recordStore;
	boolean paused;
	boolean pauseDisabled = true;
	boolean processInput;
	// per game action, true while held
	boolean[] keyStates = new boolean[13];
	boolean[] releasedKeys = new boolean[13];
	int[] pressFrames = new int[13];
	int frame;
	// per key code, pressed since the last clear and held now
	boolean[] pressedCodes = new boolean[256];
	boolean[] heldCodes = new boolean[256];
	long lastFlush;
	Random random = new Random();

	public GameScreen(MIDlet midlet)
	{
		super(false);
	}

	public void initialize() {
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		centerX = width / 2;
		centerY = height / 2;
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public void setupGraphics(boolean first, MIDlet midlet) {
		graphics = getGraphics();
		resetClip();
	}

	// the game names every image by its full path
	public void setImagePath(String folder) {}

	public void beginDraw() {
		resetClip();
		resetPaint();
	}

	public void resetView() {
		graphics.setClip(viewLeft, viewTop, viewRight - viewLeft, viewBottom - viewTop);
	}

	public void resetClip() {
		graphics.setClip(0, 0, width, height);
	}

	public void resetPaint() {
		graphics.setColor(0);
		graphics.setStrokeStyle(Graphics.SOLID);
	}

	// shows that area and keeps to one frame per FRAME_TIME ms
	public void flush(int x, int y, int w, int h) {
		flushGraphics(x, y, w, h);
		long wait = lastFlush + FRAME_TIME - getTime();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {}
		}
		lastFlush = getTime();
		// a key released in the frame it was pressed in is held through the next one
		for (int i = 0; i < keyStates.length; i++) {
			if (releasedKeys[i] && pressFrames[i] != frame) {
				keyStates[i] = false;
				releasedKeys[i] = false;
			}
		}
		frame++;
	}

	public long getTime() {
		return System.currentTimeMillis();
	}

	// scaled to -100..100
	public int sin(int degrees) {
		return (int) (Math.sin(Math.toRadians(degrees)) * 100.0);
	}

	public int abs(int value) {
		return Math.abs(value);
	}

	public int sign(int value) {
		return value > 0 ? 1 : value < 0 ? -1 : 0;
	}

	public int min(int a, int b) {
		return Math.min(a, b);
	}

	public int max(int a, int b) {
		return Math.max(a, b);
	}

	public long random(long n) {
		return random.nextInt((int) n);
	}

	public void setGrayColor(int level) {
		graphics.setColor(level, level, level);
	}

	public void fillShade(int x, int y, int w, int h, int level) {
		setGrayColor(level);
		graphics.fillRect(x, y, w, h);
	}

	public void drawImage(int id, int x, int y, int flags) {
		drawRegion(images[id], 0, 0, images[id].getWidth(), images[id].getHeight(), x, y, flags);
	}

	// frames[frame] is {x, y, width, height} on the sheet
	public void drawFrame(int id, int x, int y, int frame, short[][] frames, int flags) {
		short[] f = frames[frame];
		drawRegion(images[id], f[0], f[1], f[2], f[3], x, y, flags);
	}

	// frame n of equal-width frames side by side
	public void drawStrip(int id, int x, int y, int frame, int frameWidth, int flags) {
		drawRegion(images[id], frame * frameWidth, 0, frameWidth, images[id].getHeight(), x, y, flags);
	}

	// flag 1 keeps inside the view as well as the clip, flag 2 mirrors (TRANS_MIRROR is 2)
	void drawRegion(Image image, int sx, int sy, int w, int h, int x, int y, int flags) {
		int clipX = graphics.getClipX(), clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth(), clipH = graphics.getClipHeight();
		if ((flags & 1) != 0)
			graphics.clipRect(viewLeft, viewTop, viewRight - viewLeft, viewBottom - viewTop);
		graphics.drawRegion(image, sx, sy, w, h, flags & 2, x, y, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	public void drawText(int font, int x, int y, String text) {
		drawString(font, x, y, text, Graphics.HCENTER);
	}

	public void drawTextLeft(int font, int x, int y, String text) {
		drawString(font, x, y, text, Graphics.LEFT);
	}

	// font 0 is the small font, 1 the default one
	void drawString(int font, int x, int y, String text, int anchor) {
		graphics.setFont(font == 0 ? smallFont : Font.getDefaultFont());
		graphics.drawString(text, x, y, Graphics.TOP | anchor);
	}

	// read through this class: the game thread loads its first images before the phone has registered the MIDlet
	public void loadImage(int id, String path) {
		try {
			images[id] = Image.createImage(getClass().getResourceAsStream(path));
		} catch (IOException e) {
			System.out.println("Error: " + path);
		}
	}

	public void releaseImage(int id) {
		images[id] = null;
	}

	/**
	 * The PNG with the first 16 colours of its palette replaced by the 48 bytes given, and the
	 * palette's CRC made anew.
	 */
	public void loadImagePalette(int id, String path, byte[] palette) {
		byte[] png = readResource(path);
		int chunk = 8;
		while (!new String(png, chunk + 4, 4).equals("PLTE"))
			chunk += readInt(png, chunk) + 12;
		int length = readInt(png, chunk);
		System.arraycopy(palette, 0, png, chunk + 8, 48);
		int crc = -1;
		for (int i = chunk + 4; i < chunk + 8 + length; i++) {
			crc ^= png[i] & 255;
			for (int k = 0; k < 8; k++)
				crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
		}
		crc = ~crc;
		for (int i = 0; i < 4; i++)
			png[chunk + 8 + length + i] = (byte) (crc >>> (24 - i * 8));
		images[id] = Image.createImage(png, 0, png.length);
	}

	int readInt(byte[] data, int offset) {
		return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
	}

	byte[] readResource(String name) {
		try {
			InputStream in = getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public boolean resourceExists(String name) {
		return getClass().getResourceAsStream(name) != null;
	}

	// the MIDI file at path plus ".mid"
	public void loadSound(int id, String path) {
		try {
			sounds[id] = Manager.createPlayer(getClass().getResourceAsStream(path + ".mid"), "audio/midi");
			// this phone plays the game's MIDI files
			soundAvailable = true;
			sounds[id].realize();
			sounds[id].prefetch();
		} catch (Exception e) {
			System.out.println("Error: " + path);
		}
	}

	// loops -1 plays on until stopped
	public void playSound(int id, int loops, int volume) {
		try {
			sounds[id].stop();
			sounds[id].setLoopCount(loops);
			VolumeControl control = (VolumeControl) sounds[id].getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume);
			sounds[id].start();
		} catch (Exception e) {}
	}

	public void stopSound(int id) {
		try {
			sounds[id].stop();
		} catch (Exception e) {}
	}

	public void releaseSound(int id) {
		if (sounds[id] != null)
			sounds[id].close();
		sounds[id] = null;
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		keyStates[action] = true;
		releasedKeys[action] = false;
		pressFrames[action] = frame;
		setKeyPressed(keyCode, true);
		heldCodes[keyCode & 255] = true;
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		releasedKeys[getGameAction(keyCode)] = true;
		heldCodes[keyCode & 255] = false;
	}

	public boolean wasKeyPressed(int keyCode) {
		return pressedCodes[keyCode & 255];
	}

	public void setKeyPressed(int keyCode, boolean value) {
		pressedCodes[keyCode & 255] = value;
	}

	// drops every pending press and held key
	public void clearKeys() {
		for (int i = 0; i < keyStates.length; i++)
			keyStates[i] = false;
		for (int i = 0; i < pressedCodes.length; i++)
			pressedCodes[i] = false;
	}

	public boolean isKeyDown(int keyCode) {
		return heldCodes[keyCode & 255];
	}

	public void pause() {
		if (!pauseDisabled)
			paused = true;
	}

	public void resume() {
		paused = false;
	}

	// opens the store, creating it when missing
	public boolean openStore(String name) {
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public int getRecordCount() {
		try {
			return recordStore.getNumRecords();
		} catch (Exception e) {
			return 0;
		}
	}

	public void writeRecord(String a, String b) {
		byte[] data = (a + b).getBytes();
		try {
			recordStore.addRecord(data, 0, data.length);
		} catch (Exception e) {}
	}

	public String readRecord(int id) throws RecordStoreException {
		return new String(recordStore.getRecord(id));
	}
}
