/*
 * Shows a message in a dialog titled by table string 200, whose one button disposes it.
 */
package repairbase;

import java.awt.BorderLayout;
import java.awt.Frame;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public final class Alert extends JDialog {

	public Alert(Frame owner, String message, boolean modal) {
		super(owner, Strings.getString(200), modal);
		JLabel text = new JLabel(message);
		text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		JButton ok = new JButton(Strings.getString(201));
		ok.addActionListener(e -> dispose());
		add(text, BorderLayout.CENTER);
		add(ok, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
		// When modal, setVisible blocks here until the button closes the dialog, so the
		// constructor returns only after that.
		setVisible(true);
	}//constructor

}//class Alert
