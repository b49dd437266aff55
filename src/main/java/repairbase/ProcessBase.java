/*
 * Drives a processing run on its own thread and plays its sound. run needs initProcess to fill
 * mProcessingThreads and both barriers. It then repeats processOneSample until mFrameCount reaches
 * mLoopTotal, stepping the workers one block whenever reading has caught up with progress and
 * acting on UI requests at that point. At the end it joins the workers, closes the file and the
 * line, and calls finishProcess.
 */
package repairbase;

import java.awt.Frame;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public abstract class ProcessBase extends Thread {

	// UI and I/O
	private Frame mOwner;
	protected IOStreamBase mIOStream;
	protected DisplayBase mDisplayBase;
	protected SoundBarBase mSoundBarBase;

	// Stream properties
	protected boolean mStereoProcess;
	protected boolean mDecimated;
	protected int mNumberOfFrames;
	protected int mExtraSamples;
	protected int mFrameRate;

	// Worker threads and their progress
	protected Barrier mBarrier1;
	protected Barrier mBarrier2;
	protected Thread mProcessingThreads[];
	protected int mProcessCountTotal;
	protected int mProcessCountLeft;
	protected int mProcessCountRight;
	protected int mProgressCount;

	// Counters
	protected int mFrameCount;
	protected int mLoopTotal;
	protected int mReadCount;
	protected int mSoundCount;

	// Sound and control
	protected boolean mIsSound;
	protected volatile int mSoundSetting;
	protected boolean mProcessing;
	protected boolean mProcessLocked;
	private volatile boolean mPauseRequested;
	private volatile int mMark = -1;
	private SourceDataLine mLine;
	private byte mLiveBuffer[] = new byte[0x1000];
	private int mLivePosition;
	private byte mSectionBuffer[];

	public ProcessBase(Frame owner, IOStreamBase stream, DisplayBase display,
		SoundBarBase soundBar) {
		mOwner = owner;
		mIOStream = stream;
		mDisplayBase = display;
		mSoundBarBase = soundBar;
		mStereoProcess = stream.getChannels() == 2;
		// Above 48 kHz a frame holds two samples per channel, split in two bands
		mDecimated = stream.getSampleRate() > 48000;
		// Example: 1,000,001 samples at 96000 Hz give 500000 frames, 1 extra sample and a frame
		// rate of 48000.
		mNumberOfFrames = mDecimated ? stream.getSampleCount() / 2 : stream.getSampleCount();
		mExtraSamples = mDecimated ? stream.getSampleCount() % 2 : 0;
		mFrameRate = mDecimated ? stream.getSampleRate() / 2 : stream.getSampleRate();
	}//constructor

	public abstract void initProcess();
	public abstract void processOneSample();
	public abstract int playOneSample(int idx, int outputPosition);
	public abstract int getMarkerOffset();
	public abstract int getSoundLatency();
	public abstract void stopAtPause(int position);
	public abstract void stopAtMarker(int position);
	public abstract void updateUI();
	public abstract void writeExtraSamples();
	public abstract void finishProcess();

	public void run() {
		initProcess();
		mProcessing = true;
		for (Thread thread : mProcessingThreads) thread.start();
		long shown = 0;
		while (mFrameCount < mLoopTotal) {
			processOneSample();
			if (mProgressCount < mProcessCountTotal && mReadCount >= mProgressCount) {
				// The workers process the next block while this thread waits
				mBarrier1.waitForAll();
				// The Channel workers process their block between the first barrier and this one,
				// and report their counts before they arrive here.
				mBarrier2.waitForAll();
				// Progress is the lesser channel count: with left at 3072 and right at 2048, it
				// becomes 2048.
				mProgressCount = Math.min(mProcessCountLeft, mProcessCountRight);
				int position = mFrameCount - getMarkerOffset();
				int mark = mMark;
				// A pause wins over a mark reached in the same step; the mark then stays set for a
				// later check.
				if (mPauseRequested) {
					mPauseRequested = false;
					stopAtPause(position);
				} else if (mark >= 0 && position >= mark) {
					mMark = -1;
					stopAtMarker(mark);
				}
				long now = System.currentTimeMillis();
				// shown starts at 0, so the first check refreshes at once; after that the UI
				// updates at most every 200 ms.
				if (now - shown >= 200) {
					shown = now;
					updateUI();
				}
			}
		}//while
		// The workers end after the last block, or past the freed barriers after an abort
		for (Thread thread : mProcessingThreads) {
			try {
				thread.join();
			} catch (InterruptedException e) {}
		}
		if (mProcessing) writeExtraSamples();
		mIOStream.close();
		if (mIsSound) {
			// Any partly filled live buffer is written out before draining, or its last bytes
			// would never reach the line.
			mLine.write(mLiveBuffer, 0, mLivePosition);
			mLine.drain();
			mLine.close();
		}
		finishProcess();
		dispose();
	}//run

	public final void setProcessCount(int channel, int count) {
		if (channel == 0) mProcessCountLeft = count;
		else mProcessCountRight = count;
	}//setProcessCount

	public final void requestPause() {
		mPauseRequested = true;
	}//requestPause

	public final void markPosition() {
		mMark = mSoundCount;  //the frame being heard
	}//markPosition

	public final void setSoundSetting(int setting) {
		mSoundSetting = setting;
	}//setSoundSetting

	/* While stopped: play frames from start, as far as they are held */
	public final void playSection(int start, int length) {
		// Clamp to frames already read: start 1000, length 24000 and mFrameCount 5001 leave 4000
		// frames.
		length = Math.min(length, Math.min(mFrameCount - 1, mNumberOfFrames) - start);
		if (!mIsSound || start < 0 || length <= 0) return;
		// Eight bytes per frame fit the largest case; playOneSample returns the next write
		// position, and only that many bytes go to the line.
		mSectionBuffer = new byte[8 * length];  //two channels, two bands, two bytes
		int position = 0;
		for (int i=0; i<length; i++) {
			position = playOneSample(start + i, position);
		}
		mLine.write(mSectionBuffer, 0, position);
	}//playSection

	public void dispose() {
		mOwner = null;
		mIOStream = null;
		mDisplayBase = null;
		mSoundBarBase = null;
		mProcessingThreads = null;
	}//dispose

	protected final void initSoundOutput() {
		mIsSound = false;
		if (mSoundSetting == 0) return;
		// When decimated, each frame yields two line frames, low band values then high, so the
		// line runs at twice the frame rate.
		AudioFormat format = new AudioFormat(mDecimated ? 2 * mFrameRate : mFrameRate, 16,
			mStereoProcess ? 2 : 1, true, false);
		try {
			mLine = AudioSystem.getSourceDataLine(format);
			mLine.open(format);
			mLine.start();
			mIsSound = true;
		} catch (Exception e) {
			// On failure mIsSound stays false and the run goes on without sound.
			new Alert(mOwner, Strings.getString(233) + e.getMessage(), false);
		}
	}//initSoundOutput

	/* Position -1: the live buffer, written to the line when full; else the section buffer */
	protected final int loadAudioBuffer(int position, int l, int r, int lhi, int rhi) {
		byte buffer[] = position < 0 ? mLiveBuffer : mSectionBuffer;
		// Each call adds 2, 4 or 8 bytes, all of which divide 4096, so the live position lands
		// exactly on the buffer end before it is flushed.
		int p = position < 0 ? mLivePosition : position;
		p = putSample(buffer, p, l);
		if (mStereoProcess) p = putSample(buffer, p, r);
		if (mDecimated) {
			p = putSample(buffer, p, lhi);
			if (mStereoProcess) p = putSample(buffer, p, rhi);
		}
		// A section caller gets the next position back; a live caller gets -1, to pass again next
		// time.
		if (position >= 0) return p;
		if (p == buffer.length) {
			mLine.write(buffer, 0, p);
			p = 0;
		}
		mLivePosition = p;
		return -1;
	}//loadAudioBuffer

	private static int putSample(byte buffer[], int p, int v) {
		// Clamped to 16 bits and stored low byte first: 40000 becomes 32767.
		v = Math.max(-32768, Math.min(32767, v));
		buffer[p] = (byte)v;
		buffer[p + 1] = (byte)(v >> 8);
		return p + 2;
	}//putSample

}//class ProcessBase
