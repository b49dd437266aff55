package seldevia;

import repairbase.Alert;
import repairbase.Barrier;
import repairbase.DisplayBase;
import repairbase.IOStreamBase;
import repairbase.ProcessBase;
import repairbase.SoundBarBase;
import repairbase.Strings;

public final class Process extends ProcessBase {

	// Compile-time parameters
	private static final int MERGE_WINDOW = 4000;
	private static final int MERGE_WINDOW2 = MERGE_WINDOW / 2;

	/**
	 * Four-tap Daubechies analysis pair: the low-pass taps sum to sqrt(2) and the high-pass taps
	 * (hh, the low taps reversed with alternating sign) sum to 0. A constant input x therefore
	 * gives low band x*sqrt(2) and high band 0. The f* synthesis taps reuse the same values in
	 * reversed order, and the split and recombine steps rely on that pairing.
	 */
	private static final double hl1 = (1 - Math.sqrt(3)) / Math.sqrt(32);
	private static final double hl2 = (3 - Math.sqrt(3)) / Math.sqrt(32);
	private static final double hl3 = (3 + Math.sqrt(3)) / Math.sqrt(32);
	private static final double hl4 = (1 + Math.sqrt(3)) / Math.sqrt(32);
	private static final double fl5 = hl1;
	private static final double fl4 = hl2;
	private static final double fl3 = hl3;
	private static final double fl2 = hl4;
	private static final double hh1 = hl4;
	private static final double hh2 = -hl3;
	private static final double hh3 = hl2;
	private static final double hh4 = -hl1;
	private static final double fh5 = hh1;
	private static final double fh4 = hh2;
	private static final double fh3 = hh3;
	private static final double fh2 = hh4;

	// Controller
	private CRController mSeldeVia;

	// Worker threads
	private Channel mLeftChannel;
	private Channel mRightChannel;

	// Audio buffers
	private int mBufferLength;
	private int mBufferMask;
	private int mLsamples[];
	private int mRsamples[];
	private int mLoriginal[];
	private int mRoriginal[];
	private int mBalance[];
	private byte mFlags[];
	private int mLfixed[];
	private int mRfixed[];
	private int mLflags[];
	private int mRflags[];
	private int mLhiSamples[];
	private int mRhiSamples[];
	private int mLhiOriginal[];
	private int mRhiOriginal[];
	private int mLhiFixed[];
	private int mRhiFixed[];
	private boolean mResample;
	private int mIOBufferMask;
	private int mLhiIOSamples[];
	private int mRhiIOSamples[];
	private int mLhiIOFixed[];
	private int mRhiIOFixed[];

	// Other parameters and intermediates
	private Object mManualLock = new Object();
	private boolean mMerge;
	private int mMethod;
	private boolean mDetectPitch;
	private boolean mReverse;
	private int mLinfo[] = new int[2];
	private int mRinfo[] = new int[2];
	private int mInfo[] = new int[2];
	private int mMergeCount;
	private long mLevelLeft;
	private long mLevelRight;
	private int mSmpl;
	private int mSmpr;
	private int mSmpl2;
	private int mSmpr2;
	private int mLeftFixes;
	private int mTotalLeftFixes;
	private int mRightFixes;
	private int mTotalRightFixes;

	public Process(CRController seldeVia, IOStreamBase stream,
		DisplayBase display, SoundBarBase soundBar, int lsamples[],
		int rsamples[], int loriginal[], int roriginal[], int balance[],
		byte flags[], int lfixed[], int rfixed[], int lflags[], int rflags[],
		int lhiSamples[], int rhiSamples[], int lhiOriginal[], int rhiOriginal[],
		int lhiFixed[], int rhiFixed[]) {

		// Superclasses implement UI and I/O interactions
		super(seldeVia, stream, display, soundBar);

		// Keep the controller for local use
		mSeldeVia = seldeVia;

		// Pointers to audio buffers (modified in place by workers)
		mBufferLength = lsamples.length;
		// The buffer length must be a power of two for & mask to wrap the ring buffer, e.g. length
		// 8, mask 7, index 9 maps to slot 1.
		mBufferMask = mBufferLength - 1;
		mLsamples = lsamples;
		mRsamples = rsamples;
		mLoriginal = loriginal;
		mRoriginal = roriginal;
		mBalance = balance;
		mFlags = flags;
		mLfixed = lfixed;
		mRfixed = rfixed;
		mLflags = lflags;
		mRflags = rflags;
		mLhiSamples = lhiSamples;
		mRhiSamples = rhiSamples;
		mLhiOriginal = lhiOriginal;
		mRhiOriginal = rhiOriginal;
		mLhiFixed = lhiFixed;
		mRhiFixed = rhiFixed;

	}//constructor

	public final void dispose() {
		mLeftChannel.dispose();
		mLeftChannel = null;
		if (mRightChannel != null) mRightChannel.dispose();
		mRightChannel = null;
		mManualLock = null;
		mLsamples = null;
		mRsamples = null;
		mLoriginal = null;
		mRoriginal = null;
		mBalance = null;
		mFlags = null;
		mLfixed = null;
		mRfixed = null;
		mLflags = null;
		mRflags = null;
		mLhiSamples = null;
		mRhiSamples = null;
		mLhiOriginal = null;
		mRhiOriginal = null;
		mLhiFixed = null;
		mRhiFixed = null;
		mLinfo = null;
		mRinfo = null;
		mInfo = null;
		super.dispose();
	}//dispose

	/*** Implementation-specific methods ***/

	public final boolean getPitchOrThump() {
		return mDetectPitch || mMethod > 1;
	}//getPitchOrThump

	/*** Status reporting methods for ProcessBase ***/

	public final int getMarkerOffset() {
		// Frames are shown this far behind the read position.
		return Channel.getFilterLength() + Channel.getProcessLength();
	}//getMarkerOffset

	public final int getSoundLatency() {
		return Channel.getFilterLength()
		     + 2 * Channel.getProcessLength();
	}//getSoundLatency

	/*** Central control methods for ProcessBase ***/

