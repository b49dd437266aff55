/*
 * Draws a level bar for the frames still held in the ring buffers, from the oldest held frame up
 * to the current progress, with a red tick over columns that hold a repaired frame. A click moves
 * the display there and, while stopped, plays about half a second. Nothing draws or reacts until
 * setProcessData supplies the display.
 */
package repairbase;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JPanel;

public class SoundBarBase extends JPanel {

	private ProcessBase mProcessBase;
	private DisplayBase mDisplayBase;
	private int mLsamples[];
	private int mRsamples[];
	private byte mFlags[];

	public SoundBarBase() {
		setPreferredSize(new Dimension(800, 40));
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (mDisplayBase == null) return;
				int frame = frameAt(e.getX());
				mDisplayBase.setPosition(frame);
				// About half a second from there
				if (mDisplayBase.mStopped) mProcessBase.playSection(frame,
					mProcessBase.mFrameRate / 2);
			}
		});
	}//constructor

	public void setProcessData(ProcessBase process, DisplayBase display, int lsamples[],
		int rsamples[], byte flags[]) {
		mProcessBase = process;
		mDisplayBase = display;
		mLsamples = lsamples;
		mRsamples = rsamples;
		mFlags = flags;
		repaint();
	}//setProcessData

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (mDisplayBase == null) return;
		int h = getHeight();
		for (int x=0; x<getWidth(); x++) {
			// Level per column, and a tick where a frame is repaired
			int level = 0;
			boolean repaired = false;
			for (int f=frameAt(x); f<frameAt(x + 1); f++) {
				// The mask needs a power-of-two buffer length.
				int i = f & mLsamples.length - 1;
				level = Math.max(level, Math.max(Math.abs(mLsamples[i]), Math.abs(mRsamples[i])));
				repaired |= (mFlags[i] & 0xcf) != 0;
			}
			g.setColor(Color.GRAY);
			// Full height is at 32768, so a peak of 16384 fills half.
			g.drawLine(x, h, x, h - level * h / 32768);
			if (repaired) {
				g.setColor(Color.RED);
				g.drawLine(x, 0, x, 4);
			}
		}//for
	}//paintComponent

	private int frameAt(int x) {
		int first = mDisplayBase.oldestFrame(mLsamples.length);
		// A linear map across the width, computed in long to avoid overflow: oldest 1000, progress
		// 61000 and width 600 put x 300 at frame 31000.
		return first + (int)((long)x * (mDisplayBase.mProgress - first) / Math.max(getWidth(), 1));
	}//frameAt

}//class SoundBarBase
