package seldevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import repairbase.DisplayBase;

public final class Display extends DisplayBase {

	private static final Color PENDING = new Color(0, 160, 0);

	private Process mProcess;
	private int mLsamples[];
	private int mRsamples[];
	private int mBalance[];
	byte mFlags[];  //read by the tests at a stop, as are the infos
	private int mLfixed[];
	private int mRfixed[];
	int mLinfo[];
	private int mRinfo[];
	private int mPressX;
	private int mLane;

	public Display() {
		setBackground(Color.WHITE);
		setPreferredSize(new Dimension(800, 240));
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				mPressX = e.getX();
				mLane = mProcess != null && isStereo(mProcess) && e.getY() >= getHeight() / 2 ? 1 : 0;
			}
			public void mouseReleased(MouseEvent e) {
				if (mStopped && mProcess != null) select(mPressX, e.getX());
			}
		});
	}//constructor

	public void setProcessData(Process process, int frameRate, int lsamples[],
		int rsamples[], int balance[], byte flags[], int lfixed[], int rfixed[], int linfo[],
		int rinfo[], int lflags[], int rflags[]) {
		mProcess = process;
		mFrameRate = frameRate;
		mLsamples = lsamples;
		mRsamples = rsamples;
		mBalance = balance;
		mFlags = flags;
		mLfixed = lfixed;
		mRfixed = rfixed;
		mLinfo = linfo;
		mRinfo = rinfo;
		mProgress = 0;
		repaint();
	}//setProcessData

	/* On a stop, go to the stop position or the pending repair */
	public void setStopped(boolean stopped) {
		if (stopped && mLinfo != null) {
			mPosition = mLinfo[0] < mLinfo[1] || mRinfo[0] == mRinfo[1] ? mLinfo[0] : mRinfo[0];
			// The figures may be older than the stop
			mProgress = Math.max(mProgress, mPosition);
		}
		super.setStopped(stopped);
	}//setStopped

	/* Apply the pending repairs */
	public void apply() {
		mProcess.fixSamples(mLinfo[0] < mLinfo[1], mRinfo[0] < mRinfo[1]);
		repaint();
	}//apply

	protected void paintFrames(Graphics g) {
		if (mLsamples == null) return;
		int lanes = isStereo(mProcess) ? 2 : 1;
		int h = getHeight() / lanes;
		int first = mPosition - getWidth() / 2;
		int oldest = oldestFrame(mLsamples.length);
		int newest = Math.min(mProgress + Channel.getProcessLength(), mTotal);
		boolean marks = mProcess.getPitchOrThump();
		for (int x=0; x<getWidth(); x++) {
			int f = first + x;
			if (f < oldest || f >= newest) continue;
			int i = f & mLsamples.length - 1;
			for (int c=0; c<lanes; c++) {
				int info[] = c == 0 ? mLinfo : mRinfo;
				int mid = c * h + h / 2;
				int v = c == 0 ? mLsamples[i] : mRsamples[i];
				// Repaired frames red, a pending repair green
				g.setColor((mFlags[i] & (c == 0 ? 0x45 : 0x8a)) != 0 ? Color.RED : Color.BLUE);
				if (f >= info[0] && f < info[1]) {
					v = (c == 0 ? mLfixed : mRfixed)[f - info[0]];
					g.setColor(PENDING);
				}
				g.drawLine(x, mid, x, mid - v * h / 65536);
				// Pitch and thump marks
				if (marks && (mFlags[i] & (c == 0 ? 0x50 : 0xa0)) != 0) {
					g.setColor(Color.MAGENTA);
					g.drawLine(x, c * h, x, c * h + 8);
				}
			}//for
			g.setColor(Color.ORANGE);
			g.fillRect(x, getHeight() - (int)((long)mBalance[i] * getHeight() / 8388608), 1, 1);
		}//for
	}//paintFrames

	// A drag builds a repair on that lane, a click on a repaired frame undoes it
	private void select(int x0, int x1) {
		int first = mPosition - getWidth() / 2;
		int a = first + Math.min(x0, x1);
		int b = first + Math.max(x0, x1);
		int info[] = mLane == 0 ? mLinfo : mRinfo;
		if (a == b) {
			if ((mFlags[a & mLsamples.length - 1] & (mLane == 0 ? 0x45 : 0x8a)) != 0) {
				mProcess.undoSamples(mLane == 0 ? a : 0, mLane == 1 ? a : 0);
			}
		} else {
			info[0] = a;
			info[1] = b + 1;
			if (!mProcess.constructRepair(mLane)) info[1] = info[0];
		}
		repaint();
	}//select

}//class Display
