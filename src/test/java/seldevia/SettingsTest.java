package seldevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.Consumer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* The detector settings, from the window */
public class SettingsTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private File mOut;

	// A 441 Hz sine of amplitude 8000: zero crossings every 50 frames
	private static int[] sine(int frames) {
		int x[] = new int[frames];
		for (int f=0; f<frames; f++) x[f] = (int)Math.round(8000 * Math.sin(Math.PI * f / 50));
		return x;
	}

	private int[] repair(int input[], Consumer<CRController> settings) throws Exception {
		Wav.run(input(input), mOut, settings);
		return Wav.read(mOut, 44100, 1)[0];
	}

	private File input(int input[]) throws Exception {
		mOut = new File(mFolder.getRoot(), "out.wav");
		return Wav.write(new File(mFolder.getRoot(), "in.wav"), 44100, new int[][] {input});
	}

	@Test
	public void higherSensitivityFindsAQuieterClick() throws Exception {
		int clean[] = sine(20000);
		int input[] = Wav.clicks(clean, 40, 10050);
		assertArrayEquals(input, repair(input, c -> {}));
		int output[] = repair(input, c -> c.mSensitivity.setValue(100));
		for (int f=10045; f<10055; f++) assertTrue(Math.abs(output[f] - clean[f]) < 15);
	}

	@Test
	public void deCrackleRepairsShortDisturbancesAsCrackle() throws Exception {
		int input[] = sine(20000);
		input[10050] += 8;
		input[10051] -= 8;
		assertArrayEquals(input, repair(input, c -> {}));
		byte flags[] = Wav.step(input(input), mOut, c -> c.mDeCrackle.setValue(5));
		assertEquals(4, flags[10051] & 0x45);
		assertEquals(4, flags[10052] & 0x45);
		int output[] = Wav.read(mOut, 44100, 1)[0];
		assertTrue(output[10050] != input[10050] && output[10051] != input[10051]);
	}

	@Test
	public void methodThreeRepairsAWideBumpAsAThump() throws Exception {
		// A tone of period 8 frames, which means of 8 frames do not see, and a low bump
		int input[] = new int[20000];
		for (int f=0; f<input.length; f++) {
			input[f] = (int)(600 * Math.sin(Math.PI * f / 4 + 0.3));
			if (f >= 10000 && f < 10032) input[f] += (int)(1500 * (1 - Math.cos(Math.PI * (f - 10000) / 16)));
		}
		assertArrayEquals(input, repair(input, c -> {}));
		byte flags[] = Wav.step(input(input), mOut, c -> c.mMethod.setSelectedIndex(3));
		assertEquals(0x40, flags[10020] & 0x45);
		int output[] = Wav.read(mOut, 44100, 1)[0];
		for (int f=10000; f<10032; f++) assertTrue(Math.abs(output[f]) < 1300);
	}

	@Test
	public void reverseRepairsTheLeadInThatForwardLeaves() throws Exception {
		int clean[] = sine(20000);
		int input[] = clean.clone();
		// A click that builds up over frames before its sharp edge at 10050
		for (int k=0; k<12; k++) input[10050 - k] += (int)(6000 * Math.pow(0.6, k));
		int forward[] = repair(input, c -> {});
		int reverse[] = repair(input, c -> c.mReverse.setSelected(true));
		assertTrue(Math.abs(forward[10044] - clean[10044]) > 250);
		for (int f=10040; f<10060; f++) assertTrue(Math.abs(reverse[f] - clean[f]) < 120);
	}

	@Test
	public void aJumpOfAFifthGetsOnePitchMark() throws Exception {
		// The jump at the start of a block (992 + 1024 k), so both blocks are voiced
		int input[] = new int[30000];
		double phase = 0;
		for (int f=0; f<input.length; f++) {
			phase += 2 * Math.PI * (f < 15328 ? 220 : 330) / 44100;
			input[f] = (int)(8000 * Math.sin(phase));
		}
		// A click late in the file stops there, the marks up to it held
		input[28000] += 10000;
		byte flags[] = Wav.step(input(input), mOut, c -> c.mDetectPitch.setSelected(true));
		int marks = 0;
		for (int f=0; f<input.length; f++) {
			if ((flags[f] & 0x10) == 0) continue;
			assertTrue("mark at " + f, f > 14000 && f < 16100);
			marks++;
		}
		assertEquals(1, marks);
	}

}
