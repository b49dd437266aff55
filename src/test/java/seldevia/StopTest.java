/*
 * Drives stops, hand repairs and undos through the window on mono 44.1 kHz files. pause starts and
 * pauses at once, takes the stop frame from the display's left info and checks the buttons; drag
 * turns frame numbers into display x positions; resume presses Resume and reads the output once
 * the run ends or stops again. The tests check that a pause changes nothing, that Fix applies a
 * dragged repair, that a click undoes a repair, the auto-repair limit, and Abort while stopped.
 */
package seldevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import javax.swing.SwingUtilities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Stopping, repairing and undoing by hand, from the window */
public class StopTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private File mOut;
	private CRController mWindow;
	private int mStop;

	private File input(int input[]) throws Exception {
		mOut = new File(mFolder.getRoot(), "out.wav");
		return Wav.write(new File(mFolder.getRoot(), "in.wav"), 44100, new int[][] {input});
	}

	private void pause(int input[]) throws Exception {
		mWindow = Wav.pause(input(input), mOut, c -> {});
		assertEquals("Paused", mWindow.mStatus.getText());
		// With no repair pending, Display.setStopped centres the view on mLinfo[0], and drag
		// relies on that.
		mStop = mWindow.mDisplay.mLinfo[0];
		assertTrue(mWindow.mResume.isEnabled() && mWindow.mAbort.isEnabled());
		assertFalse(mWindow.mPause.isEnabled() || mWindow.mFix.isEnabled());
	}

	// Press and release on the left lane; the display is centred on the stop
	private void drag(int from, int to) throws Exception {
		Display d = mWindow.mDisplay;
		SwingUtilities.invokeAndWait(() -> {
			// x = frame - mStop + width / 2 maps back to that frame, since select counts from
			// mPosition - width / 2; y 10 keeps lane 0.
			d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_PRESSED, 0, 0,
				from - mStop + d.getWidth() / 2, 10, 1, false, MouseEvent.BUTTON1));
			d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_RELEASED, 0, 0,
				to - mStop + d.getWidth() / 2, 10, 1, false, MouseEvent.BUTTON1));
		});
	}

	private int[] resume() throws Exception {
		SwingUtilities.invokeAndWait(() -> mWindow.mResume.doClick(0));
		Wav.waitFor(() -> mWindow.mStart.isEnabled() || mWindow.mResume.isEnabled());
		return Wav.read(mOut, 44100, 1)[0];
	}

	@Test
	public void pauseAndResumeKeepTheResult() throws Exception {
		int input[] = Wav.clicks(Wav.tone(100000, 44100, 0), 9000, 500, 50000);
		Wav.run(input(input), mOut, c -> {});
		int repaired[] = Wav.read(mOut, 44100, 1)[0];
		pause(input);
		assertArrayEquals(repaired, resume());
	}

	@Test
	public void aDragBuildsARepairThatFixApplies() throws Exception {
		int input[] = Wav.tone(20000, 44100, 0);
		pause(input);
		drag(mStop + 8, mStop + 28);  //past the processed frames: refused
		assertFalse(mWindow.mFix.isEnabled());
		// Stops come at 992 + 1024 k, so a is 500 + 1024 k.
		int a = mStop - 492;
		// Dragged right to left: select orders the ends and covers a to a + 20, which is 21
		// frames.
		drag(a + 20, a);
		assertTrue(mWindow.mFix.isEnabled());
		SwingUtilities.invokeAndWait(() -> mWindow.mFix.doClick(0));
		assertFalse(mWindow.mFix.isEnabled());
		int output[] = resume();
		for (int f=a; f<=a+20; f++) {
			// A straight line from frame a - 1 to frame a + 21 in 22 steps with integer division,
			// which gives the 21 fixes counted below.
			assertEquals(input[a - 1] + (input[a + 21] - input[a - 1]) * (f - a + 1) / 22, output[f]);
		}
		assertTrue(mWindow.mStatus.getText().endsWith("21 left fixes, 0 right fixes"));
	}

	@Test
	public void aClickOnARepairUndoesItAndFixPutsItBack() throws Exception {
		// A click in every block, so one is 492 frames before the stop
		int input[] = Wav.tone(20000, 44100, 0);
		// Clicks at 500 + 1024 k, each 492 frames before a stop at 992 + 1024 k.
		for (int p=500; p<input.length; p+=1024) input = Wav.clicks(input, 9000, p);
		pause(input);
		int p = mStop - 492;
		// A press and release on one repaired frame undoes its repair, and Fix stays enabled to
		// put it back.
		drag(p, p);
		assertTrue(mWindow.mFix.isEnabled());
		SwingUtilities.invokeAndWait(() -> mWindow.mFix.doClick(0));
		// p + 1 is the click's second frame, and it is undone again after Fix.
		drag(p + 1, p + 1);
		assertTrue(mWindow.mFix.isEnabled());
		// Dropped on Resume and not found again
		int output[] = resume();
		for (int f=p-10; f<p+10; f++) assertEquals(input[f], output[f]);
	}

	@Test
	public void theAutoRepairLimitStopsForReview() throws Exception {
		int input[] = Wav.clicks(Wav.tone(20000, 44100, 0), 9000, 3000);
		// 40 frames that alternate between +3000 and -3000 from frame 6000.
		for (int f=6000; f<6040; f++) input[f] += f % 2 == 0 ? 3000 : -3000;
		mWindow = Wav.run(input(input), mOut, c -> c.mAutoRepair.setValue(20));
		assertTrue(mWindow.mStatus.getText().contains("auto-repair limit"));
		assertTrue(mWindow.mFix.isEnabled());
		int output[] = resume();  //drops it
		assertTrue(output[3000] != input[3000]);
		// The disturbance at the stop is left as it was in the input.
		for (int f=5990; f<6050; f++) assertEquals(input[f], output[f]);
		// With a limit of -1, both the click and the disturbance are repaired.
		Wav.run(input(input), mOut, c -> c.mAutoRepair.setValue(-1));
		output = Wav.read(mOut, 44100, 1)[0];
		assertTrue(output[3000] != input[3000] && output[6010] != input[6010]);
	}

	@Test
	public void abortWhileStoppedClosesTheOutput() throws Exception {
		pause(Wav.tone(100000, 44100, 0));
		SwingUtilities.invokeAndWait(() -> mWindow.mAbort.doClick(0));
		Wav.waitFor(() -> mWindow.mStart.isEnabled());
		assertTrue(mWindow.mStatus.getText().startsWith("Finished: 100000 samples"));
		// The status counts all 100000 samples, but fewer were written.
		assertTrue(Wav.read(mOut, 44100, 1)[0].length < 100000);
	}

}
