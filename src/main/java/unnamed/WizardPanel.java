package unnamed;

import com.sun.xml.xsom.XSSchemaSet;
import com.sun.xml.xsom.parser.XSOMParser;
import com.sun.xml.xsom.util.DomAnnotationParserFactory;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import app.ui.FormPanel;
import app.ui.SmallButton;

import org.xml.sax.SAXException;

/**
 * Componente per la compilazione degli atti in ambiente Java, in modo guidato.
 */
public class WizardPanel extends FormPanel {

	/**
	 * Indica se la navigazione indietro e' abilitata sin dal primo passo
	 */
	protected boolean allowBackFromFirst = false;

	/** Dialog di appartenenza (per la modalita' modale) */
	protected Dialog parentDialog = null;

	/** Livello di applicazione **/
	protected int depth = 0;

	/**
	 * Shown on the next button at the final step; "Conferma" also switches its icon.
	 */
	protected String nextLabel = "Avanti";

	private SmallButton nextButton = null;

	private SmallButton backButton = null;

	private SmallButton cancelButton = null;

	/** Area ospitante gli strumenti di gestione dei passi */
	private FormPanel buttonPanel = null;

	private FormPanel monitorPanel = null;

	/** Indica se il passo corrente e' l'ultimo della procedura */
	protected boolean finalStep = false;

	/** Stato del modello centrale */
	protected XmlUtils state = new XmlUtils(this);

	/** Marca che indica se la procedura e' richiamata da un'altra */
	private boolean fromOutside = false;

	/** Nome del file del modello di schema del modulo */
	protected String schemaFile = null;

	/** Nome del package di appartenenza del modello di schema del modulo */
	protected String schemaPackage = null;

	/** Nome dell'elemento radice del documento generato * */
	protected String schemaRootName = null;

	/** Modello di schema del modulo */
	protected SchemaTreeModel schemaModel = null;

	/** Dati aggiuntivi dell'atto */
	private Object data = null;

	/** Icona del tasto di navigazione Fwd */
	private ImageIcon forwardIcon = null;

	/** Icona riportante la marca del passaggio completo */
	private ImageIcon confirmIcon = null;

	/** Lista delle icone di riferimento per i singoli passi */
	protected ImageIcon[] stepIcons = new ImageIcon[30];

	/**
	 * Monitor dell'avanzamento delle schermate di compilazione
	 */
	private JList stepList = null;

	private JScrollPane stepScrollPane = null;

	/**
	 * Controller per le icone dei passi
	 */
	private StepCellRenderer stepRenderer = null;

	private StepSelectionListener stepSelectionListener = null;

	/** Contatore dei passi effettuati */
	protected int shownSteps = 0;

	/**
	 * This method initializes
     *
	 */
	public WizardPanel() {
		super();
		try {
			// Caricamento collezione di icone di riferimento per i singoli passi
			for (int i = 0; i < this.stepIcons.length; i++) {
				String s = new Integer(i + 1).toString();
				// Pads the step number to two digits: i=0 gives "step01", i=9 gives "step10".
				String s1 = "step" + String.format("%2s", s).replace(' ', '0');
				this.stepIcons[i] = CourtFilingUtils.loadImageIcon("images/" + s1 + ".png");
			}
			this.forwardIcon = CourtFilingUtils.loadImageIcon("images/forward.png");
			this.confirmIcon = CourtFilingUtils.loadImageIcon("images/dialog-ok-2.png");
			this
					.setLayout(new java.awt.BorderLayout());
			this.add(this.getButtonPanel(), java.awt.BorderLayout.SOUTH);
			this.add(this.getMonitorPanel(), java.awt.BorderLayout.WEST);
			this.getBackButton().addActionListener(new BackButtonListener(this));
			this.getNextButton().addActionListener(new NextButtonListener(this));
			this.getCancelButton().addActionListener(new CancelButtonListener(this));
		} catch (Throwable e) {
			CourtFilingUtils.showError(e);
		}
	}

