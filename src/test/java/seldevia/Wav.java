package seldevia;

import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.function.Consumer;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/* Test files and the window's Start */
final class Wav {

	/* Writes samples[channel][frame] as a 16-bit WAV */
	static File write(File file, int rate, int samples[][]) throws Exception {
		int channels = samples.length;
		int frames = samples[0].length;
		byte bytes[] = new byte[2 * channels * frames];
		for (int f=0; f<frames; f++) {
			for (int c=0; c<channels; c++) {
				int i = 2 * (f * channels + c);
				bytes[i] = (byte)samples[c][f];
				bytes[i + 1] = (byte)(samples[c][f] >> 8);
			}
		}
		AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, frames),
			AudioFileFormat.Type.WAVE, file);
		return file;
	}

	/* Reads samples[channel][frame], checking rate and channels */
	static int[][] read(File file, int rate, int channels) throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		AudioFormat format = in.getFormat();
		assertTrue(format.getSampleRate() == rate && format.getChannels() == channels
			&& format.getSampleSizeInBits() == 16);
		byte bytes[] = in.readAllBytes();
		int samples[][] = new int[channels][bytes.length / 2 / channels];
		for (int i=0; i<bytes.length/2; i++) {
			samples[i % channels][i / channels] = (short)(bytes[2 * i] & 0xff | bytes[2 * i + 1] << 8);
		}
		return samples;
	}

	/* A tone of two sines, amplitude 4000 each */
	static int[] tone(int frames, int rate, double phase) {
		int x[] = new int[frames];
		for (int f=0; f<frames; f++) {
			x[f] = (int)(4000 * Math.sin(2 * Math.PI * 200 * f / rate + phase)
				+ 4000 * Math.sin(2 * Math.PI * 470 * f / rate));
		}
		return x;
	}

	/* A copy with a click of the given height on two frames at each position */
	static int[] clicks(int x[], int height, int... positions) {
		int y[] = x.clone();
		for (int p : positions) {
			y[p] += height;
			y[p + 1] += height / 2;
		}
		return y;
	}

	/* Opens the window, sets the files and more, presses Start and waits for the end or a stop */
	static CRController run(File in, File out, Consumer<CRController> settings) throws Exception {
		return run(in, out, settings, c -> c.mStart.doClick());
	}

	/* Opens the window, sets the files, the settings, then acts and waits for the end or a stop */
	static CRController run(File in, File out, Consumer<CRController> settings,
		Consumer<CRController> action) throws Exception {
		CRController window[] = new CRController[1];
		SwingUtilities.invokeAndWait(() -> {
			window[0] = new CRController();
			window[0].mInput.setText(in.getPath());
			window[0].mOutput.setText(out.getPath());
			settings.accept(window[0]);
			action.accept(window[0]);
		});
		waitFor(() -> window[0].mStart.isEnabled() || window[0].mResume.isEnabled());
		return window[0];
	}

	/* With the auto-repair limit 0 every repair stops: Fix it, note the flags and Resume until
	   the end. Returns the flags seen, by frame */
	static byte[] step(File in, File out, Consumer<CRController> settings) throws Exception {
		byte seen[] = new byte[0x10000];
		CRController window = run(in, out, c -> {
			settings.accept(c);
			c.mAutoRepair.setValue(0);
		});
		while (!window.mStart.isEnabled()) {
			SwingUtilities.invokeAndWait(() -> {
				window.mFix.doClick(0);
				for (int i=0; i<seen.length; i++) seen[i] |= window.mDisplay.mFlags[i];
				window.mResume.doClick(0);
			});
			waitFor(() -> window.mResume.isEnabled() || window.mStart.isEnabled());
		}
		return seen;
	}

	/* Start and Pause at once: the stop comes at the end of an early block, 992 + 1024 k */
	static CRController pause(File in, File out, Consumer<CRController> settings) throws Exception {
		return run(in, out, settings, c -> {
			c.mStart.doClick(0);
			c.mPause.doClick(0);
		});
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		SwingUtilities.invokeAndWait(() -> {});
	}

	/* True when a dialog of the window is showing */
	static boolean alerted(CRController window) {
		for (Window w : window.getOwnedWindows()) {
			if (w instanceof JDialog && w.isShowing()) return true;
		}
		return false;
	}

}
