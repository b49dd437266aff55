package repairbase;

import java.awt.Color;
import java.awt.Graphics;
import javax.swing.JPanel;

public class DisplayBase extends JPanel {

	protected int mFrameRate = 1;
	protected int mProgress;
	protected int mTotal;
	protected int mLeftFixes;
	protected int mRightFixes;
	protected int mPosition;  //the frame at the centre
	protected volatile boolean mStopped;

	public void showProgress(int progress, int total, int loopTotal, int leftFixes,
		int rightFixes) {
		mProgress = progress;
		mTotal = total;
		mLeftFixes = leftFixes;
		mRightFixes = rightFixes;
		// The newest processed frames at the right edge
		mPosition = progress - getWidth() / 2;
		repaint();
	}//showProgress

	public void setPosition(int position) {
		mPosition = position;
		repaint();
	}//setPosition

	public void setStopped(boolean stopped) {
		mStopped = stopped;
		repaint();
	}//setStopped

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		paintFrames(g);
		g.setColor(Color.BLACK);
		g.drawString(String.format(Strings.getString(234), mProgress / (double)mFrameRate,
			mTotal / (double)mFrameRate, mLeftFixes, mRightFixes), 4, 14);
	}//paintComponent

	protected void paintFrames(Graphics g) {
	}//paintFrames

	/* The oldest frame still held in a buffer of that length: the newest read lie up to
	   4096 frames past the processed ones */
	protected int oldestFrame(int bufferLength) {
		return Math.max(0, mProgress - bufferLength + 0x1000);
	}//oldestFrame

	protected static boolean isStereo(ProcessBase process) {
		return process.mStereoProcess;
	}//isStereo

}//class DisplayBase
