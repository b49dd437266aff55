package repairbase;

public final class Barrier {

	private final int mParties;
	private int mWaiting;
	private int mRound;
	private boolean mFree;

	public Barrier(int parties) {
		mParties = parties;
	}//constructor

	/* Returns once all parties have called, then is ready for the next round */
	public synchronized void waitForAll() {
		if (mFree) return;
		int round = mRound;
		if (++mWaiting == mParties) {
			mWaiting = 0;
			mRound++;
			notifyAll();
			return;
		}
		try {
			while (round == mRound && !mFree) wait();
		} catch (InterruptedException e) {}
	}//waitForAll

	/* Lets every waiting and every later caller straight through */
	public synchronized void freeAll() {
		mFree = true;
		notifyAll();
	}//freeAll

}//class Barrier
