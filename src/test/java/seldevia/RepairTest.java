/*
 * Runs the whole program through its window on generated WAVs and checks the automatic repair:
 * clicks removed in stereo, in mono, at block edges and the end, and at 96 and 192 kHz; the mix
 * written to both channels; the last frames copied through for each method; and bad files refused.
 * repair writes the input, presses Start, reads the output and checks its length, and it also sets
 * mStatus and mNear, which assertRepaired reads, so repair must run first.
 */
package seldevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Automatic repair, started from the window */
public class RepairTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private File mOut;

	private int[][] repair(int rate, int input[][], java.util.function.Consumer<CRController> settings)
		throws Exception {
		File in = Wav.write(mFolder.newFile("in.wav"), rate, input);
		mOut = new File(mFolder.getRoot(), "out.wav");
		CRController window = Wav.run(in, mOut, settings);
		int output[][] = Wav.read(mOut, rate, input.length);
		assertEquals(input[0].length, output[0].length);
		mStatus = window.mStatus.getText();
		// 12 frames up to 95999 Hz, because 44100 / 48000 is 0 and max raises it to 1; 24 at 96
		// kHz and 48 at 192 kHz.
		mNear = 12 * Math.max(1, rate / 48000);
		return output;
	}

	private String mStatus;
	private static int mNear;

	// Frames away from the clicks match the input within tolerance; at the clicks, the clean signal
	private static void assertRepaired(int clean[], int input[], int output[], int tolerance,
		int... clicks) {
		for (int f=0; f<input.length; f++) {
			boolean near = false;
			for (int p : clicks) near |= Math.abs(f - p) < mNear;
			// Near a click the output must come within 600 of the clean tone; elsewhere it may
			// differ from the input by at most tolerance, so 0 means untouched.
			if (near) assertTrue("click left at " + f, Math.abs(output[f] - clean[f]) < 600);
			else assertTrue("changed at " + f + ": " + input[f] + " -> " + output[f], Math.abs(output[f] - input[f]) <= tolerance);
		}
	}

	@Test
	public void stereoClicksAreRemovedAndTotalsShown() throws Exception {
		int clean[][] = {Wav.tone(44100, 44100, 0), Wav.tone(44100, 44100, Math.PI)};
		// Right clicks are negative; each click covers frames p and p + 1.
		int input[][] = {Wav.clicks(clean[0], 12000, 5000, 20000), Wav.clicks(clean[1], -9000, 30000)};
		int output[][] = repair(44100, input, c -> {});
		assertRepaired(clean[0], input[0], output[0], 0, 5000, 20000);
		assertRepaired(clean[1], input[1], output[1], 0, 30000);
		// [1-9] rules out a count of 0, so each channel needs at least one fix.
		assertTrue(mStatus, mStatus.matches("Finished: 44100 samples, [1-9]\\d* left fixes, [1-9]\\d* right fixes"));
	}

	@Test
	public void monoClicksAreRemoved() throws Exception {
		int clean[] = Wav.tone(30000, 44100, 0);
		int input[][] = {Wav.clicks(clean, 12000, 12345)};
		assertRepaired(clean, input[0], repair(44100, input, c -> {})[0], 0, 12345);
	}

	@Test
	public void clicksAtBlockEdgesAndEndAreRemoved() throws Exception {
		// The first block ends at 992, the others every 1024 frames after it
		int clean[] = Wav.tone(10000, 44100, 0);
		// 2015 and 3039 put a click's two frames on either side of the block ends 2016 and 3040;
		// 990 ends just before 992; 3 and 9990 lie next to the start and the end.
		int clicks[] = {3, 990, 2015, 3039, 9990};
		int input[][] = {Wav.clicks(clean, 12000, clicks)};
		assertRepaired(clean, input[0], repair(44100, input, c -> {})[0], 0, clicks);
	}

	@Test
	public void mergeGivesTheMixOnBothChannels() throws Exception {
		int left[] = Wav.tone(20000, 44100, 0);
		int right[] = Wav.tone(20000, 44100, 2);
		int output[][] = repair(44100, new int[][] {left, right}, c -> c.mMode.setSelectedIndex(1));
		for (int f=0; f<left.length; f++) {
			// Both channels must be equal and lie within 2% of the channel difference, plus 2, of
			// the average.
			assertEquals(output[0][f], output[1][f]);
			assertTrue(Math.abs(output[0][f] - (left[f] + right[f]) / 2.0)
				<= 0.02 * Math.abs(left[f] - right[f]) + 2);
		}
	}

	@Test
	public void highRatesRepairBothBands() throws Exception {
		for (int rate : new int[] {96000, 192000}) {
			int clean[][] = {Wav.tone(50001, rate, 0), Wav.tone(50001, rate, Math.PI)};
			int input[][] = {Wav.clicks(clean[0], 12000, 20001), Wav.clicks(clean[1], 12000, 33334)};
			int output[][] = repair(rate, input, c -> {});
			// Each band split and recombination may leave 1
			int tolerance = rate > 96000 ? 2 : 1;
			assertRepaired(clean[0], input[0], output[0], tolerance, 20001);
			assertRepaired(clean[1], input[1], output[1], tolerance, 33334);
			// TemporaryFolder.newFile refuses a name that already exists, so the folder is emptied
			// before the next rate.
			mFolder.delete();
			mFolder.create();
		}
	}

	@Test
	public void methodsCopyTheLeftOverFramesThrough() throws Exception {
		int input[][] = {Wav.tone(44131, 44100, 0)};
		for (int method=1; method<=5; method++) {
			int m = method;
			int output[][] = repair(44100, input, c -> c.mMethod.setSelectedIndex(m));
			// Only frames after the last whole multiple of 2^m are checked: for m = 5, 44131 % 32
			// is 3, so frames 44128 to 44130.
			for (int f=44131-(44131 % (1 << m)); f<44131; f++) assertEquals(input[0][f], output[0][f]);
			mFolder.delete();
			mFolder.create();
		}
	}

	@Test
	public void badFilesRaiseAnAlertAndStartNothing() throws Exception {
		File noWav = mFolder.newFile("text.wav");
		Files.writeString(noWav.toPath(), "no sound here");
		File out = new File(mFolder.getRoot(), "out.wav");
		// A missing input, a .wav file that holds text, and a blank output path.
		String cases[][] = {{"missing.wav", out.getPath()}, {noWav.getPath(), out.getPath()},
			{noWav.getPath(), " "}};
		for (String files[] : cases) {
			CRController window = Wav.run(new File(files[0]), new File(files[1]), c -> {});
			// Each case must show a dialog, leave the status at Ready and write no output.
			assertTrue(Wav.alerted(window));
			assertEquals("Ready", window.mStatus.getText());
			assertFalse(out.exists());
		}
	}

}