	/**
	 * Selezione programmatica del passo corrente
     *
	 */
	protected final void selectStep(int n) {
		// Validation runs only when moving forward. Jumping back is always allowed.
		if (this.state.index < (n + 1)) {
			if (!this.validateStep(this.currentStep(this.state))) {
				return;
			}
		}
		// n is a 0-based list row, while state.index is 1-based.
		this.state.index = n + 1;
		SchemaFormPanel p = this.currentStep(this.state);
		this.finalStep = false;
		this.getNextButton().setText("Avanti");
		this.getNextButton().setIcon(this.forwardIcon);
		this.getNextButton().setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
		this.showStep(p, false);
		if (this.allowBackFromFirst && (this.state.index == 1)) {
			this.getBackButton().setEnabled(true);
		}
	}

	/**
     * Crea un nuovo JList vuoto con il nome indicato.
     *
	 * @param s
	 * @return un oggetto di tipo JList con un modello vuoto
	 */
	private static JList createStepList(String s) {
		JList list = null;
		try {
			DefaultListModel model = new DefaultListModel();
			// Crea un nuovo JList e ne imposta il nome
			list = new JList(model);
			list.setName(s);
			// Imposta il la modalita' di selezione
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Imposta la modalita' di visualizzazione
			// dell'elenco
			list.setLayoutOrientation(JList.VERTICAL);
			list.setVisibleRowCount(-1);
		} catch (Throwable e) {
			CourtFilingUtils.showError(e);
		}
		return list;
	}

	/**
     * This method initializes the button panel
     *
	 * @return
	 */
	protected final FormPanel getButtonPanel() {
		if (this.buttonPanel == null) {
			try {
				this.buttonPanel = new FormPanel();
				this.buttonPanel.setBorder(BorderFactory.createRaisedBevelBorder());
				this.buttonPanel.setName("pnButtons");
				this.buttonPanel.setPreferredSize(new java.awt.Dimension(0, 55));
				this.buttonPanel.setLayout(null);
				this.buttonPanel.add(this.getCancelButton(), this.getCancelButton().getName());
				this.buttonPanel.add(this.getBackButton(), this.getBackButton().getName());
				this.buttonPanel.add(this.getNextButton(), this.getNextButton().getName());
				// Cancel starts hidden. start() moves it into Back's slot when Back is hidden.
				this.getCancelButton().setVisible(false);
			} catch (Throwable e) {
				CourtFilingUtils.showError(e);
			}
		}
		return this.buttonPanel;
	}

	/**
     * Accede alla struttura di monitoraggio dei passi della procedura
     *
	 * @return L'oggetto monitor dei passi della procedura
	 */
	protected final FormPanel getMonitorPanel() {
		if (this.monitorPanel == null) {
			try {
				this.monitorPanel = new FormPanel();
				this.monitorPanel.setName("pnMonitor");
				this.monitorPanel.setPreferredSize(new java.awt.Dimension(100, 0));
				this.monitorPanel.setLayout(null);

				this.stepList = createStepList("");
				this.stepScrollPane = new JScrollPane(this.stepList);
				this.stepScrollPane.setBounds(0, 0, this.monitorPanel.getPreferredSize().width,
								CourtFilingUtils.contentPaneHeight
										- this.getButtonPanel().getPreferredSize().height);
				this.monitorPanel.add(this.stepScrollPane);

				// Aggiunta del controller di presentazione degli
				// elementi della lista
				this.stepRenderer = new StepCellRenderer(this);
				this.stepRenderer.setPreferredSize(new java.awt.Dimension(
								this.monitorPanel.getPreferredSize().width - 20, 65));
				this.stepList.setCellRenderer(this.stepRenderer);

				// Aggiunta del controller degli eventi di selezione
				this.stepSelectionListener = new StepSelectionListener(this);
				ListSelectionModel rowSM = this.stepList.getSelectionModel();
				rowSM.addListSelectionListener(this.stepSelectionListener);
			} catch (Throwable e) {
				CourtFilingUtils.showError(e);
			}
		}
		return this.monitorPanel;
	}

	/**
     * This method initializes jButton
     *
	 * @return javax.swing.JButton
	 */
	protected final SmallButton getNextButton() {
		if (this.nextButton == null) {
			try {
				this.nextButton = new SmallButton();
				this.nextButton.setName("btAvanti");
				this.nextButton.setText("Avanti");
				this.nextButton.setBounds(576, 13, 110, 32);
				this.nextButton.setIcon(this.forwardIcon);
				this.nextButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
			} catch (Throwable e) {
				CourtFilingUtils.showError(e);
			}
		}
		return this.nextButton;
	}