	public final void initProcess() {

		// Initialize status
		mSeldeVia.setProcessState(5, 0);

		// Boilerplate initialization
		initSoundOutput();
		mMerge = mStereoProcess
			&& (mSeldeVia.getMode() == 1);
		mMethod = mSeldeVia.getMethod();
		mDetectPitch = mSeldeVia.getDetectPitch();
		mReverse = mSeldeVia.getReverse();

		// Discard any remainder frames
		int frameDiff = 0;
		// Trims the frame count to a multiple of 2^method, e.g. 1003 frames with method 3 leave
		// 1000 and frameDiff 3. Any other method keeps every frame.
		switch (mMethod) {
			case 1:
				frameDiff = mNumberOfFrames
					-  2 * (mNumberOfFrames/2);
				break;
			case 2:
				frameDiff = mNumberOfFrames
					-  4 * (mNumberOfFrames/4);
				break;
			case 3:
				frameDiff = mNumberOfFrames
					-  8 * (mNumberOfFrames/8);
				break;
			case 4:
				frameDiff = mNumberOfFrames
					- 16 * (mNumberOfFrames/16);
				break;
			case 5:
				frameDiff = mNumberOfFrames
					- 32 * (mNumberOfFrames/32);
				break;
		}
		mNumberOfFrames -= frameDiff;
		// A decimated frame holds two input samples per channel, so the trimmed frames leave twice
		// as many samples to copy through in writeExtraSamples.
		if (mDecimated) mExtraSamples += 2 * frameDiff;
		else mExtraSamples += frameDiff;

		// Initialize worker threads
		try {
			if (mStereoProcess) {
				// The barriers have one party per worker thread plus one more.
				mBarrier1 = new Barrier(3);
				mBarrier2 = new Barrier(3);
			} else {
				mBarrier1 = new Barrier(2);
				mBarrier2 = new Barrier(2);
			}
			mLeftChannel = new Channel(mSeldeVia, this, 0,
				mBarrier1, mBarrier2, mLsamples, mLoriginal, mNumberOfFrames,
				mMethod, mReverse);
			// Here the process count represents processed frames, not samples;
			// a mono process pre-loads the right count as finished
			mProcessCountTotal = mNumberOfFrames + Channel.getFilterLength();
			mProcessCountLeft = 0;
			if (mStereoProcess) {
				mRightChannel = new Channel(mSeldeVia, this, 1,
					mBarrier1, mBarrier2, mRsamples, mRoriginal, mNumberOfFrames,
					mMethod, mReverse);
				mProcessCountRight = 0;
			} else {
				mRightChannel = null;
				mProcessCountRight = mProcessCountTotal;
			}
		} catch (Error e) {
			// Thread creation failed
			new Alert(mSeldeVia, Strings.getString(196) + Strings.getString(197),
				false);
		}

		// Feed parameters back to superclasses
		((Display)mDisplayBase).setProcessData(this, mFrameRate, mLsamples,
			mRsamples, mBalance, mFlags, mLfixed, mRfixed, mLinfo, mRinfo,
			mLflags, mRflags);
		mSoundBarBase.setProcessData(this, mDisplayBase, mLsamples, mRsamples,
			mFlags);

		// Assign threads for ProcessBase
		if (mStereoProcess) {
			mProcessingThreads = new Thread[2];
			mProcessingThreads[0] = mLeftChannel;
			mProcessingThreads[1] = mRightChannel;
		} else {
			mProcessingThreads = new Thread[1];
			mProcessingThreads[0] = mLeftChannel;
		}

		// Initialize local counters and arrays
		mFrameCount = 0;
		// Output starts only once mFrameCount reaches mBufferLength. Running mBufferLength extra
		// iterations flushes every frame still held in the ring.
		mLoopTotal = mNumberOfFrames + mBufferLength;
		mReadCount = -2 * Channel.getProcessLength();
		// Playback trails the read position by the sound latency, so a played frame has already
		// passed through the workers.
		mSoundCount = -getSoundLatency();
		mLeftFixes = 0;
		mRightFixes = 0;
		mTotalLeftFixes = 0;
		mTotalRightFixes = 0;

		// Set up soft merge
		if (mMerge) {
			mMergeCount = mSoundCount;
			// The extra lag of MERGE_WINDOW2 = 2000 frames keeps playback behind the balance
			// window's leading edge. Without merge, mMergeCount starts at -mLoopTotal and can
			// never reach 0 within the loop, so the balance update never runs.
			mSoundCount -= MERGE_WINDOW2;
		} else {
			mMergeCount = -mLoopTotal;
		}
		// Both levels start with the same large bias, so the sum is never zero at the start and
		// equal levels give balance 4194304, i.e. 2.0 after scaling, which is a plain average (l +
		// r) / 2. When the signal is quiet, the bias dominates and the balance stays near 2.
		mLevelLeft = 800000000L;
		mLevelRight = 800000000L;

		// Set processing parameters
		mLeftChannel.setParameters(mSeldeVia.getSensitivity(),
			mSeldeVia.getDeCrackle(), mSeldeVia.getDetectPitch());
		if (mRightChannel != null) mRightChannel.setParameters(
			mSeldeVia.getSensitivity(), mSeldeVia.getDeCrackle(),
			mSeldeVia.getDetectPitch());

		// Intermediate storage for hi-freq band
		mResample = mIOStream.getResample();
		if (mResample) {
			// The IO band indices are doubled, so 4096 entries hold a section of up to 2048
			// frames.
			mLhiIOFixed = new int[0x1000];
			mRhiIOFixed = new int[0x1000];
			mLhiIOSamples = mSeldeVia.getLIOArray();
			mRhiIOSamples = mSeldeVia.getRIOArray();
			// Requires the IO array length to be a power of two.
			mIOBufferMask = mLhiIOSamples.length - 1;
		}//if resample

		// Clear buffers and arrays
		for (int i=0; i<mBufferLength; i++) {
			mLoriginal[i] = 0;
			mRoriginal[i] = 0;
			mLsamples[i] = 0;
			mRsamples[i] = 0;
			mFlags[i] = 0;
		}//for
		mLinfo[0] = mFrameCount;
		mLinfo[1] = mFrameCount;
		mRinfo[0] = mFrameCount;
		mRinfo[1] = mFrameCount;

		// Set up for crossover
		mSmpl = 0;
		mSmpr = 0;
		mSmpl2 = 0;
		mSmpr2 = 0;

	}//initProcess

