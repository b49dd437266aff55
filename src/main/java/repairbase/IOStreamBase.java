package repairbase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class IOStreamBase {

	// The four-tap analysis pair that Process uses; synthesis reuses the same taps
	private static final double hl1 = (1 - Math.sqrt(3)) / Math.sqrt(32);
	private static final double hl2 = (3 - Math.sqrt(3)) / Math.sqrt(32);
	private static final double hl3 = (3 + Math.sqrt(3)) / Math.sqrt(32);
	private static final double hl4 = (1 + Math.sqrt(3)) / Math.sqrt(32);

	private InputStream mInput;
	private OutputStream mOutput;
	private File mOutFile;
	private int mChannels;
	private int mFileRate;
	private int mFileFrames;
	private long mDataBytes;
	private int mRight;

	// Resampling: high bands by sample index, the last file pair read, the last sample written
	private boolean mResample;
	private int mLIO[];
	private int mRIO[];
	private int mIOMask;
	private int mReadIndex;
	private int mWriteIndex;
	private int mLa, mLb, mRa, mRb;
	private int mLlast, mRlast;

	public IOStreamBase(File in, File out, int lIO[], int rIO[])
		throws IOException, UnsupportedAudioFileException {
		AudioInputStream stream = AudioSystem.getAudioInputStream(in);
		AudioFormat format = stream.getFormat();
		mChannels = format.getChannels();
		if (mChannels < 1 || mChannels > 2) throw new UnsupportedAudioFileException(in.getName());
		mFileRate = (int)format.getSampleRate();
		// Other PCM is converted to 16-bit signed little-endian
		AudioFormat pcm = new AudioFormat(mFileRate, 16, mChannels, true, false);
		if (!format.matches(pcm)) stream = AudioSystem.getAudioInputStream(pcm, stream);
		mFileFrames = (int)stream.getFrameLength();
		mInput = new BufferedInputStream(stream, 0x10000);
		mResample = mFileRate > 96000;
		mLIO = lIO;
		mRIO = rIO;
		mIOMask = lIO.length - 1;
		mOutFile = out;
		mOutput = new BufferedOutputStream(new FileOutputStream(out), 0x10000);
		mOutput.write(new byte[44]);  //header, written by close()
	}//constructor

	public int getChannels() {
		return mChannels;
	}//getChannels

	public int getSampleRate() {
		return mResample ? mFileRate / 2 : mFileRate;
	}//getSampleRate

	public int getSampleCount() {
		return mResample ? mFileFrames / 2 : mFileFrames;
	}//getSampleCount

	public boolean getResample() {
		return mResample;
	}//getResample

	public int readLeftSample() {
		int l = readFileSample();
		int r = mChannels == 2 ? readFileSample() : 0;
		if (!mResample) {
			mRight = r;
			return l;
		}
		// Split two file frames: hand on the low band, keep the high band
		int l2 = readFileSample();
		int r2 = mChannels == 2 ? readFileSample() : 0;
		int k = mReadIndex++ & mIOMask;
		mLIO[k] = split(true, mLa, mLb, l, l2);
		mRIO[k] = split(true, mRa, mRb, r, r2);
		mRight = split(false, mRa, mRb, r, r2);
		int low = split(false, mLa, mLb, l, l2);
		mLa = l;
		mLb = l2;
		mRa = r;
		mRb = r2;
		return low;
	}//readLeftSample

	public int readRightSample() {
		return mRight;
	}//readRightSample

	public void writeSamplePair(int l, int r) {
		if (!mResample) {
			writeFrame(l, r);
			return;
		}
		// One sample of delay: sample k-1 is recombined once sample k is here
		int k = mWriteIndex++;
		if (k > 0) recombine(k - 1, l, r, mLIO[k & mIOMask], mRIO[k & mIOMask]);
		mLlast = l;
		mRlast = r;
	}//writeSamplePair

	public void close() {
		try {
			if (mResample) {
				// The sample past the end is the one that zeros make
				if (mWriteIndex > 0) recombine(mWriteIndex - 1, split(false, mLa, mLb, 0, 0),
					split(false, mRa, mRb, 0, 0), split(true, mLa, mLb, 0, 0),
					split(true, mRa, mRb, 0, 0));
				// A last odd file frame is copied through
				if (mFileFrames % 2 == 1) {
					int l = readFileSample();
					writeFrame(l, mChannels == 2 ? readFileSample() : 0);
				}
			}
			mInput.close();
			mOutput.close();
			ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			h.put("RIFF".getBytes()).putInt((int)mDataBytes + 36).put("WAVEfmt ".getBytes())
				.putInt(16).putShort((short)1).putShort((short)mChannels).putInt(mFileRate)
				.putInt(2 * mChannels * mFileRate).putShort((short)(2 * mChannels))
				.putShort((short)16).put("data".getBytes()).putInt((int)mDataBytes);
			try (RandomAccessFile file = new RandomAccessFile(mOutFile, "rw")) {
				file.write(h.array());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}//close

	/*** Private routines ***/

	// Low or high band of x[2k-2], x[2k-1], x[2k], x[2k+1], rounded half away from zero
	private static int split(boolean high, int a, int b, int c, int d) {
		double sum = high ? hl4 * a - hl3 * b + hl2 * c - hl1 * d
			: hl1 * a + hl2 * b + hl3 * c + hl4 * d;
		return (int)(sum >= 0.0 ? sum + 0.5 : sum - 0.5);
	}//split

	// First or second file frame of sample k from the bands of k and k+1, as Process recombines
	private static int join(boolean second, int l0, int h0, int l1, int h1) {
		int v = (int)(second ? hl4 * l0 - hl1 * h0 + hl2 * l1 - hl3 * h1
			: hl3 * l0 + hl2 * h0 + hl1 * l1 + hl4 * h1);
		return v > 0 ? v + 1 : v;
	}//join

	private void recombine(int k, int l1, int r1, int lh1, int rh1) {
		int i = k & mIOMask;
		writeFrame(join(false, mLlast, mLIO[i], l1, lh1), join(false, mRlast, mRIO[i], r1, rh1));
		writeFrame(join(true, mLlast, mLIO[i], l1, lh1), join(true, mRlast, mRIO[i], r1, rh1));
	}//recombine

	private int readFileSample() {
		try {
			int lo = mInput.read();
			int hi = mInput.read();
			return hi < 0 ? 0 : (short)(lo | hi << 8);  //past the end: zeros
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}//readFileSample

	private void writeFrame(int l, int r) {
		try {
			for (int c=0; c<mChannels; c++) {
				int v = Math.max(-32768, Math.min(32767, c == 0 ? l : r));
				mOutput.write(v);
				mOutput.write(v >> 8);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		mDataBytes += 2 * mChannels;
	}//writeFrame

}//class IOStreamBase
