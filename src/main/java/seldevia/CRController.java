/*
 * Main window that sets up and steers one processing run at a time. Start opens the input and
 * output through IOStreamBase, allocates fresh buffers and starts a Process thread. That thread
 * reads the settings through the getters and reports back through setProcessState and
 * finishProcessing, which hand their work to the event thread. mState 5 means running and any
 * other state means stopped; updateButtons enables each button only in the states where it can
 * act.
 */
package seldevia;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import repairbase.Alert;
import repairbase.IOStreamBase;
import repairbase.SoundBarBase;
import repairbase.Strings;

public final class CRController extends JFrame {

	/**
	 * Buffer lengths are powers of two so that indexes can be masked; FIXED_LENGTH matches
	 * Channel's MAX_REPAIR of 2048.
	 */
	private static final int BUFFER_LENGTH = 0x10000;
	private static final int FIXED_LENGTH = 2048;

	// Controls
	final JTextField mInput = new JTextField(28);
	final JTextField mOutput = new JTextField(28);
	final JComboBox<String> mMode = new JComboBox<>(texts(206, 207));
	final JComboBox<Integer> mMethod = new JComboBox<>(new Integer[] {0, 1, 2, 3, 4, 5});
	final JSpinner mSensitivity = new JSpinner(new SpinnerNumberModel(50, 1, 100, 1));
	final JSpinner mDeCrackle = new JSpinner(new SpinnerNumberModel(0, 0, 10, 1));
	final JCheckBox mDetectPitch = new JCheckBox(Strings.getString(211));
	final JCheckBox mReverse = new JCheckBox(Strings.getString(212));
	final JSpinner mAutoRepair = new JSpinner(new SpinnerNumberModel(1000, -1, 1000000, 100));
	final JComboBox<String> mSound = new JComboBox<>(texts(215, 216, 217, 218));
	final JButton mStart = new JButton(Strings.getString(219));
	final JButton mPause = new JButton(Strings.getString(220));
	final JButton mMark = new JButton(Strings.getString(221));
	final JButton mResume = new JButton(Strings.getString(222));
	final JButton mFix = new JButton(Strings.getString(223));
	final JButton mAbort = new JButton(Strings.getString(224));
	final Display mDisplay = new Display();
	final SoundBarBase mSoundBar = new SoundBarBase();
	final JLabel mStatus = new JLabel(Strings.getString(225));

	// Processing
	private Process mProcess;
	private int mState;
	/**
	 * Volatile because the Process thread polls it through getAbort.
	 */
	private volatile boolean mAbortRequested;
	private int mLIO[];
	private int mRIO[];