	public final void processOneSample() {

		int lreturn = 0;
		int rreturn = 0;
		int lhireturn = 0;
		int rhireturn = 0;
		int lsmpl = 0;
		int rsmpl = 0;
		int lsmpl2 = 0;
		int rsmpl2 = 0;

		// Update energy-based soft balance
		if (mMergeCount >= 0) {
			// Precedence makes this (mMergeCount - MERGE_WINDOW) & mBufferMask. The running levels
			// slide over the last MERGE_WINDOW frames: the sample leaving the window is subtracted
			// and the entering one added. The result goes to mSoundCount, which trails mMergeCount
			// by MERGE_WINDOW2, so it sits at the window centre.
			int s = mMergeCount - MERGE_WINDOW & mBufferMask;
			int e = mMergeCount & mBufferMask;
			mLevelLeft -= Math.abs(mLsamples[s]);
			mLevelLeft += Math.abs(mLsamples[e]);
			mLevelRight -= Math.abs(mRsamples[s]);
			mLevelRight += Math.abs(mRsamples[e]);
			// Balance is stored as a fraction of 2^23 (8388608), giving a range of 0..8388608.
			// mergeChannels and the merge in the write-out divide it by 2^21 to get 0..4.
			mBalance[mSoundCount & mBufferMask] = (int)(8388608L * mLevelLeft
				/ (mLevelLeft + mLevelRight));
		}

		// Pass a sample out to the sound card
		if (mIsSound && mSoundCount >= 0 && mSoundCount < mNumberOfFrames) {
			playOneSample(mSoundCount, -1);
		}//if sound

		// Write out the oldest buffered frame
		int i = mFrameCount & mBufferMask;
		if (mFrameCount >= mBufferLength) {
			// When a frame leaves the buffer, its fix moves from the live count to the total.
			if ((mFlags[i] & 0x45) != 0) {
				mLeftFixes--;
				mTotalLeftFixes++;
			}
			if ((mFlags[i] & 0x8a) != 0) {
				mRightFixes--;
				mTotalRightFixes++;
			}

			if (!mDecimated) {
				lreturn = mLsamples[i];
				if (mStereoProcess) {
					rreturn = mRsamples[i];
					if (mMerge) {
						// The cast truncates toward zero, and positive results are then raised by
						// one. Every recombination in this class does the same.
						double bw = mBalance[i] / 2.097152E06;
						lreturn = (int)(lreturn / bw + rreturn / (4.0 - bw));
						if (lreturn > 0) lreturn++;
						rreturn = lreturn;
					}
				} else rreturn = lreturn;
				mIOStream.writeSamplePair(lreturn, rreturn);
			} else {
				// Recombine the low and high bands into two output samples
				int idx2 = i + 1 & mBufferMask;
				lreturn = (int)(fl3 * mLsamples[i] + fh3 * mLhiSamples[i]
					    + fl5 * mLsamples[idx2] + fh5 * mLhiSamples[idx2]);
				if (lreturn > 0) lreturn++;
				lhireturn = (int)(fl2 * mLsamples[i] + fh2 * mLhiSamples[i]
					     + fl4 * mLsamples[idx2] + fh4 * mLhiSamples[idx2]);
				if (lhireturn > 0) lhireturn++;
				if (mStereoProcess) {
					rreturn = (int)(fl3 * mRsamples[i] + fh3 * mRhiSamples[i]
						    + fl5 * mRsamples[idx2] + fh5 * mRhiSamples[idx2]);
					if (rreturn > 0) rreturn++;
					rhireturn = (int)(fl2 * mRsamples[i] + fh2 * mRhiSamples[i]
						     + fl4 * mRsamples[idx2] + fh4 * mRhiSamples[idx2]);
					if (rhireturn > 0) rhireturn++;
					if (mMerge) {
						double bw = mBalance[i] / 2.097152E06;
						lreturn = (int)(lreturn / bw + rreturn / (4.0 - bw));
						if (lreturn > 0) lreturn++;
						rreturn = lreturn;
						lhireturn = (int)(lhireturn / bw + rhireturn / (4.0 - bw));
						if (lhireturn > 0) lhireturn++;
						rhireturn = lhireturn;
					}
				}
				else {
					rreturn = lreturn;
					rhireturn = lhireturn;
				}
				mIOStream.writeSamplePair(lreturn, rreturn);
				mIOStream.writeSamplePair(lhireturn, rhireturn);
			}//else !decimated
		}//if expired

		// Get a new sample
		if (mFrameCount < mNumberOfFrames) {
			if (!mDecimated) {
				lreturn = mIOStream.readLeftSample();
				if (mStereoProcess) rreturn = mIOStream.readRightSample();
			} else {
				// Each decimated frame consumes two sample pairs. The previous pair is kept, so
				// each filter covers four consecutive inputs with a stride of two.
				lsmpl = mSmpl;
				mSmpl = mIOStream.readLeftSample();
				if (mStereoProcess) {
					rsmpl = mSmpr;
					mSmpr = mIOStream.readRightSample();
				}
				lsmpl2 = mSmpl2;
				mSmpl2 = mIOStream.readLeftSample();
				if (mStereoProcess) {
					rsmpl2 = mSmpr2;
					mSmpr2 = mIOStream.readRightSample();
				}
			}
		} else {
			if (!mDecimated) {
				lreturn = 0;   //past the end of input, feed zeros
				rreturn = 0;
			} else {
				// Past the end, zeros are shifted in so the last real pair still passes through
				// the filter.
				lsmpl = mSmpl;
				mSmpl = 0;
				rsmpl = mSmpr;
				mSmpr = 0;
				lsmpl2 = mSmpl2;
				mSmpl2 = 0;
				rsmpl2 = mSmpr2;
				mSmpr2 = 0;
			}
		}//else
		if (mDecimated) {
			// Split into low and high bands
			double sum = hl1 * lsmpl + hl2 * lsmpl2 + hl3 * mSmpl + hl4 * mSmpl2;
			if (sum >= 0.0) {
				// Rounds half away from zero.
				lreturn = (int)(sum + 0.5);
			} else {
				lreturn = (int)(sum - 0.5);
			}
			sum = hh1 * lsmpl + hh2 * lsmpl2 + hh3 * mSmpl + hh4 * mSmpl2;
			if (sum >= 0.0) {
				lhireturn = (int)(sum + 0.5);
			} else {
				lhireturn = (int)(sum - 0.5);
			}
			if (mStereoProcess) {
				sum = hl1 * rsmpl + hl2 * rsmpl2 + hl3 * mSmpr + hl4 * mSmpr2;
				if (sum >= 0.0) {
					rreturn = (int)(sum + 0.5);
				} else {
					rreturn = (int)(sum - 0.5);
				}
				sum = hh1 * rsmpl + hh2 * rsmpl2 + hh3 * mSmpr + hh4 * mSmpr2;
				if (sum >= 0.0) {
					rhireturn = (int)(sum + 0.5);
				} else {
					rhireturn = (int)(sum - 0.5);
				}
			}//if stereo
		}//if decimated

		// Store sample in buffer
		mLsamples[i] = lreturn;
		mLoriginal[i] = lreturn;
		mRsamples[i] = rreturn;
		mRoriginal[i] = rreturn;
		mFlags[i] = 0;  //clear flags
		if (mDecimated) {
			mLhiSamples[i] = lhireturn;
			mLhiOriginal[i] = lhireturn;
			mRhiSamples[i] = rhireturn;
			mRhiOriginal[i] = rhireturn;
		}

		// Increment main process count
		mFrameCount++;
		mReadCount++;
		mSoundCount++;
		mMergeCount++;

		return;
	}//processOneSample

