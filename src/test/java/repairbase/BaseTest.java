/*
 * Tests two repairbase parts. A Barrier of three parties must hold every caller until all three
 * have called waitForAll, release that round, and after freeAll let current and later callers
 * through. An IOStreamBase fed a 192 kHz stereo WAV must read it at half the rate, and writing
 * back each pair it reads must give an output as long as the input and within one step of it per
 * sample.
 */
package repairbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BaseTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void barrierReleasesEachRoundWhenAllHaveCome() throws Exception {
		// Three parties: the two threads below and this test thread.
		Barrier barrier = new Barrier(3);
		AtomicInteger passed = new AtomicInteger();
		Runnable party = () -> {
			for (int round=0; round<2; round++) {
				barrier.waitForAll();
				passed.incrementAndGet();
			}
			barrier.waitForAll();
			passed.incrementAndGet();
		};
		Thread a = new Thread(party);
		Thread b = new Thread(party);
		a.start();
		b.start();
		// Both threads wait in round one until the test thread comes, so nothing has passed yet.
		Thread.sleep(100);
		assertEquals(0, passed.get());
		barrier.waitForAll();
		barrier.waitForAll();
		Thread.sleep(100);
		// Two rounds with two threads each make 4.
		assertEquals(4, passed.get());
		// The third round has two waiting: freeAll lets them and every later caller through
		barrier.freeAll();
		a.join(1000);
		b.join(1000);
		assertFalse(a.isAlive() || b.isAlive());
		// After freeAll this call returns at once instead of waiting for two more parties.
		barrier.waitForAll();
	}

	@Test
	public void resampledStreamGivesBackItsInput() throws Exception {
		// An odd frame count: halving 5001 gives the 2500 asserted below.
		int frames = 5001;
		byte bytes[] = new byte[4 * frames];
		for (int i=0; i<2*frames; i++) {
			// Fills 2 * frames samples with both channels interleaved, each stored as
			// little-endian 16-bit.
			int v = (int)(20000 * Math.sin(i * 0.01) * Math.cos(i * 0.37));
			bytes[2 * i] = (byte)v;
			bytes[2 * i + 1] = (byte)(v >> 8);
		}
		AudioFormat format = new AudioFormat(192000, 16, 2, true, false);
		File in = mFolder.newFile("in.wav");
		File out = mFolder.newFile("out.wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, frames),
			AudioFileFormat.Type.WAVE, in);
		int io[] = new int[0x1000];
		IOStreamBase stream = new IOStreamBase(in, out, io, new int[0x1000]);
		assertTrue(stream.getResample());
		assertEquals(96000, stream.getSampleRate());
		assertEquals(2500, stream.getSampleCount());
		for (int k=0; k<2500; k++) {
			int left = stream.readLeftSample();
			stream.writeSamplePair(left, stream.readRightSample());
		}
		stream.close();
		byte back[] = AudioSystem.getAudioInputStream(out).readAllBytes();
		assertEquals(bytes.length, back.length);
		for (int i=0; i<bytes.length; i+=2) {
			int a = (short)(bytes[i] & 0xff | bytes[i + 1] << 8);
			int b = (short)(back[i] & 0xff | back[i + 1] << 8);
			assertTrue(i + ": " + a + " " + b, Math.abs(a - b) <= 1);
		}
	}

}
