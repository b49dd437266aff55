package seldevia;

import java.util.Arrays;
import repairbase.Barrier;

public final class Channel extends Thread {

	private static final int FILTER_LENGTH = 32;
	private static final int PROCESS_LENGTH = 1024;
	private static final int MAX_REPAIR = 2048;

	private Process mProcess;
	private int mChannel;
	private Barrier mBarrier1;
	private Barrier mBarrier2;
	private int mSamples[];
	private int mOriginal[];
	private int mMask;
	private int mNumberOfFrames;
	private int mMethod;
	private int mDirection;  //1, or -1 when reverse

	// Settings, changed from other threads
	private volatile int mSensitivity = 50;
	private volatile int mDeCrackle;
	private volatile boolean mDetectPitch;
	private volatile boolean mTerminated;
	private volatile int mSettled;  //no run starts before this frame

	private int mProcessed;
	private int mPeriod;  //pitch period of the last block, 0 when unvoiced
	private double mCorrelation[] = new double[383];  //lags 19 to 401
	private byte mKind[] = new byte[2 * PROCESS_LENGTH];
	private int mFixed[] = new int[MAX_REPAIR];
	private int mFlags[] = new int[MAX_REPAIR];
	private int mInfo[] = new int[2];

	public Channel(CRController controller, Process process, int channel, Barrier b1,
		Barrier b2, int samples[], int original[], int numberOfFrames, int method,
		boolean reverse) {
		mProcess = process;
		mChannel = channel;
		mBarrier1 = b1;
		mBarrier2 = b2;
		mSamples = samples;
		mOriginal = original;
		mMask = samples.length - 1;
		mNumberOfFrames = numberOfFrames;
		mMethod = method;
		mDirection = reverse ? -1 : 1;
	}//constructor

	public static int getFilterLength() {
		return FILTER_LENGTH;
	}//getFilterLength

	public static int getProcessLength() {
		return PROCESS_LENGTH;
	}//getProcessLength

	public void run() {
		int count = 0;
		int total = mNumberOfFrames + FILTER_LENGTH;
		while (count < total) {
			mBarrier1.waitForAll();
			if (mTerminated) return;
			int end = Math.min(count + PROCESS_LENGTH, total);
			processBlock(Math.max(count - FILTER_LENGTH, 0), end - FILTER_LENGTH);
			count = end;
			mProcess.setProcessCount(mChannel, count);
			mBarrier2.waitForAll();
		}
	}//run

	public void setParameters(int sensitivity, int deCrackle, boolean detectPitch) {
		mSensitivity = sensitivity;
		mDeCrackle = deCrackle;
		mDetectPitch = detectPitch;
	}//setParameters

	public void terminate() {
		mTerminated = true;
	}//terminate

	public void dispose() {
		mProcess = null;
		mBarrier1 = null;
		mBarrier2 = null;
		mSamples = null;
		mOriginal = null;
	}//dispose

	public void noteManualRepair(int info[]) {
		mSettled = Math.max(mSettled, info[1]);
	}//noteManualRepair

	public void noteManualUndo(int info[]) {
		mSettled = Math.max(mSettled, info[1]);
	}//noteManualUndo

	/* A straight line from samples[a-1] to samples[b] over [a, b) */
	public void constructRepair(int samples[], int mask, int info[], int fixed[]) {
		int n = info[1] - info[0];
		long x0 = samples[info[0] - 1 & mask];
		long x1 = samples[info[1] & mask];
		for (int i=0; i<n; i++) {
			fixed[i] = (int)(x0 + (x1 - x0) * (i + 1) / (n + 1));
		}
	}//constructRepair

	/* A repair by hand: refused when empty, too long, past the processed frames or out of
	   the buffer */
	public boolean constructRepair(int info[], int fixed[], int flags[]) {
		int n = info[1] - info[0];
		int oldest = Math.max(1, mProcessed + mProcess.getMarkerOffset() - mMask);
		if (n <= 0 || n > MAX_REPAIR || info[1] > mProcessed || info[0] < oldest) return false;
		constructRepair(mSamples, mMask, info, fixed);
		Arrays.fill(flags, 0, n, 1);
		return true;
	}//constructRepair

	/*** Private routines ***/