	/**
	 * mSoundSetting 1 plays the removed difference, 2 the original and 3 the repaired signal. Any
	 * other value plays silence. The high-band outputs stay 0 when not decimated.
	 */
	public final int playOneSample(int idx, int outputPosition) {
		int lreturn = 0;
		int rreturn = 0;
		int lhireturn = 0;
		int rhireturn = 0;
		idx = idx & mBufferMask;
		switch (mSoundSetting) {
			case 1:
				if (mDecimated) {
					int idx2 = idx + 1 & mBufferMask;
					lreturn = (int)(fl3 * (mLoriginal[idx] - mLsamples[idx])
						+ fh3 * (mLhiOriginal[idx] - mLhiSamples[idx])
						+ fl5 * (mLoriginal[idx2] - mLsamples[idx2])
					        + fh5 * (mLhiOriginal[idx2] - mLhiSamples[idx2]));
					if (lreturn > 0) lreturn++;
					lhireturn = (int)(fl2 * (mLoriginal[idx] - mLsamples[idx])
						+ fh2 * (mLhiOriginal[idx] - mLhiSamples[idx])
					        + fl4 * (mLoriginal[idx2] - mLsamples[idx2])
						+ fh4 * (mLhiOriginal[idx2] - mLhiSamples[idx2]));
					if (lhireturn > 0) lhireturn++;
					rreturn = (int)(fl3 * (mRoriginal[idx] - mRsamples[idx])
						+ fh3 * (mRhiOriginal[idx] - mRhiSamples[idx])
					        + fl5 * (mRoriginal[idx2] - mRsamples[idx2])
					        + fh5 * (mRhiOriginal[idx2] - mRhiSamples[idx2]));
					if (rreturn > 0) rreturn++;
					rhireturn = (int)(fl2 * (mRoriginal[idx] - mRsamples[idx])
						+ fh2 * (mRhiOriginal[idx] - mRhiSamples[idx])
					        + fl4 * (mRoriginal[idx2] - mRsamples[idx2])
					        + fh4 * (mRhiOriginal[idx2] - mRhiSamples[idx2]));
					if (rhireturn > 0) rhireturn++;
					break;
				} else {
					lreturn = mLoriginal[idx] - mLsamples[idx];
					rreturn = mRoriginal[idx] - mRsamples[idx];
				}//else !decimated
				break;
			case 2:
				if (mDecimated) {
					int idx2 = idx + 1 & mBufferMask;
					lreturn = (int)(fl3 * mLoriginal[idx]
						+ fh3 * mLhiOriginal[idx]
						+ fl5 * mLoriginal[idx2]
					        + fh5 * mLhiOriginal[idx2]);
					if (lreturn > 0) lreturn++;
					lhireturn = (int)(fl2 * mLoriginal[idx]
						+ fh2 * mLhiOriginal[idx]
					        + fl4 * mLoriginal[idx2]
						+ fh4 * mLhiOriginal[idx2]);
					if (lhireturn > 0) lhireturn++;
					rreturn = (int)(fl3 * mRoriginal[idx]
						+ fh3 * mRhiOriginal[idx]
						+ fl5 * mRoriginal[idx2]
					        + fh5 * mRhiOriginal[idx2]);
					if (rreturn > 0) rreturn++;
					rhireturn = (int)(fl2 * mRoriginal[idx]
						+ fh2 * mRhiOriginal[idx]
					        + fl4 * mRoriginal[idx2]
					        + fh4 * mRhiOriginal[idx2]);
					if (rhireturn > 0) rhireturn++;
					break;
				} else {
					lreturn = mLoriginal[idx];
					rreturn = mRoriginal[idx];
				}//else !decimated
				break;
			case 3:
				if (mDecimated) {
					int idx2 = idx + 1 & mBufferMask;
					lreturn = (int)(fl3 * mLsamples[idx]
						+ fh3 * mLhiSamples[idx]
						+ fl5 * mLsamples[idx2]
					        + fh5 * mLhiSamples[idx2]);
					if (lreturn > 0) lreturn++;
					lhireturn = (int)(fl2 * mLsamples[idx]
						+ fh2 * mLhiSamples[idx]
					        + fl4 * mLsamples[idx2]
						+ fh4 * mLhiSamples[idx2]);
					if (lhireturn > 0) lhireturn++;
					rreturn = (int)(fl3 * mRsamples[idx]
						+ fh3 * mRhiSamples[idx]
						+ fl5 * mRsamples[idx2]
					        + fh5 * mRhiSamples[idx2]);
					if (rreturn > 0) rreturn++;
					rhireturn = (int)(fl2 * mRsamples[idx]
						+ fh2 * mRhiSamples[idx]
					        + fl4 * mRsamples[idx2]
					        + fh4 * mRhiSamples[idx2]);
					if (rhireturn > 0) rhireturn++;
					break;
				} else {
					lreturn = mLsamples[idx];
					rreturn = mRsamples[idx];
				}//else !decimated
				break;
		}//switch
		if (mMerge) {
			lreturn = mergeChannels(lreturn, rreturn, mBalance[idx]);
			rreturn = lreturn;
			lhireturn = mergeChannels(lhireturn, rhireturn, mBalance[idx]);
			rhireturn = lhireturn;
		}
		return loadAudioBuffer(outputPosition, lreturn, rreturn,
			lhireturn, rhireturn);
	}//playOneSample