	/**
     * This method initializes jButton
     *
	 * @return javax.swing.JButton
	 */
	protected final SmallButton getBackButton() {
		if (this.backButton == null) {
			try {
				this.backButton = new SmallButton();
				this.backButton.setName("btIndietro");
				this.backButton.setText("Indietro");
				this.backButton.setBounds(460, 13, 110, 32);
				this.backButton.setIcon(CourtFilingUtils.loadImageIcon("images/back.png"));
			} catch (Throwable e) {
				CourtFilingUtils.showError(e);
			}
		}
		return this.backButton;
	}

	/**
     * This method initializes jButton
     *
	 * @return javax.swing.JButton
	 */
	protected final SmallButton getCancelButton() {
		if (this.cancelButton == null) {
			try {
				this.cancelButton = new SmallButton();
				this.cancelButton.setName("btAnnulla");
				this.cancelButton.setText("Annulla");
				this.cancelButton.setBounds(340, 13, 110, 32);
				this.cancelButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-cancel-2.png"));
			} catch (Throwable e) {
				CourtFilingUtils.showError(e);
			}
		}
		return this.cancelButton;
	}

	/**
     * Reset dello stato corrente
     *
	 * @param params
	 */
	public final void resetState(XmlUtils params) {
		// An empty state is left untouched. Otherwise the top level goes back to step 1 and every
		// active branch below it goes back to 0 (not started).
		if ((params.items == null) || (params.items.size() == 0)) {
			return;
		}
		params.index = 1;
		for (int i = 0; i < params.items.size(); i++) {
			WizardStep item = (WizardStep) params.items.elementAt(i);
			if ((item.branch <= 0) || (item.branchStates == null)) {
				continue;
			}
			// Called recursively so that nested branches are reset too; the index is then forced
			// to 0.
			resetState(item.branchStates[item.branch - 1]);
			item.branchStates[item.branch - 1].index = 0;
		}
	}

	/**
     * Verifica se lo stato corrente e' a fine elenco
     *
	 * @param state
	 * @return vero se lo stato e' arrivato alla fine
	 */
	private boolean isAtEnd(XmlUtils state) {
		// Walks down the active branches. The state is at the end only when every level is on its
		// last item, or has an index of 0.
		while (true) {
			if (state.index < state.items.size()) {
				return false;
			}
			if (state.index <= 0) {
				break;
			}
			WizardStep p = (WizardStep) state.items.elementAt(state.index - 1);
			if ((p.branch <= 0) || (p.branchStates == null)) {
				break;
			}
			state = p.branchStates[p.branch - 1];
		}
		return true;
	}

