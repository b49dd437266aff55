/*
 * Checks what the program plays while it repairs by reading played.raw back as little-endian
 * 16-bit samples. Each test deletes that file first, so a missing file shows nothing was played.
 * stop pauses a run that plays the input and steps it on, and the tests cover each Sound choice, a
 * stop by Mark, and a click on the sound bar.
 */
package seldevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import javax.swing.SwingUtilities;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Listening through the sound card stand-in, stubs/asound.conf, which writes played.raw */
public class SoundTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private final File mPlayed = new File("played.raw");
	private final int mInput[] = Wav.clicks(Wav.tone(100000, 44100, 0), 9000, 5000, 20000);
	private File mIn;
	private File mOut;

	@Before
	public void write() throws Exception {
		mIn = Wav.write(mFolder.newFile("in.wav"), 44100, new int[][] {mInput});
		mOut = new File(mFolder.getRoot(), "out.wav");
		// A file left by an earlier test would be read as this test's sound.
		mPlayed.delete();
	}

	private int[] played() throws Exception {
		// Two bytes per sample.
		short played[] = new short[(int)mPlayed.length() / 2];
		ByteBuffer.wrap(Files.readAllBytes(mPlayed.toPath())).order(ByteOrder.LITTLE_ENDIAN)
			.asShortBuffer().get(played);
		int samples[] = new int[played.length];
		for (int i=0; i<played.length; i++) samples[i] = played[i];
		return samples;
	}

	@Test
	public void eachSoundPlaysItsSignal() throws Exception {
		Wav.run(mIn, mOut, c -> {});
		assertFalse(mPlayed.exists());  //Off opens no line
		int output[] = Wav.read(mOut, 44100, 1)[0];
		int difference[] = new int[mInput.length];
		for (int f=0; f<mInput.length; f++) difference[f] = mInput[f] - output[f];
		// Indexed by Sound choice minus 1: choice 1 plays the difference, 2 the input, 3 the
		// output.
		int expected[][] = {difference, mInput, output};
		for (int sound=1; sound<=3; sound++) {
			int s = sound;
			Wav.run(mIn, mOut, c -> c.mSound.setSelectedIndex(s));
			assertArrayEquals(expected[sound - 1], played());
		}
	}

	// Pause, then step: each Resume with Pause stops one block later
	private CRController stop(int steps) throws Exception {
		// Sound 2 plays the input, which the expected arrays below rely on.
		CRController window = Wav.pause(mIn, mOut, c -> c.mSound.setSelectedIndex(2));
		for (int i=0; i<steps; i++) {
			// Both clicks go in one event task, so Pause is taken right after Resume.
			SwingUtilities.invokeAndWait(() -> {
				window.mResume.doClick(0);
				window.mPause.doClick(0);
			});
			Wav.waitFor(() -> window.mResume.isEnabled());
		}
		return window;
	}

	@Test
	public void markStopsAtTheFrameBeingHeard() throws Exception {
		// From the second stop on, frames are being heard
		CRController window = stop(1);
		SwingUtilities.invokeAndWait(() -> {
			window.mResume.doClick(0);
			window.mMark.doClick(0);
		});
		// Waits for a stop or the end; the status tells which one happened.
		Wav.waitFor(() -> window.mResume.isEnabled() || window.mStart.isEnabled());
		assertEquals("Stopped at the mark", window.mStatus.getText());
	}

	@Test
	public void aClickOnTheSoundBarPlaysFromThere() throws Exception {
		CRController window = stop(0);
		SwingUtilities.invokeAndWait(() -> {
			// A press at x 5 on the sound bar, then Abort in the same task.
			window.mSoundBar.dispatchEvent(new MouseEvent(window.mSoundBar,
				MouseEvent.MOUSE_PRESSED, 0, 0, 0, 5, 1, false, MouseEvent.BUTTON1));
			window.mAbort.doClick(0);
		});
		Wav.waitFor(() -> window.mStart.isEnabled());
		// Heard before the stop at P: P - 1024 frames, by 2048 as the live buffer fills, then
		// the section from frame 0 to the newest read, P + 1055, and on Abort the rest
		int p = window.mDisplay.mLinfo[0];
		// Example: a stop at 3040 gives heard 2016 and live 0, so the expected sound is frames 0
		// to 4094 followed by frames 0 to 2015.
		int heard = Math.max(0, p - 1024);
		int live = heard / 2048 * 2048;
		int expected[] = Arrays.copyOf(mInput, live);
		expected = concat(concat(expected, Arrays.copyOf(mInput, Math.min(p + 1055, 22050))),
			Arrays.copyOfRange(mInput, live, heard));
		assertArrayEquals(expected, played());
	}

	private static int[] concat(int a[], int b[]) {
		// Returns a followed by b.
		int c[] = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

}