	/*** Action and navigation methods for ProcessBase ***/

	public final void stopAtPause(int position) {
		// Collapsing start onto end clears any pending repair before the lock.
		mLinfo[0] = position;
		mLinfo[1] = mLinfo[0];
		mRinfo[0] = position;
		mRinfo[1] = mRinfo[0];
		lock(9, 0);
	}//stopAtPause

	public final void stopAtMarker(int position) {
		mLinfo[0] = position;
		mLinfo[1] = mLinfo[0];
		mRinfo[0] = position;
		mRinfo[1] = mRinfo[0];
		lock(10, 0);
	}//stopAtMarker

	public final void updateUI() {
		// Update user interface
		mDisplayBase.showProgress(mProgressCount - Channel.getFilterLength(),
			mNumberOfFrames, mLoopTotal, mLeftFixes, mRightFixes);
		mSeldeVia.setProcessState(5, 0);
		// Set processing parameters
		mLeftChannel.setParameters(mSeldeVia.getSensitivity(),
			mSeldeVia.getDeCrackle(), mSeldeVia.getDetectPitch());
		if (mRightChannel != null) mRightChannel.setParameters(
			mSeldeVia.getSensitivity(), mSeldeVia.getDeCrackle(),
			mSeldeVia.getDetectPitch());
	}//updateUI

	/*** Action and navigation methods specific to this implementation ***/

	public synchronized final void lock(int state, int reserved) {

		// Hold the last played balance over the frames not yet played
		int val = mBalance[mSoundCount-1 & mBufferMask];
		for (int i=mSoundCount; i<mFrameCount; i++) {
			mBalance[i & mBufferMask] = val;
		}

		mSeldeVia.setProcessState(state, 0);

		// Wait until unLock() releases the process
		try {
			mProcessLocked = true;
			// Loops to survive spurious wakeups. An interrupt ends the wait even if mProcessLocked
			// is still true.
			while (mProcessLocked) {
				wait();
			}
		} catch (InterruptedException e) {}

	}//lock

	public synchronized final void unLock() {

		// Re-enable threads
		mProcessLocked = false;
		if (mSeldeVia.getAbort()) {
			mProcessing = false;
			// Setting every counter to its total ends the main loop and the progress checks. The
			// barriers are freed so workers blocked on them can reach termination.
			mFrameCount = mLoopTotal;  //signal process completion
			mProcessCountLeft = mProcessCountTotal;  //signal process completion
			mProcessCountRight = mProcessCountTotal;  //signal process completion
			mLeftChannel.terminate();
			if (mRightChannel != null) mRightChannel.terminate();
			mBarrier1.freeAll();  //free any trapped threads
			mBarrier2.freeAll();  //free any trapped threads
		} else {
			// Start equals end on both channels, so no repair is pending after resuming.
			mLinfo[0] = mFrameCount;
			mLinfo[1] = mFrameCount;
			mRinfo[0] = mFrameCount;
			mRinfo[1] = mFrameCount;
			// Set processing parameters
			mLeftChannel.setParameters(mSeldeVia.getSensitivity(),
			mSeldeVia.getDeCrackle(), mSeldeVia.getDetectPitch());
			if (mRightChannel != null) mRightChannel.setParameters(
				mSeldeVia.getSensitivity(), mSeldeVia.getDeCrackle(),
				mSeldeVia.getDetectPitch());
		}
		// notify wakes a single waiting thread.
		notify();

	}//unLock

	public final void writeExtraSamples() {
		// Copy the extra samples through unchanged
		for (int i=0; i<mExtraSamples; i++) {
			int left = mIOStream.readLeftSample();
			int right = mStereoProcess ? mIOStream.readRightSample() : 0;
			mIOStream.writeSamplePair(left, right);
		}//for
	}//writeExtraSamples

	public final void finishProcess() {

		// Cleanup
		if (mDecimated) {
			// Decimated frames and fixes each stand for two output samples.
			mSeldeVia.finishProcessing(2 * mNumberOfFrames + mExtraSamples,
				2 * mTotalLeftFixes, 2 * mTotalRightFixes);
		} else {
			mSeldeVia.finishProcessing(mNumberOfFrames + mExtraSamples,
				mTotalLeftFixes, mTotalRightFixes);
		}
		mSeldeVia = null;

	}//finishProcess

	/*** Local methods specific to this class ***/

	/* True if a repair is waiting to be applied on either channel */
	public final boolean repairPending() {
		return (mLinfo[1] > mLinfo[0]
			|| mRinfo[1] > mRinfo[0]);
	}//repairPending

