package unnamed;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import app.dialog.WindowTracker;

/**
 * Dialogo con gestione di chiusura con esc e con la 'x' della finestra a mo di "Cancel"
 *
 */
public abstract class BaseDialog extends JDialog {
	/**
	 * Stays false unless a subclass sets it before hiding the dialog.
	 */
	public boolean confirmed = false;
	
	protected boolean ignoreEscape = false;
	
	public BaseDialog() {
		super();
		
		this.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
	}

	public BaseDialog(Dialog windowOwner, boolean modal) {
		super(windowOwner, true);
	}
	
	/**
	 * Chiude senza lo stato di "conferma"
	 */
	protected void cancel() {
		confirmed = false;
		setVisible(false);
	}

	
	/**
	 * With a modal dialog, setVisible(true) blocks until the dialog is hidden, so confirmed then
	 * holds the outcome.
	 */
	public final boolean showDialog() {
		// posiziona a meta'
		this.setLocationRelativeTo(this.getParent());
		WindowTracker.setCurrentWindow(this);
		
		this.setVisible(true);
		
		return confirmed;
	}
	
	/**
	 * Cattura esc
	 */
	@Override
	protected JRootPane createRootPane() {
		// JDialog calls this during construction, so Esc and the 'x' reach cancel() before any
		// subclass constructor runs.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE); // per evitare chiusura soft con 'x'
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				cancel();
			}
		});
		
		// listener per esc
		ActionListener escListener = new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				if (!ignoreEscape) {
					cancel();
				}
			}
		};
		
		JRootPane rootPane = new JRootPane();
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW makes Esc work whichever child component holds focus.
		rootPane.registerKeyboardAction(escListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		return rootPane;
	}
}
