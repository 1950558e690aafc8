/*
 * Loads a sprite from a .sprite resource: frame count and frame size, per-frame sheet index and
 * flip bytes, a collision box and animation sequences. Frames are cut from one sheet image, or
 * loaded from numbered files when building the sheet fails. draw and nextFrame index frames
 * through frameOrder, which setFrameOrder can replace, and collidesWith compares the boxes shifted
 * by setOffset.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite {

	public ImageFrame frames[];
	public byte sequences [][];
	private byte frameOrder [];
	public int frameIndex = 0;
	private int offsetX = 0;
	private int offsetY = 0;
	public boolean visible = true;
	public int index = 0;
	public int boxX = 0;
	public int boxY = 0;
	public int boxWidth;
	public int boxHeight;

	public Sprite(String name, boolean mutable) throws Exception {
		InputStream inputStream = GameCanvas.openResource(name + ".sprite");
		byte frameCount = (byte) inputStream.read();
		byte frameW = (byte) inputStream.read();
		byte frameH = (byte) inputStream.read();
		// These defaults are replaced by the box bytes read after the frame data.
		boxWidth = frameW;
		boxHeight = frameH;
		frames = new ImageFrame[frameCount];
		int framesRead = 0;
		try {
			ImageFrame source = new ImageFrame(name, mutable);
			// The sheet is cut row by row into whole frames: a 64x32 sheet of 16x16 frames yields
			// 4 per row, 2 rows, numbered 0 to 7 left to right.
			int framePerRow = source.width / frameW;
			int framePerColumn = source.height / frameH;
			ImageFrame frameset[] = new ImageFrame[(short) (framePerColumn * framePerRow)];
			int cursor = 0;
			for (int row = 0; row < framePerColumn; row++) {
				for (int col = 0; col < framePerRow; col++) {
					frameset[cursor] = new ImageFrame(source, col, row, frameW, frameH);
					cursor++;
				}
			}
			frames = new ImageFrame[frameCount];
			for (int i = 0; i < frameCount; i++) {
				int frameIndex = inputStream.read();
				int flipType = inputStream.read();
				framesRead++;
				// flipType 0 reuses the sheet frame; other values build a transformed copy.
				if (flipType == 0) {
					frames[i] = frameset[frameIndex];
				} else {
					frames[i] = new ImageFrame(frameset[frameIndex], flipType);
				}
			}
		} catch (Exception x) {
			// no sheet image: load each frame from its own file
			for (int i = 0; i < frameCount; i++) {
				// The per-frame bytes not yet read are still consumed so the box and sequence
				// bytes that follow stay aligned.
				if (i >= framesRead) {
					inputStream.read();
					inputStream.read();
				}
				frames[i] = new ImageFrame(name + "_" + i, mutable);
			}
		}
		// frameOrder starts as 0 to frameCount-1, so positions map straight to frame numbers until
		// setFrameOrder replaces it.
		frameOrder = new byte[frameCount];
		for (byte i = 0; i < frameCount; i++) {
			frameOrder[i] = i;
		}
		boxX = (byte) inputStream.read();
		boxY = (byte) inputStream.read();
		boxWidth = (byte) inputStream.read();
		boxHeight = (byte) inputStream.read();
		int sequenceCount = inputStream.read();
		// read() returns -1 at end of stream, which is treated as no sequences.
		if (sequenceCount < 0) {
			sequenceCount = 0;
		}
		sequences = new byte[sequenceCount][];
		for (int i = 0; i < sequenceCount; i++) {
			int length = inputStream.read();
			sequences[i] = new byte[length];
			for (int j = 0; j < length; j++) {
				sequences[i][j] = (byte) inputStream.read();
			}
		}
		inputStream.close();
	}

	/**
	 * Shares the frames, sequences and frameOrder arrays with src but keeps its own index, offset,
	 * visibility and box.
	 */
	public Sprite(Sprite src, int index) {
		frames = src.frames;
		sequences = src.sequences;
		frameOrder = src.frameOrder;
		frameIndex = src.frameIndex;
		offsetX = src.offsetX;
		offsetY = src.offsetY;
		visible = src.visible;
		boxWidth = src.boxWidth;
		boxHeight = src.boxHeight;
		boxX = src.boxX;
		boxY = src.boxY;
		this.index = index;
	}

	/**
	 * Boxes overlap only with positive area: boxes spanning 0 to 10 and 10 to 20 on one axis do
	 * not collide.
	 */
	public boolean collidesWith(Sprite other) {
		int left1 = offsetX + boxX;
		int top1 = offsetY + boxY;
		int left2 = other.offsetX + other.boxX;
		int top2 = other.offsetY + other.boxY;
		if ((top1 < top2 + other.boxHeight) && (top1 + boxHeight > top2) && (left1 < left2 + other.boxWidth)
				&& (left1 + boxWidth > left2)) {
			return true;
		}
		return false;
	}

	/**
	 * Moves only the collision box to match a transformed image; e.g. mode 1 with width 16, boxX 2
	 * and boxWidth 4 gives boxX 10.
	 */
	public void flip(int mode) {
		if (mode == 4) {
			int t = boxX;
			boxX = getWidth() - boxY - boxHeight;
			boxY = getHeight() - t - boxWidth;
			t = boxWidth;
			boxWidth = boxHeight;
			boxHeight = t;
		}
		if (mode == 8) {
			boxY = getHeight() - boxY - boxHeight;
		}
		if (mode == 16) {
			int t = boxX;
			boxX = boxY;
			boxY = t;
			t = boxWidth;
			boxWidth = boxHeight;
			boxHeight = t;
		} else if (mode == 1) {
			boxX = (byte) (getWidth() - boxX - boxWidth);
		} else if (mode == 2) {
			boxY = (byte) (getHeight() - boxY - boxHeight);
		}
	}

	public int currentFrame() {
		return frameOrder[frameIndex];
	}

	public short getSequenceLength() {
		return (short) frameOrder.length;
	}

	public short getFrameCount() {
		return (short) frames.length;
	}

	public short getWidth() {
		return (short) frames[0].width;
	}

	public short getHeight() {
		return (short) frames[0].height;
	}

	/**
	 * index counts positions in frameOrder, not frame numbers; out-of-range values are ignored.
	 */
	public void setFrame(int index) {
		if (index < frameOrder.length)
			frameIndex = (byte) index;
	}

	public void setOffset(int x, int y) {
		offsetX = (short) x;
		offsetY = (short) y;
	}

	public void nextFrame() {
		frameIndex++;
		if (frameIndex >= frameOrder.length)
			frameIndex = 0;
	}

	/**
	 * An empty array is ignored; otherwise it is kept by reference and playback restarts at
	 * position 0.
	 */
	public void setFrameOrder(byte[] sequence) {
		if (sequence.length > 0) {
			frameOrder = sequence;
			frameIndex = 0;
		}
	}

	public void draw(Graphics g, int x, int y) {
		if(visible){
			int oX = offsetX + x,
					oY = offsetY + y;
			frames[frameOrder[frameIndex]].draw(g, oX, oY);
		}
	}

	/**
	 * Picks a frame by its number in frames, bypassing frameOrder.
	 */
	public void drawFrame(Graphics g, int x, int y, int frame) {
		if(visible) {
			frames[frame].draw(g, offsetX + x, offsetY + y);
		}
	}
}