	public final void exportRepair(int channel, int start, int end,
		int[] samples, int[] flags) {

		// Thread syncing
		synchronized(mManualLock) {
		int maxLength = mSeldeVia.getAutoRepair();
		int repairLength = end - start;

		// Store repair data
		if (channel == 0) {
			mLinfo[0] = start;
			mLinfo[1] = end;
			for (int i=0; i<repairLength; i++) {
				mLfixed[i] = samples[i];
				mLflags[i] = flags[i];
			}
		} else {
			mRinfo[0] = start;
			mRinfo[1] = end;
			for (int i=0; i<repairLength; i++) {
				mRfixed[i] = samples[i];
				mRflags[i] = flags[i];
			}
		}

		// Stop for review if the repair reaches the auto-repair limit
		// (a negative limit disables this); decimated repairs count double
		boolean manRepair = false;
		// The limit is compared with the output length, which is twice the frame count when
		// decimated. An oversized repair stays pending in mLinfo/mRinfo while the process is
		// locked in state 101. lock() waits on this object while mManualLock stays held, so a
		// second exportRepair blocks until unLock.
		if (mDecimated) {
			manRepair = (maxLength >= 0 && 2 * repairLength >= maxLength)
				    && mProcessing;
		} else {
			manRepair = (maxLength >= 0 && repairLength >= maxLength)
				    && mProcessing;
		}
		if (manRepair) {
			lock(101, 0);
		} else {

			// Apply the repair to the sample buffers immediately
			if (channel == 0) {

				// Copy the repair into the sample buffer
				int smpIdx = mLinfo[0] & mBufferMask;
				for (int i=0; i<repairLength; i++) {
					mLsamples[smpIdx] = mLfixed[i];
					// A sample is counted only the first time it gains a left repair bit, so
					// overlapping repairs are not counted twice.
					if ((mFlags[smpIdx] & 0x45) == 0) mLeftFixes++;
					mFlags[smpIdx] |= mLflags[i];
					smpIdx++;
					smpIdx &= mBufferMask;
				}//for

				// Fix hi-freq band
				if (mDecimated) {
					// Patch each flagged section in turn
					int currentPosition = mLinfo[0];
					// Walks the repaired span one flagged run at a time and rebuilds each run in
					// the high band. Mask 5 covers the left bits 0x01 and 0x04, and 10 is the same
					// bits shifted for the right.
					boolean more = currentPosition <= mLinfo[1];
					while (more) {
						findRepair(currentPosition, 5, mInfo);
						if (mInfo[1] > mInfo[0]) {
							mLeftChannel.constructRepair(mLhiSamples, mBufferMask, mInfo, mLhiFixed);
							smpIdx = mInfo[0] & mBufferMask;
							for (int i=0; i<mInfo[1]-mInfo[0]; i++) {
								mLhiSamples[smpIdx] = mLhiFixed[i];
								smpIdx++;
								smpIdx &= mBufferMask;
							}//for
							// Resume after this section
							currentPosition += mInfo[1] - mInfo[0] + 1;
							more = currentPosition <= mLinfo[1];
							// If resample, repeat for the IO stream buffer
							if (mResample) {
								// The IO buffer runs at twice the frame rate, so the section
								// bounds are doubled. currentPosition must be advanced before this
								// shift, because it reads the undoubled bounds.
								mInfo[0] <<= 1;
								mInfo[1] <<= 1;
								mLeftChannel.constructRepair(mLhiIOSamples, mIOBufferMask, mInfo,
									mLhiIOFixed);
								smpIdx = mInfo[0] & mIOBufferMask;
								for (int i=0; i<mInfo[1]-mInfo[0]; i++) {
									mLhiIOSamples[smpIdx] = mLhiIOFixed[i];
									smpIdx++;
									smpIdx &= mIOBufferMask;
								}//for
							}//if resample
						} else {
							currentPosition++;
							more = currentPosition <= mLinfo[1];
						}//else
					}//while
				}//if decimated

				// Set UI back to reference
				mLinfo[1] = mLinfo[0];

			} else {  //RIGHT

				// Copy the repair into the sample buffer
				int smpIdx = mRinfo[0] & mBufferMask;
				for (int i=0; i<repairLength; i++) {
					mRsamples[smpIdx] = mRfixed[i];
					if ((mFlags[smpIdx] & 0x8a) == 0) mRightFixes++;
					// Right flags use the left layout shifted up one bit in the shared byte, so
					// 0x45 becomes 0x8a.
					mFlags[smpIdx] |= (mRflags[i]<<1);
					smpIdx++;
					smpIdx &= mBufferMask;
				}//for

				// Fix hi-freq band
				if (mDecimated) {
					// Patch each flagged section in turn
					int currentPosition = mRinfo[0];
					boolean more = currentPosition <= mRinfo[1];
					while (more) {
						findRepair(currentPosition, 10, mInfo);
						if (mInfo[1] > mInfo[0]) {
							mRightChannel.constructRepair(mRhiSamples, mBufferMask, mInfo, mRhiFixed);
							smpIdx = mInfo[0] & mBufferMask;
							for (int i=0; i<mInfo[1]-mInfo[0]; i++) {
								mRhiSamples[smpIdx] = mRhiFixed[i];
								smpIdx++;
								smpIdx &= mBufferMask;
							}//for
							// Resume after this section
							currentPosition += mInfo[1] - mInfo[0] + 1;
							more = currentPosition <= mRinfo[1];
							// If resample, repeat for the IO stream buffer
							if (mResample) {
								mInfo[0] <<= 1;
								mInfo[1] <<= 1;
								mRightChannel.constructRepair(mRhiIOSamples, mIOBufferMask, mInfo,
									mRhiIOFixed);
								smpIdx = mInfo[0] & mIOBufferMask;
								for (int i=0; i<mInfo[1]-mInfo[0]; i++) {
									mRhiIOSamples[smpIdx] = mRhiIOFixed[i];
									smpIdx++;
									smpIdx &= mIOBufferMask;
								}//for
							}//if resample
						} else {
							currentPosition++;
							more = currentPosition <= mRinfo[1];
						}//else
					}//while
				}//if decimated

				// Set UI back to reference
				mRinfo[1] = mRinfo[0];

			}// else LEFT

		}//else apply immediately

		}// Synchronized

		return;
	}//exportRepair