	/**
     * Verifica se lo stato corrente e' al primo passo
     *
	 * @param state
	 * @return vero se lo stato e' al primo passo
	 */
	public static boolean isAtStart(XmlUtils state) {
		// At start means index is at most 1 and the first step's active branch, if any, has not
		// advanced.
		if (state.index > 1) {
			return false;
		}
		if (state.index == 1) {
			WizardStep p = (WizardStep) state.items.elementAt(state.index - 1);
			if ((p.branch <= 0) || (p.branchStates == null)) {
				return true;
			}
			if (p.branchStates[p.branch - 1].index > 0) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
     * Riferimento al passo corrente
     *
	 * @param state
	 * @return riferimento al passo corrente
	 */
	public final SchemaFormPanel currentStep(XmlUtils state) {
		// state.index is 1-based, and 0 means no step yet. When a step has an active branch
		// (branch > 0, indexing branchStates[branch-1]), the deepest current panel is returned.
		if (state.index > 0) {
			WizardStep p = (WizardStep) state.items.elementAt(state.index - 1);
			if ((p.branch <= 0) || (p.branchStates == null)) {
				return p.panel;
			}
			SchemaFormPanel p1;
			// If the branch has not started (its index is 0), the branching step's own panel is
			// current.
			if ((p1 = this.currentStep(p.branchStates[p.branch - 1])) != null) {
				return p1;
			}
			return p.panel;
		}
		return null;
	}

	/**
     * Naviga al passo successivo al corrente
     *
	 * @param direction
	 * @param state
	 * @return riferimento al passo richiesto
	 */
	public final SchemaFormPanel navigate(StepDirection direction, XmlUtils state) {
		// Forward moves depth-first: first through the active branch, then to the next step at
		// this level. It returns null when no further step exists, and state.index is left
		// unchanged in that case.
		if (state.items.size() > 0) {
			if (direction == StepDirection.wdAvanti) {
				if (state.index <= state.items.size()) {
					if (state.index == 0) {
						state.index++;
						if (state.index <= state.items.size()) {
							return ((WizardStep) state.items.elementAt(state.index - 1)).panel;
						}
						return null;
					}
					WizardStep p = (WizardStep) state.items.elementAt(state.index - 1);
					if ((p.branch <= 0) || (p.branchStates == null)) {
						if (state.index < state.items.size()) {
							state.index++;
							return ((WizardStep) state.items.elementAt(state.index - 1)).panel;
						}
						return null;
					}
					SchemaFormPanel p1;
					// The branch is exhausted, so the walk continues at this level.
					if ((p1 = this.navigate(direction, p.branchStates[p.branch - 1])) != null) {
						return p1;
					}
					if (state.index < state.items.size()) {
						state.index++;
						return ((WizardStep) state.items.elementAt(state.index - 1)).panel;
					}
					return null;
				}
				return null;
			}
			// Backward leaves the branch first. When the branch steps back to index 0 it returns
			// null, and the branching step's own panel is shown.
			if (state.index > 0) {
				WizardStep p = (WizardStep) state.items.elementAt(state.index - 1);
				if ((p.branch <= 0) || (p.branchStates == null)) {
					--state.index;
					return this.currentStep(state);
				}
				XmlUtils u;
				if ((u = p.branchStates[p.branch - 1]).index > 0) {
					SchemaFormPanel p1;
					if ((p1 = this.navigate(direction, u)) != null) {
						return p1;
					}
					return p.panel;
				}
				--state.index;
				return this.currentStep(state);
			}
			return null;
		}
		return null;
	}

	/**
     * Recupero dello stato del passo con possibilita' di gestione avanzamento
     *
	 * @param state
	 * @return riferimento al passo richiesto
	 */
	private XmlUtils findActiveState(XmlUtils state) {
		// Returns the deepest state not yet finished. It returns null when it and all active
		// sub-states are finished.
		if (state.index > 0) {
			WizardStep p = (WizardStep) state.items.elementAt(state.index - 1);
			if ((p.branch <= 0) || (p.branchStates == null)) {
				if (state.finished == false) {
					return state;
				}
				return null;
			}
			XmlUtils u;
			if ((u = this.findActiveState(p.branchStates[p.branch - 1])) != null) {
				return u;
			}
			if (state.finished == false) {
				return state;
			}
			return null;
		}
		if (state.finished == false) {
			return state;
		}
		return null;
	}

	/**
     * Riferimento alla struttura dati con indizi di avanzamento del passo corrente
     *
	 * @param state
	 * @return riferimento al passo richiesto
	 */
	public final WizardStep currentEntry(XmlUtils state) {
		if (state.index > 0) {
			WizardStep p = (WizardStep) state.items.elementAt(state.index - 1);
			if ((p.branch <= 0) || (p.branchStates == null)) {
				return p;
			}
			WizardStep p1;
			if ((p1 = this.currentEntry(p.branchStates[p.branch - 1])) != null) {
				return p1;
			}
			return p;
		}
		return null;
	}

	/**
     * Recupera il nodo dello stato selezionato
     *
	 * @param state
	 * @param avvXml
	 */
	private SchemaNode findNode(XmlUtils state, AvvocatiXml avvXml) {
		// Returns the next schema node to show. The state is marked finished when there is no next
		// node, or when that node is not deeper than the state's source.
		if (state.index > 0) {
			WizardStep p = (WizardStep) state.items.elementAt(state.index - 1);
			if ((p.branch <= 0) || (p.branchStates == null)) {
				SchemaNode n = p.panel.getNextFormNode(avvXml);
				// This end check runs only when the step offered no choice.
				if ((avvXml != null) && (avvXml.choiceCount[0] == 0)) {
					if ((n == null) || (state.source.getLevel() >= n.getLevel())) {
						state.finished = true;
						return null;
					}
				}
				return n;
			}
			SchemaNode n;
			if ((n = this.findNode(p.branchStates[p.branch - 1], avvXml)) != null) {
				return n;
			}
			n = p.panel.getNodeAfterChoice(avvXml);
			if ((n == null) || (state.source.getLevel() >= n.getLevel())) {
				state.finished = true;
				return null;
			}
			return n;
		}
		// A state with no steps yet starts from its source node.
		return state.source;
	}

	/**
     * Aggiunge un nuovo passo.
     * 
	 * @param node
	 * @param state
	 * @return riferimento al passo richiesto
	 */
	private SchemaFormPanel appendStep(SchemaNode node, XmlUtils state) {
		SchemaFormPanel f = new SchemaFormPanel(this.parentDialog, this.depth);
		WizardStep p;
		(p = new WizardStep(this)).panel = f;
		state.items.add(p);
		// The appended step becomes current in the given state.
		state.index = state.items.size();
		// Only the very first step of a procedure started from outside loads its root node alone.
		boolean rootOnly = this.fromOutside;
		if (!isAtStart(this.state)) {
			rootOnly = false;
		}
		int width = CourtFilingUtils.contentPaneWidth - this.getMonitorPanel().getPreferredSize().width;
		int height = CourtFilingUtils.contentPaneHeight - this.getButtonPanel().getPreferredSize().height;
		// Nested panels size themselves from the container three levels up, minus the monitor
		// width and the button bar height.
		if (this.depth > 1) {
			Container c = this.getParent().getParent().getParent();
			width = c.getWidth() - this.getMonitorPanel().getPreferredSize().width;
			height = c.getHeight() - this.getButtonPanel().getPreferredSize().height	- c.getParent().getInsets().top;
		}
		// A width reduction of 30 px at depth 1.
		if (this.depth == 1) {
			width -= 30;
		}
		f.load(node, rootOnly, this.data, this.schemaModel, width, height);
		return f;
	}

	/**
     * Mostra il pannello relativo ad un certo passo della procedura
     *
	 * @param f
	 */
	protected final void showStep(SchemaFormPanel f, boolean refreshCombos) {
		// Only the first SchemaFormPanel child is removed before the new one is added in the
		// center.
		for (int i = 0; i < this.getComponentCount(); i++) {
			if (this.getComponent(i) instanceof SchemaFormPanel) {
				this.remove(this.getComponent(i));
				break;
			}
		}
		// On the first step Back is disabled. If the procedure has only one step, Back is also
		// hidden.
		if (isAtStart(this.state)) {
			if (this.finalStep) {
				this.getBackButton().setVisible(false);
			}
			if (this.getBackButton().isVisible()) {
				this.getBackButton().setEnabled(false);
			}
		} else {
			if (this.getBackButton().isVisible()) {
				this.getBackButton().setEnabled(true);
			}
		}
		if (refreshCombos) {
			f.refreshComboItems();
		}
		f.updateChoices();
		this.refreshStepList();
		this.add(f, "Center");
		this.revalidate();
		this.repaint();
	}

	/**
     * Predispozioni di chiusura della procedura
     *
	 */
	public void onComplete() {
	}

	/**
     * Marca il passo corrente come ultimo se non segue alcun nodo di livello inferiore
     *
	 * @param node
	 * @return vero se la procedura è conclusa
	 */
	private boolean markFinished(SchemaNode node) {
		// The step is final when no node follows, or when the next node is not deeper than the
		// top-level source.
		if ((node == null) || (this.state.source.getLevel() >= node.getLevel())) {
			this.state.finished = true;
			this.finalStep = true;
			this.getNextButton().setText(this.nextLabel);
			// The confirm icon and text placement apply only when the label is exactly "Conferma".
			if (this.nextLabel.equals("Conferma")) {
				this.getNextButton().setIcon(this.confirmIcon);
				this.getNextButton().setHorizontalTextPosition(
								javax.swing.SwingConstants.RIGHT);
			}
			return true;
		}
		return false;
	}

	/**
     * Mostra con lo sfondo evidenziato la cella relativa al passo corrente
	 */
	protected final void refreshStepList() {
		// The selection listener is detached while the list is rebuilt, so that setSelectedIndex
		// below does not fire a step change.
		ListSelectionModel rowSM = this.stepList.getSelectionModel();
		// Rimozione temporanea del controller degli eventi di selezione
		rowSM.removeListSelectionListener(this.stepSelectionListener);
		this.stepList.setCellRenderer(null);
		// Recupero il modello della lista e ne pulisco il
		// contenuto
		DefaultListModel model = (DefaultListModel) this.stepList.getModel();
		model.clear();
		int i = this.state.index;
		// shownSteps is a high-water mark. Steps already visited stay listed after going back.
		if (this.shownSteps < i) {
			this.shownSteps = i;
		}
		if (i > 0) {
			i--;
		}
		for (int j = 0; j < this.shownSteps; j++) {
			WizardStep item = (WizardStep) this.state.items.elementAt(j);
			model.addElement(new Integer(j + 1).toString());
			if (this.stepIcons[j] != null) {
				String tooltip = item.panel.title;
				this.stepIcons[j].setDescription(tooltip);
			}
		}
		// Selects row index-1, or row 0 when no step is current.
		this.stepList.setSelectedIndex(i);

		// Ripristino del controller standard sulla lista
		this.stepList.setCellRenderer(this.stepRenderer);
		Rectangle r = this.stepList.getCellBounds(i, i);
		if (r != null) {
			this.stepList.scrollRectToVisible(r);
		}
		this.stepList.invalidate();
		// Aggiunta del controller
		rowSM.addListSelectionListener(this.stepSelectionListener);
	}

	/**
     * Validazione del passo compilato
     *
	 * @param f
	 * @return vero se il passo compilato è corretto
	 */
	private boolean validateStep(SchemaFormPanel f) {
		if (f != null) {
			SchemaNode n = f.getRootNode();
			// The form is saved into the node before validating, so values persist even if
			// validation fails.
			SchemaFormPanel.saveNode(n, f);
			String[] message = new String[1];
			if (!f.validate(message)) {
				// On failure, the list is trimmed to the steps up to the current one.
				this.shownSteps = this.state.index;
				this.refreshStepList();
				if ((message[0] != null) && (message[0].length() > 0)) {
					CourtFilingUtils.showMessage(message[0], javax.swing.JOptionPane.ERROR_MESSAGE);
				}
				return false; // bloccare
			}
		}
		return true;
	}

	/**
     * Gestisce il passaggio al passo successivo
     *
	 * @param e
	 */
	public void goNext(ActionEvent e) {
		SchemaFormPanel f = null;
		// The choice and abort values come back from getNextFormNode through their first array
		// element.
		AvvocatiXml avvXml = new AvvocatiXml(this);
		avvXml.abort[0] = false;
		avvXml.choiceCount[0] = 0;
		avvXml.choiceIndex[0] = 0;
		// Validazione del passo da terminare
		f = this.currentStep(this.state);
		if (!this.validateStep(f)) {
			return; // bloccare
		}
		boolean atEnd = false;
		// Controllo se lo stato e' già giunto a fine elenco
		if ((f == null) || this.isAtEnd(this.state)) {
			atEnd = true;
		}
		if (!atEnd) {
			SchemaNode n = f.getNextFormNode(avvXml);
			if (avvXml.abort[0]) {
				return;
			}
			if (avvXml.choiceCount[0] > 0) {
				WizardStep p;
				// A different choice from before discards later listed steps. A branch state is
				// created on first use only; an existing one is reused by the navigate call below.
				if ((p = this.currentEntry(this.state)).branch != avvXml.choiceIndex[0]) {
					this.shownSteps = this.state.index;
					p.branch = avvXml.choiceIndex[0];
					// Choosing no branch with no following node ends the procedure.
					if (p.branch <= 0) {
						if (n == null) {
							this.onComplete();
							return;
						}
					} else {
						if (p.branchStates == null) {
							p.branchStates = new XmlUtils[avvXml.choiceCount[0]];
						}
						if (p.branchStates[p.branch - 1] == null) {
							p.branchStates[p.branch - 1] = new XmlUtils(this);
							p.branchStates[p.branch - 1].source = n;
							f = this.appendStep(n, p.branchStates[p.branch - 1]);
							// Computed after appendStep, so the search starts from the new step.
							this.markFinished(this.findNode(this.state, avvXml));
							this.showStep(f, false);
							return;
						}
					}
				}
			}
			f = this.navigate(StepDirection.wdAvanti, this.state);
			if (this.isAtEnd(this.state)) {
				this.markFinished(this.findNode(this.state, avvXml));
				// A step that offers a choice is never shown as final, so the user can still pick
				// a branch.
				if ((avvXml.choiceCount[0] > 0) && this.finalStep) {
					this.finalStep = false;
					this.getNextButton().setText("Avanti");
				}
			}
			this.showStep(f, true);
			return;
		}
		if (this.finalStep == false) {
			// ...serve proseguire la navigazione con la ricerca di un
			// vuoto per riempirlo....
			// ..ma vediamo prima se esiste un passo infasciato....
			XmlUtils tempState = this.findActiveState(this.state);
			SchemaNode n;
			if (f != null) {
				// Sono nello stato pieno....
				n = this.findNode(this.state, avvXml);
				if (avvXml.abort[0]) {
					return;
				}
				if (avvXml.choiceCount[0] > 0) {
					WizardStep p;
					// The branch array is sized by the number of choices offered, and branch is
					// 1-based into it.
					if ((p = this.currentEntry(this.state)).branchStates == null) {
						p.branchStates = new XmlUtils[avvXml.choiceCount[0]];
					}
					p.branch = avvXml.choiceIndex[0];
					if (p.branch > 0) {
						if (p.branchStates[p.branch - 1] == null) {
							p.branchStates[p.branch - 1] = new XmlUtils(this);
							p.branchStates[p.branch - 1].source = n;
							tempState = p.branchStates[p.branch - 1];
						} else {
							// A branch that was filled before is entered again instead of rebuilt.
							f = this.navigate(StepDirection.wdAvanti, this.state);
							if (this.isAtEnd(this.state)) {
								this.markFinished(this.findNode(this.state, avvXml));
							}
							this.showStep(f, true);
							return;
						}
					}
				}
			} else {
				// Sono nello stato vuoto....
				n = this.state.source;
			}
			if ((n != null) && (tempState != null)) {
				f = this.appendStep(n, tempState);
				this.markFinished(this.findNode(this.state, avvXml));
				if ((avvXml.choiceCount[0] > 0) && this.finalStep) {
					this.finalStep = false;
					this.getNextButton().setText("Avanti");
				}
				this.showStep(f, false);
				return;
			}
			// No node left to append, so the procedure completes.
			this.onComplete();
			return;
		}
		this.onComplete();
	}

	/**
     * Gestisce il passaggio al passo precedente
     *
	 * @param e
	 */
	public void goBack(ActionEvent e) {
		// Going back always clears the final-step state and restores the "Avanti" button.
		SchemaFormPanel f = this.navigate(StepDirection.wdIndietro, this.state);
		this.finalStep = false;
		this.getNextButton().setText("Avanti");
		this.getNextButton().setIcon(this.forwardIcon);
		this.getNextButton().setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
		this.showStep(f, false);
	}

	/**
     * This method is called when the routine is canceled via CANCEL button.
     */
	public void onCancel() {
	}

	/**
     * Costruisce il modello di schema a partire dal nome del file
	 * 
     * @param name
     * @param pkgName
     * @param rootName
     * 
	 * @return modello di schema costruito con il parser
	 */
	private static SchemaTreeModel buildSchema(String name, String pkgName, String rootName) throws IOException {
		SchemaTreeModel m = null;
		// Initialize the schema set parser
		XSOMParser parser = new XSOMParser();
		// Parse errors are printed to standard output. A null result set aborts with null.
		parser.setErrorHandler(new PrintingErrorHandler(System.out));
		parser.setAnnotationParser(new DomAnnotationParserFactory());
		// Parse the schema file into a schema set
		// Assemble the schema set into a model
		try {
			parser.parse(new File(name));
			XSSchemaSet s = parser.getResult();
			if (s == null) {
				System.out.println("calcolaSchemaModel: null XSSchemaSet");
				return null;
			}
			SchemaTreeBuilder tb = new SchemaTreeBuilder(pkgName, s);
			tb.buildTree(rootName);
			m = tb.getTree();
		} catch (SAXException saxEx) {
			CourtFilingUtils.showError(saxEx);
		}
		return m;
	}

	/**
     * Apertura dello schema richiesto attraverso il parsing del file
	 * 
	 * @param name
	 * @param pkgName
	 * @param rootName
	 * 
     * @throws Exception
	 */
	public final void loadSchema(String name, String pkgName, String rootName) {
		try {
			this.schemaFile = name;
			this.schemaPackage = pkgName;
			this.schemaRootName = rootName;
			this.schemaModel = buildSchema(name, pkgName, rootName);
			if (this.schemaModel == null) {
				throw new Exception("calcolaSchemaModel: errore di parsing schemi");
			}
			// The model's root is unnamed, so the first step starts at the node after it in
			// preorder.
			this.state.source = (SchemaNode) this.schemaModel.getRoot();
			if (this.state.source != null) {
				this.state.source = (SchemaNode) this.state.source.getNextNode();
			}
			// Cerco di caricare i dati precedentemente salvati
			if (CourtFilingUtils.fileExists(CourtFilingUtils.outputFolder + "DatiAtto.xml")) {
				// Previously saved data takes precedence. Then pratica.xml, only in
				// evoslInserimento mode. Then a parameters resource named after the current type
				// code.
				SchemaTreeBuilder.parseInto(this.schemaModel, CourtFilingUtils.outputFolder + "DatiAtto.xml", false, true);
			} else {
				String fName = CourtFilingUtils.outputFolder + "pratica.xml";
				if ((CourtFilingUtils.connectionMode == EditMode.evoslInserimento) && CourtFilingUtils.fileExists(fName)) {
					String contents = CourtFilingUtils.readStreamAsString(new FileInputStream(fName));
					// The file on disk is rewritten with the acts namespace before parsing, so the
					// change persists.
					contents = contents.replace("\"http://schemi.processotelematico.giustizia.it/tipi/atti\"", "\""
								+ CourtFilingUtils.actsNamespace + "\"");
					CourtFilingUtils.writeTextFile(fName, contents);
					SchemaTreeBuilder.parseInto(this.schemaModel, fName, false, false);
				} else {
					if (CourtFilingUtils.currentTypeCode.length() > 0) {
						String s;
						if ((s = CourtFilingUtils.readResourceAsString("parameters/"
										+ CourtFilingUtils.currentTypeCode + ".xml")).length() > 0) {
							SchemaTreeBuilder.loadFromText(this.schemaModel, s, false, true);
						}
					}
				}
			}
			// The step list is rebuilt from scratch, and goNext(null) shows the first step.
			this.shownSteps = 0;
			this.goNext(null);
		} catch (Throwable t) {
			// Any failure, checked or not, reaches the caller unwrapped.
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Rilancia l'eccezione ricevuta senza doverla dichiarare
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T lets a checked exception escape undeclared. The RuntimeException return
		// type lets callers write "throw".
		throw (T) thrown;
	}

	/**
     * Avvio dello schema indicato come modello di partenza
     *
	 * @param node
     * @param b
     * @param model
     * @param info
	 */
	public final void start(SchemaNode node, boolean b, SchemaTreeModel model, Object info) {
		// Works on a copy of the given subtree; sourceModel keeps a reference to the model it came
		// from.
		this.schemaModel = SchemaTreeBuilder.copyModel(node);
		this.schemaModel.sourceModel = model;
		this.state.source = (SchemaNode) this.schemaModel.getRoot();
		this.fromOutside = true;
		this.data = info;
		this.shownSteps = 0;
		this.goNext(null);
		// When Back is hidden, Cancel takes its place on the button bar.
		if (this.getCancelButton().isVisible() && this.getBackButton().isVisible() == false) {
			this.getCancelButton().setLocation(this.getBackButton().getX(),
							this.getBackButton().getY());
		}
	}

	/**
     * Recupera il modello di schema relativo al modulo corrente
     *
	 * @return oggetto relativo al modello di schema corrente.
	 */
	public final SchemaTreeModel getSchemaModel() {
		return this.schemaModel;
	}

}