	private void processBlock(int from, int to) {
		if (mDetectPitch) detectPitch(from, to);
		int start = Math.max(from, mSettled);
		// Runs that start in this block may reach a block further
		int limit = Math.min(to + PROCESS_LENGTH, mNumberOfFrames);
		Arrays.fill(mKind, (byte)0);

		// Clicks above the threshold, crackle in runs of at most 2 above the lower one
		double threshold = level(from, to, 1) * 200 / mSensitivity;
		double crackle = threshold / (1 + mDeCrackle);
		int run = 0;
		for (int n=start; n<=limit; n++) {
			double e = n < limit ? Math.abs(residual(n, 1)) : 0;
			if (e > threshold) mKind[n - start] = 1;
			if (mDeCrackle > 0 && e > crackle) run++;
			else {
				if (run <= 2) for (int k=n-run; k<n; k++) mKind[k - start] |= 4;
				run = 0;
			}
		}//for

		// The same test on means of 2^method frames: clicks for method 1, else thumps
		if (mMethod > 0) {
			int size = 1 << mMethod;
			threshold = level(from, to, size) * 200 / mSensitivity;
			for (int g=start/size*size; g<limit; g+=size) {
				if (Math.abs(residual(g, size)) <= threshold) continue;
				for (int n=Math.max(g, start); n<Math.min(g + size, limit); n++) {
					mKind[n - start] |= mMethod == 1 ? 1 : 0x40;
				}
			}
		}//if method

		// Flagged frames less than 8 apart join one run, grown by 2 each side
		int n = start;
		while (n < to) {
			if (mKind[n - start] == 0) {
				n++;
				continue;
			}
			int last = n;
			int kind = 0;
			for (int k=n; k<limit && k-last<8 && k-n<MAX_REPAIR-5; k++) {
				if (mKind[k - start] != 0) {
					last = k;
					kind |= mKind[k - start];
				}
			}
			mInfo[0] = Math.max(n - 2, mSettled);
			mInfo[1] = Math.min(last + 3, limit);
			constructRepair(mSamples, mMask, mInfo, mFixed);
			Arrays.fill(mFlags, 0, mInfo[1] - mInfo[0], kind);
			mSettled = mInfo[1];
			n = mInfo[1];
			mProcess.exportRepair(mChannel, mInfo[0], mInfo[1], mFixed, mFlags);
		}//while
		mProcessed = to;
	}//processBlock

	// Second difference of the means of size frames, backward or forward, within the file
	private double residual(int n, int size) {
		int step = mDirection * size;
		int other = n - 2 * step;
		if (Math.min(n, other) < 0 || Math.max(n, other) + size > mNumberOfFrames) return 0;
		return mean(n, size) - 2 * mean(n - step, size) + mean(n - 2 * step, size);
	}//residual

	private double mean(int n, int size) {
		long sum = 0;
		for (int i=n; i<n+size; i++) sum += mOriginal[i & mMask];
		return sum / (double)size;
	}//mean

	// Mean absolute residual over the groups of the block, at least 1
	private double level(int from, int to, int size) {
		double sum = 0;
		int groups = 0;
		for (int g=from/size*size; g<to; g+=size) {
			sum += Math.abs(residual(g, size));
			groups++;
		}
		return Math.max(sum / Math.max(groups, 1), 1);
	}//level

	// Period: the lag 20..400 of the largest autocorrelation peak within the block
	private void detectPitch(int from, int to) {
		double energy = 0;
		for (int n=from; n<to; n++) energy += (double)mOriginal[n & mMask] * mOriginal[n & mMask];
		for (int lag=19; lag<=401; lag++) {
			double sum = 0;
			for (int n=from+lag; n<to; n++) {
				sum += (double)mOriginal[n & mMask] * mOriginal[n - lag & mMask];
			}
			mCorrelation[lag - 19] = sum;
		}
		int period = 0;
		double best = energy / 2;  //voiced: a peak of at least half the energy
		for (int i=1; i<mCorrelation.length-1; i++) {
			double r = mCorrelation[i];
			if (r >= best && r > mCorrelation[i - 1] && r >= mCorrelation[i + 1]) {
				best = r;
				period = i + 19;
			}
		}
		if (period > 0 && mPeriod > 0 && 16 * Math.abs(period - mPeriod) > mPeriod) {
			mProcess.markDePitch(mChannel, from);
		}
		mPeriod = period;
	}//detectPitch

}//class Channel