	public CRController() {
		super(Strings.getString(202));
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		JPanel controls = new JPanel(new GridLayout(0, 1));
		controls.add(row(label(203), mInput, label(204), mOutput));
		controls.add(row(label(205), mMode, label(208), mMethod, label(209), mSensitivity,
			label(210), mDeCrackle, mDetectPitch, mReverse));
		controls.add(row(label(213), mAutoRepair, label(214), mSound, mStart, mPause, mMark,
			mResume, mFix, mAbort));
		JPanel bottom = new JPanel(new GridLayout(0, 1));
		bottom.add(mSoundBar);
		bottom.add(mStatus);
		add(controls, BorderLayout.NORTH);
		add(mDisplay, BorderLayout.CENTER);
		add(bottom, BorderLayout.SOUTH);

		mStart.addActionListener(e -> start());
		// Pause and Mark are enabled only while running, so mProcess is set when they fire.
		mPause.addActionListener(e -> mProcess.requestPause());
		mMark.addActionListener(e -> mProcess.markPosition());
		mResume.addActionListener(e -> {
			showState(5);
			// Resume shows the running state first, then calls unLock.
			mProcess.unLock();
		});
		mFix.addActionListener(e -> {
			mDisplay.apply();
			// The buttons are re-evaluated after apply, as Fix depends on repairPending.
			updateButtons();
		});
		mAbort.addActionListener(e -> {
			// The flag is set before unLock, so it is already true for any getAbort call after the
			// release.
			mAbortRequested = true;
			showState(5);
			mProcess.unLock();
		});
		mSound.addActionListener(e -> {
			// Forwarded to a running process; with none, the choice is read again at the next
			// start.
			if (mProcess != null) mProcess.setSoundSetting(mSound.getSelectedIndex());
		});
		mDisplay.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				// A mouse release on the display re-evaluates the buttons, Fix included.
				updateButtons();
			}
		});
		updateButtons();
		pack();
	}//constructor

	public static void main(String args[]) {
		SwingUtilities.invokeLater(() -> new CRController().setVisible(true));
	}//main

	/*** Settings read by Process ***/

	public int getMode() {
		return mMode.getSelectedIndex();
	}//getMode

	public int getMethod() {
		return mMethod.getSelectedIndex();
	}//getMethod

	public boolean getDetectPitch() {
		return mDetectPitch.isSelected();
	}//getDetectPitch

	public boolean getReverse() {
		return mReverse.isSelected();
	}//getReverse

	public int getSensitivity() {
		return (Integer)mSensitivity.getValue();
	}//getSensitivity

	public int getDeCrackle() {
		return (Integer)mDeCrackle.getValue();
	}//getDeCrackle

	public int getAutoRepair() {
		return (Integer)mAutoRepair.getValue();
	}//getAutoRepair

	public boolean getAbort() {
		return mAbortRequested;
	}//getAbort

	public int[] getLIOArray() {
		return mLIO;
	}//getLIOArray

	public int[] getRIOArray() {
		return mRIO;
	}//getRIOArray

	/*** Reports from Process ***/

	public void setProcessState(int state, int reserved) {
		// Called from the process thread; the state is applied on the event thread, and reserved
		// is unused.
		SwingUtilities.invokeLater(() -> showState(state));
	}//setProcessState

	public void finishProcessing(int samples, int leftFixes, int rightFixes) {
		SwingUtilities.invokeLater(() -> {
			// Clearing mProcess first makes later showState calls do nothing and lets
			// updateButtons re-enable Start.
			mProcess = null;
			mDisplay.setStopped(false);
			mStatus.setText(String.format(Strings.getString(230), samples, leftFixes, rightFixes));
			updateButtons();
		});
	}//finishProcessing

	/*** Local methods ***/

	private void start() {
		// An empty output path is refused before any file is opened.
		if (mOutput.getText().trim().isEmpty()) {
			new Alert(this, Strings.getString(231), false);
			return;
		}
		// New I/O arrays are made for each run, 262144 long, a power of two because IOStreamBase
		// masks with length minus 1.
		mLIO = new int[4 * BUFFER_LENGTH];
		mRIO = new int[4 * BUFFER_LENGTH];
		IOStreamBase stream;
		try {
			stream = new IOStreamBase(new File(mInput.getText().trim()),
				new File(mOutput.getText().trim()), mLIO, mRIO);
		} catch (Exception e) {
			// Any failure opening either file, unsupported audio included, ends the start with a
			// non-modal alert.
			new Alert(this, String.format(Strings.getString(232), mInput.getText(), e), false);
			return;
		}
		mAbortRequested = false;
		mProcess = new Process(this, stream, mDisplay, mSoundBar, new int[BUFFER_LENGTH],
			new int[BUFFER_LENGTH], new int[BUFFER_LENGTH], new int[BUFFER_LENGTH],
			new int[BUFFER_LENGTH], new byte[BUFFER_LENGTH], new int[FIXED_LENGTH],
			new int[FIXED_LENGTH], new int[FIXED_LENGTH], new int[FIXED_LENGTH],
			new int[BUFFER_LENGTH], new int[BUFFER_LENGTH], new int[BUFFER_LENGTH],
			new int[BUFFER_LENGTH], new int[FIXED_LENGTH], new int[FIXED_LENGTH]);
		// The sound setting goes in before the thread starts; showState(5) works here because
		// mProcess is already set.
		mProcess.setSoundSetting(mSound.getSelectedIndex());
		showState(5);
		mProcess.start();
	}//start

	private void showState(int state) {
		if (mProcess == null) return;
		mState = state;
		// State 5 picks string 226, 9 picks 227, 10 picks 228 and any other picks 229; only 5
		// counts as running for the display.
		mStatus.setText(Strings.getString(state == 5 ? 226 : state == 9 ? 227
			: state == 10 ? 228 : 229));
		mDisplay.setStopped(state != 5);
		mSoundBar.repaint();
		updateButtons();
	}//showState

	// Buttons are on only when they can act
	private void updateButtons() {
		boolean running = mProcess != null;
		// Stopped needs a process, so Resume, Abort and Fix stay off when none runs.
		boolean stopped = running && mState != 5;
		mStart.setEnabled(!running);
		mPause.setEnabled(running && !stopped);
		mMark.setEnabled(running && !stopped);
		mResume.setEnabled(stopped);
		mAbort.setEnabled(stopped);
		// repairPending is reached only when stopped, hence only with a process present.
		mFix.setEnabled(stopped && mProcess.repairPending());
	}//updateButtons

	private static String[] texts(int... numbers) {
		String texts[] = new String[numbers.length];
		for (int i=0; i<numbers.length; i++) texts[i] = Strings.getString(numbers[i]);
		return texts;
	}//texts

	private static JLabel label(int number) {
		return new JLabel(Strings.getString(number));
	}//label

	private static JPanel row(Component... components) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (Component c : components) row.add(c);
		return row;
	}//row

}//class CRController