	public final void markDePitch(int channel, int start) {
		// The same lock as exportRepair, which ORs into the same flag bytes
		synchronized(mManualLock) {
		start = start & mBufferMask;
		if (channel == 0) {
			// 0x10 marks the left channel for pitch repair and 0x20 the right, outside both repair
			// masks.
			mFlags[start] |= 0x10;
		} else {
			mFlags[start] |= 0x20;
		}
		}// Synchronized
	}//markDePitch

	public final boolean constructRepair(int channel) {
		if (channel == 0) {
			// Returns false when no worker exists for the channel, e.g. the right channel in mono.
			if (mLeftChannel != null) {
				return mLeftChannel.constructRepair(mLinfo, mLfixed, mLflags);
			} else return false;
		} else {
			if (mRightChannel != null) {
				return mRightChannel.constructRepair(mRinfo, mRfixed, mRflags);
			} else return false;
		}
	}//constructRepair

	public final void fixSamples(boolean leftRepair, boolean rightRepair) {

		// Apply the stored repair data for each requested channel
		if (leftRepair) {
			mLeftChannel.noteManualRepair(mLinfo);
			int smpIdx = mLinfo[0] & mBufferMask;
			for (int i=0; i<mLinfo[1]-mLinfo[0]; i++) {
				mLsamples[smpIdx] = mLfixed[i];
				if ((mFlags[smpIdx] & 0x45) == 0) mLeftFixes++;
				mFlags[smpIdx] |= mLflags[i];
				smpIdx++;
				smpIdx &= mBufferMask;
			}//for

			// Fix hi-freq band
			if (mDecimated) {
				// Patch each flagged section in turn
				int currentPosition = mLinfo[0];
				boolean more = currentPosition <= mLinfo[1];
				while (more) {
					findRepair(currentPosition, 5, mInfo);
					if (mInfo[1] > mInfo[0]) {
						mLeftChannel.constructRepair(mLhiSamples, mBufferMask, mInfo, mLhiFixed);
						{
							int j = mInfo[0] & mBufferMask;
							for (int i=0; i<mInfo[1]-mInfo[0]; i++) {
								mLhiSamples[j] = mLhiFixed[i];
								j++;
								j &= mBufferMask;
							}//for
						}
						// Resume after this section
						currentPosition += mInfo[1] - mInfo[0] + 1;
						more = currentPosition <= mLinfo[1];
						// If resample, repeat for the IO stream buffer
						if (mResample) {
							mInfo[0] <<= 1;
							mInfo[1] <<= 1;
							mLeftChannel.constructRepair(mLhiIOSamples, mIOBufferMask, mInfo,
								mLhiIOFixed);
							int j = mInfo[0] & mIOBufferMask;
							for (int i=0; i<mInfo[1]-mInfo[0]; i++) {
								mLhiIOSamples[j] = mLhiIOFixed[i];
								j++;
								j &= mIOBufferMask;
							}//for
						}//if resample
					} else {
						currentPosition++;
						more = currentPosition <= mLinfo[1];
					}//else
				}//while
			}//if decimated

			// Repairs change sample magnitudes, so the merge balance over the region is
			// recomputed.
			if (mMerge) repairBalance(mLinfo);
			mLinfo[1] = mLinfo[0];
		}//left
		if (rightRepair) {
			mRightChannel.noteManualRepair(mRinfo);
			int smpIdx = mRinfo[0] & mBufferMask;
			for (int i=0; i<mRinfo[1]-mRinfo[0]; i++) {
				mRsamples[smpIdx] = mRfixed[i];
				if ((mFlags[smpIdx] & 0x8a) == 0) mRightFixes++;
				mFlags[smpIdx] |= (mRflags[i]<<1);
				smpIdx++;
				smpIdx &= mBufferMask;
			}//for

			// Fix hi-freq band
			if (mDecimated) {
				// Patch each flagged section in turn
				int currentPosition = mRinfo[0];
				boolean more = currentPosition <= mRinfo[1];
				while (more) {
					findRepair(currentPosition, 10, mInfo);
					if (mInfo[1] > mInfo[0]) {
						mRightChannel.constructRepair(mRhiSamples, mBufferMask, mInfo, mRhiFixed);
						{
							int j = mInfo[0] & mBufferMask;
							for (int i=0; i<mInfo[1]-mInfo[0]; i++) {
								mRhiSamples[j] = mRhiFixed[i];
								j++;
								j &= mBufferMask;
							}//for
						}
						// Resume after this section
						currentPosition += mInfo[1] - mInfo[0] + 1;
						more = currentPosition <= mRinfo[1];
						// If resample, repeat for the IO stream buffer
						if (mResample) {
							mInfo[0] <<= 1;
							mInfo[1] <<= 1;
							mRightChannel.constructRepair(mRhiIOSamples, mIOBufferMask, mInfo,
								mRhiIOFixed);
							int j = mInfo[0] & mIOBufferMask;
							for (int i=0; i<mInfo[1]-mInfo[0]; i++) {
								mRhiIOSamples[j] = mRhiIOFixed[i];
								j++;
								j &= mIOBufferMask;
							}//for
						}//if resample
					} else {
						currentPosition++;
						more = currentPosition <= mRinfo[1];
					}//else
				}//while
			}//if decimated

			if (mMerge) repairBalance(mRinfo);
			mRinfo[1] = mRinfo[0];
		}//right
	}//fixSamples

	public final boolean undoSamples(int leftIndex, int rightIndex) {

		boolean undoLeft = false;
		boolean undoRight = false;

		// An index of 0 or below means no undo on that channel.
		if (leftIndex > 0) {
			findRepair(leftIndex, 0x45, mInfo);
			if (mInfo[1] > mInfo[0]) {
				mLinfo[0] = mInfo[0];
				mLinfo[1] = mInfo[1];
				// The 2048 limit keeps the saved repair small enough to refill the fixed buffers.
				// If the repair is kept, start < end remains, so repairPending reports it and
				// fixSamples can reapply it. If it is too long, the region is collapsed and the
				// repair is lost.
				undoLeft = (mLinfo[1] - mLinfo[0])
					<= 2048;  //only keep what fits the fixed buffers
				// Every sample in the region counted as one fix when it was first flagged, so the
				// whole length is removed here.
				mLeftFixes -= mLinfo[1] - mLinfo[0];
				int smpIdx = mLinfo[0] & mBufferMask;
				for (int i=0; i<mLinfo[1]-mLinfo[0]; i++) {
					if (undoLeft) {
						mLfixed[i] = mLsamples[smpIdx];
						mLflags[i] = mFlags[smpIdx] & 0x45;
					}
					mLsamples[smpIdx] = mLoriginal[smpIdx];
					if (mDecimated) {
						if (undoLeft) {
							mLhiFixed[i] = mLhiSamples[smpIdx];
						}
						mLhiSamples[smpIdx] = mLhiOriginal[smpIdx];
					}
					// 0xba is the complement of 0x45 within the byte. It keeps the right repair
					// bits and the 0x10/0x20 pitch marks, and 0x75 below does the same for the
					// right side.
					mFlags[smpIdx] &= 0xba;  //clear the left repair flags
					smpIdx++;
					smpIdx &= mBufferMask;
				}//for
				mLeftChannel.noteManualUndo(mLinfo);
				if (mMerge) repairBalance(mLinfo);
				if (!undoLeft){
					mLinfo[1] = mLinfo[0];
				}
			}//if contained in current buffer
		}//if valid index

		if (rightIndex > 0) {
			findRepair(rightIndex, 0x8a, mInfo);
			if (mInfo[1] > mInfo[0]) {
				mRinfo[0] = mInfo[0];
				mRinfo[1] = mInfo[1];
				undoRight = (mRinfo[1] - mRinfo[0])
					<= 2048;  //only keep what fits the fixed buffers
				mRightFixes -= mRinfo[1] - mRinfo[0];
				int smpIdx = mRinfo[0] & mBufferMask;
				for (int i=0; i<mRinfo[1]-mRinfo[0]; i++) {
					if (undoRight) {
						mRfixed[i] = mRsamples[smpIdx];
						// A byte with 0x80 set is negative. Adding 256 maps it to 128..255 before
						// masking, so the right flags shift back into the left-flag layout (0x80
						// becomes 0x40).
						if (mFlags[smpIdx] > 0) {
							mRflags[i] = (mFlags[smpIdx] & 0x8a)>>1;
						} else {
							mRflags[i] = ((mFlags[smpIdx] + 256) & 0x8a)>>1;
						}
					}
					mRsamples[smpIdx] = mRoriginal[smpIdx];
					if (mDecimated) {
						if (undoRight) {
							mRhiFixed[i] = mRhiSamples[smpIdx];
						}
						mRhiSamples[smpIdx] = mRhiOriginal[smpIdx];
					}
					mFlags[smpIdx] &= 0x75;  //clear the right repair flags
					smpIdx++;
					smpIdx &= mBufferMask;
				}//for
				mRightChannel.noteManualUndo(mRinfo);
				if (mMerge) repairBalance(mRinfo);
				if (!undoRight) {
					mRinfo[1] = mRinfo[0];
				}
			}//if contained in current buffer
		}//if valid index

		return undoLeft || undoRight;
	}//undoSamples

	/*** Private routines ***/

	private void findRepair(int position, int mask, int[] info) {
		// Build information block with repair boundaries for the specified sample

		int minimum = Math.max(mFrameCount - mBufferLength, 0);
		info[0] = position;
		info[1] = position;  //no repair if current position unflagged

		// Returns the flagged run around position as inclusive start and exclusive end, e.g. flags
		// on 10..14 and position 12 give {10, 15}. An unflagged position gives start == end, which
		// means no repair. The backward search stops one frame past the oldest buffered frame, and
		// the forward search stops at mFrameCount.
		if ((mFlags[info[0] & mBufferMask] & mask) != 0) {
			// Find leading boundary of repair region
			boolean more;
			do {
				info[0]--;
				if (info[0] == minimum) more = false;
				else more = (mFlags[info[0] & mBufferMask] & mask)
					    != 0;
			} while (more);
			info[0]++;

			// Find trailing boundary of repair region
			do {
				info[1]++;
				if (info[1] == mFrameCount) more = false;
				else more = (mFlags[info[1] & mBufferMask] & mask)
					    != 0;
			} while (more);
		}// else no repair if current position unflagged

		return;
	}//findRepair

	private void repairBalance(int[] info) {
		long lcum = 800000000L;
		long rcum = 800000000L;
		// The window starts at least at the oldest buffered frame. The update keeps sliding until
		// the window has passed info[1]. Example: info {10000, 10100} with the oldest frame at 0
		// gives start 6000 and end 10000, and it rewrites balance for frames 8001..16100.
		int start = Math.max(info[0] - MERGE_WINDOW, mFrameCount
			    - mBufferLength);
		int end = start + MERGE_WINDOW;
		// Prime the cumulative energy terms
		for (int i=start; i<end; i++) {
			int j = i & mBufferMask;
			lcum += Math.abs(mLsamples[j]);
			rcum += Math.abs(mRsamples[j]);
		}//for
		// Recalculate energy profile for affected area
		int current = (start + end) / 2;
		while (start < info[1] + MERGE_WINDOW) {
			lcum -= Math.abs(mLsamples[start & mBufferMask]);
			rcum -= Math.abs(mRsamples[start & mBufferMask]);
			lcum += Math.abs(mLsamples[end & mBufferMask]);
			rcum += Math.abs(mRsamples[end & mBufferMask]);
			current++;
			// When the window centre matches the live sound position, the running levels are
			// replaced so the per-sample update continues from the recomputed sums.
			if (current == mSoundCount) {
				mLevelLeft = lcum;
				mLevelRight = rcum;
			}//if
			mBalance[current & mBufferMask] = (int)(8388608L
							   * lcum / (lcum + rcum));
			start++;
			end++;
		}//while
		return;
	}//repairBalance

	private int mergeChannels(int lval, int rval, int bw) {
		// Scale the stored balance to the range 0..4
		double balance = bw / 2.097152E06;
		// Fold both channels into one
		return (int)(lval / balance + rval / (4.0 - balance));
	}//mergeChannels

}//class Process
