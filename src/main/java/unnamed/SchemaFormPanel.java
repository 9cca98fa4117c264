/*
 * Builds a Swing form for one page of an XML schema tree and keeps each generated component bound
 * to its schema node through the annotation's formComponent. load collects the nodes that belong
 * on the page with collectNodes and lays each one out at absolute coordinates through a shared
 * LayoutCursor. Along the way, getUiRow can apply override rows from
 * CourtFilingUtils.customWizTable, keyed by schema path, that rename, relabel, move, resize or
 * pre-fill a field. Choices whose branches hold at most one field each become radio buttons with
 * one branch panel per option; other choices end the page, and repeatable nodes become
 * RepeatableListField entries. After editing, validate checks the fields, updateChoices re-applies
 * enabled states, saveNode copies component values back into the annotations, and getNextFormNode
 * names the node that starts the next page.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;

import app.ui.CheckBoxField;
import app.ui.ComboBoxField;
import app.ui.DateField;
import app.ui.FieldLabel;
import app.ui.FormField;
import app.ui.FormPanel;
import app.ui.Latin9TextArea;
import app.ui.MaxLengthPatternField;
import app.ui.NumberField;
import app.ui.RadioField;
import app.ui.SmallButton;
import app.ui.TextLimitDocument;
import app.ui.UnlimitedDocument;

/**
 * Panel with a null layout, so every child carries explicit bounds; the fields and lookup lists
 * below are filled by load and by the add methods it drives.
 */
public final class SchemaFormPanel extends FormPanel {
    /**
     * Set by load to the last "-"-separated segment of the page heading, split on camel case and
     * capitalized.
     */
    public String title = "";
    /**
     * Width given to full-width fields, lists and headings; the constructor subtracts 30 for each
     * nesting level, so depth 0 gives 630, depth 1 gives 600 and depth 3 gives 540.
     */
    int panelWidth = 630;
    /**
     * Parent used for the search, fraction and lawyer dialogs and for nested lists; when it is
     * null those dialogs are built with their ownerless constructors.
     */
    Dialog owner = null;
    /**
     * Nesting level, passed on to each RepeatableListField so nested list editors can size their
     * own panels.
     */
    private int depth = 0;
    /**
     * Set when a list for a party role (Attore, Convenuto, Parte and so on) is laid out; validate
     * then asks the user to confirm the party data in insertion mode.
     */
    private boolean hasParties = false;
    private boolean pendingFlag = false;
    /**
     * When true, a choice whose options each count at most one field is laid out inline with
     * per-branch panels; otherwise every choice becomes a standalone ChoiceField that ends the
     * page.
     */
    private boolean useChoiceTabs = true;
    /**
     * Matched index by index with skippedNamespaces in isExcludedNode: a node is excluded only
     * when both its local name and its namespace equal the entries at the same position, so the
     * two arrays must keep the same length and order.
     */
    private String[] skippedNames =
            {"ContributoUnificato", "contributoUnificato", "domanda", "Soggetti", "titolo"};
    private String[] skippedNamespaces =
            {CourtFilingUtils.actsNamespace, "http://schemi.processotelematico.giustizia.it/siecic/esecuzioni/parte/v1", CourtFilingUtils.actsNamespace, CourtFilingUtils.actsNamespace, "http://schemi.processotelematico.giustizia.it/siecic/tipibase"};
    /**
     * Scrolled panel that holds every top-level component of the page; validate, getFormText and
     * the lawyer button all work on it.
     */
    private FormPanel contentPanel = null;
    /**
     * Node passed to load; updateChoices walks from its tree root, and key references and
     * duplicate checks are resolved against its trees.
     */
    private SchemaNode rootNode = null;
    /**
     * Node that should start the next page, computed at the end of load; null when nothing after
     * this page would collect any node.
     */
    private SchemaNode nextNode = null;
    /**
     * Page-only flag from load: when set, a repeatable root node is laid out as fields instead of
     * as a list, and validate requires the page to hold some text.
     */
    private boolean rootOnly = false;
    /**
     * Opaque source handed to collectKeyRefs when checkDuplicates gathers the values already in
     * use.
     */
    private Object dataSource = null;
    /**
     * Tree model into which selectLawyer loads the chosen lawyer's document.
     */
    SchemaTreeModel schemaTree = null;
    /**
     * Standalone ChoiceField that ends the page, with currentNode as its schema node;
     * getNextFormNode and validate use the pair to follow the selected branch.
     */
    private ChoiceField currentChoice = null;
    private SchemaNode currentNode = null;
    /**
     * ChoiceGroup entries for inline choices, created on first use; findChoiceGroup looks them up
     * by the identity of their ChoiceField.
     */
    private Vector choiceGroups = null;
    /**
     * Annotations whose combo items come from a key reference; refreshComboItems rebuilds their
     * lists from the current document.
     */
    private Vector keyRefFields = null;
    /**
     * Annotations bound to any identity constraint other than a key reference; checkDuplicates
     * compares their values with the values already present in the source tree.
     */
    private Vector uniqueFields = null;
    /**
     * Becomes true once the party confirmation in validate has been answered yes, so the question
     * is not repeated for this panel.
     */
    private boolean warned = false;

    /**
     * A depth of 0 or 1 takes one 30-pixel step off panelWidth; each further level takes another
     * 30.
     */
    public SchemaFormPanel(Dialog parent, int depth) {
        owner = parent;
        this.depth = depth;
        if (depth > 0)
            panelWidth -= 30;

        if (this.depth > 1)
            panelWidth -= (this.depth - 1) * 30;

        setBorder(BorderFactory.createRaisedBevelBorder());
    }

    /**
     * Builds a label whose text is split on camel case and capitalized; its width is the rendered
     * text width plus two spaces in the 12-point Dialog font, its height is 23, and required
     * labels are red. If construction throws, the error is shown and the label may come back null.
     */
    private static FieldLabel createLabel(String name, String text, int x, int y, boolean required) {
        FieldLabel L = null;

        try {
            L = new FieldLabel(CourtFilingUtils.capitalizeFirst(CourtFilingUtils.splitCamelCase(text)));
            L.setName(name);
            L.setFont(new Font("Dialog", Font.PLAIN, 12));
            L.setAlignmentX(Component.LEFT_ALIGNMENT);

            FontMetrics fontMetrics = L.getFontMetrics(L.getFont());
            // The two trailing spaces widen the bounds slightly beyond the text so the label is
            // measured with some slack.
            int textWidth = fontMetrics.stringWidth(L.getText() + "  ");
            L.setBounds(x, y, textWidth, 23);

            if (required)
                L.setForeground(Color.RED);
        } catch (Throwable e) {
            CourtFilingUtils.showError(e);
        }

        return L;
    }

    /**
     * Builds a 23-pixel-high single-line field that enforces maxLength, the special-character flag
     * and the regular-expression patterns given by the schema; the required flag is only stored
     * here and is checked later by validateComponent.
     */
    private static MaxLengthPatternField createTextField(String name, String defaultValue, int x, int y, int width, boolean required, int maxLength, boolean allowSpecialChars, Vector patterns) {
        MaxLengthPatternField F = null;

        try {
            F = new MaxLengthPatternField(maxLength, allowSpecialChars, patterns);
            F.setName(name);
            F.setFont(new Font("Dialog", Font.PLAIN, 12));
            F.setText(defaultValue);
            F.setBounds(x, y, width, 23);

            // The cast relies on the field's document being a TextLimitDocument; a limit of 0 or
            // less leaves whatever limit the field's constructor set.
            if (maxLength > 0) {
                ((TextLimitDocument) F.getDocument()).setMaxLength(maxLength);
            }

            F.required = required;
        } catch (Throwable e) {
            CourtFilingUtils.showError(e);
        }

        return F;
    }

    /**
     * Builds a word-wrapping text area with 20 columns and 5 rows; a height of 0 or less becomes
     * rows times 23, that is 115 pixels.
     */
    private static Latin9TextArea createTextArea(String name, String defaultValue, int x, int y, int width, int height, boolean required) {
        Latin9TextArea T = null;

        try {
            T = new Latin9TextArea();
            T.setName(name);
            T.setFont(new Font("Dialog", Font.PLAIN, 12));
            T.setColumns(20);
            T.setRows(5);
            T.setText(defaultValue);
            T.setLineWrap(true);
            T.setWrapStyleWord(true);
            if (height <= 0)
                height = T.getRows() * 23;

            T.setBounds(x, y, width, height);
            T.required = required;
            T.setDocument(new UnlimitedDocument(2000, false));
        } catch (Throwable e) {
            CourtFilingUtils.showError(e);
        }

        return T;
    }

    /**
     * Builds a 23-pixel numeric field that uses '.' and ',' as its two separator characters and
     * enforces fractionDigits and the inclusive min and max range.
     */
    private static NumberField createNumberField(String name, int x, int y, int width, boolean required, int fractionDigits, int min, int max) {
        NumberField nF = null;

        try {
            nF = new NumberField(fractionDigits, '.', ',', min, max);
            nF.setName(name);
            nF.setFont(new Font("Dialog", Font.PLAIN, 12));
            nF.setBounds(x, y, width, 23);
            nF.required = required;
        } catch (Throwable e) {
            CourtFilingUtils.showError(e);
        }

        return nF;
    }

    /**
     * The two strings go straight to the DateField constructor; addField passes the annotation's
     * minInclusiveDate and maxInclusiveDate here, and the field is 90 pixels wide on a Mac and 80
     * elsewhere, in a monospaced font.
     */
    private static DateField createDateField(String pattern, String format, String ID, int x, int y, boolean required) {
        DateField dF = null;

        try {
            dF = new DateField(pattern, format);
            dF.setName(ID);
            dF.setFont(new Font("Monospaced", Font.PLAIN, 12));

            int fieldWidth = CourtFilingUtils.isMac ? 90 : 80;
            dF.setBounds(x, y, fieldWidth, 23);
            dF.required = required;
        } catch (Throwable e) {
            CourtFilingUtils.showError(e);
        }

        return dF;
    }

    /**
     * The visible items come from displayTexts when present, otherwise from values; both vectors
     * are kept on the combo, so an item's index maps to its stored value. A negative selection
     * leaves no item selected, and selection is only set when the list holds items.
     */
    private static ComboBoxField createComboBox(String name, int x, int y, int width, Vector values, Vector displayTexts, int selected, boolean required) {
        ComboBoxField cBox = null;

        try {
            if (displayTexts != null) {
                cBox = new ComboBoxField(displayTexts);
            } else if (values != null) {
                cBox = new ComboBoxField(values);
            } else {
                cBox = new ComboBoxField();
            }

            cBox.values = values;
            cBox.displayTexts = displayTexts;
            cBox.setName(name);
            cBox.setFont(new Font("Dialog", Font.PLAIN, 12));
            cBox.setBounds(x, y, width, 23);
            cBox.required = required;
            if (cBox.getItemCount() > 0) {
                if (selected >= 0) {
                    cBox.setSelectedIndex(selected);
                } else {
                    cBox.setSelectedIndex(-1);
                }
            }
        } catch (Throwable e) {
            CourtFilingUtils.showError(e);
        }

        return cBox;
    }

    /**
     * Builds an unselected check box whose text is split on camel case and capitalized, 23 pixels
     * high.
     */
    private static CheckBoxField createCheckBox(String name, String label, int x, int y, int width) {
        CheckBoxField chk = null;

        try {
            chk = new CheckBoxField();
            chk.setName(name);
            chk.setSelected(false);
            chk.setFont(new Font("Dialog", Font.PLAIN, 12));
            chk.setText(CourtFilingUtils.capitalizeFirst(CourtFilingUtils.splitCamelCase(label)));
            chk.setBounds(x, y, width, 23);
        } catch (Throwable e) {
            CourtFilingUtils.showError(e);
        }

        return chk;
    }

    /**
     * Builds an unselected radio button; unlike the check box, its label is only split on camel
     * case and is not capitalized.
     */
    static RadioField createRadioButton(String name, String label, int x, int y, int width) {
        RadioField rdb = null;

        try {
            rdb = new RadioField();
            rdb.setName(name);
            rdb.setSelected(false);
            rdb.setFont(new Font("Dialog", Font.PLAIN, 12));
            rdb.setText(CourtFilingUtils.splitCamelCase(label));
            rdb.setBounds(x, y, width, 23);
        } catch (Throwable e) {
            CourtFilingUtils.showError(e);
        }

        return rdb;
    }

    /**
     * Re-applies enabled states after a flag or the data changes: the whole tree is enabled first,
     * then each inline choice group that is forced or enabled, has a selection and is not required
     * gets its selected branch disabled again. The forced mark is cleared afterwards, so it only
     * affects one pass.
     */
    public final void updateChoices() {
        this.enableTree((SchemaNode) rootNode.getRoot());
        if (choiceGroups != null && this.choiceGroups.size() > 0) {
            for (int n = 0; n < this.choiceGroups.size(); ++n) {
                ChoiceGroup C = (ChoiceGroup) this.choiceGroups.elementAt(n);
                // The test reduces to forced or enabled; a required choice keeps its branch
                // enabled.
                if ((C.forced || !C.forced && C.choiceField.isEnabled()) && C.choiceField.getSelectedIndex() >= 0 && !C.choiceField.isRequired()) {
                    this.setChoiceBranchEnabled(C.choiceField, false);
                }

                if (C.forced) {
                    C.choiceField.setForced(false);
                }
            }
        }

    }

    /**
     * Enables a node and works down the tree; list nodes, which have nestedModels, are enabled but
     * not entered, because their rows live in separate models.
     */
    private void enableTree(SchemaNode node) {
        if (node != null) {
            this.setNodeEnabled(node, true);
            int n;
            if (node.nestedModels == null) {
                // An inline flag node whose value is null or false keeps its own component enabled
                // but has its attributes and whole subtree disabled; choice nodes are exempt, and
                // their children are enabled recursively.
                if (node.nodeKind != NodeKind.tnModelGrChoice && SchemaTreeBuilder.isInlineNode(node) && (node.annotation.value == null || !(Boolean) node.annotation.value)) {
                    setAttributesEnabled(node, false);

                    for (n = 0; n < node.getChildCount(); ++n) {
                        this.setSubtreeEnabled((SchemaNode) node.getChildAt(n), false);
                    }

                } else {
                    for (n = 0; n < node.getChildCount(); ++n) {
                        this.enableTree((SchemaNode) node.getChildAt(n));
                    }

                }
            }
        }
    }

    /**
     * Gives the same state to a node and all its descendants, stopping below list nodes just as
     * enableTree does.
     */
    private void setSubtreeEnabled(SchemaNode node, boolean state) {
        if (node != null) {
            this.setNodeEnabled(node, state);
            int n;
            if (node.nestedModels == null) {
                for (n = 0; n < node.getChildCount(); ++n) {
                    this.setSubtreeEnabled((SchemaNode) node.getChildAt(n), state);
                }

            }
        }
    }

    /**
     * Applies the state to the node's component, except for the rito combo and the ruolo and
     * oggetto combos on their fixed paths, which stay disabled whatever state is asked for.
     * Attributes follow at the end.
     */
    private void setNodeEnabled(SchemaNode node, boolean state) {
        if (node.annotation.formComponent != null) {
            if (node.annotation.formComponent instanceof ComboBoxField) {
                String name = ((Component) node.annotation.formComponent).getName();
                if (!isRitoName(name) && !isRuoloAttribute(((Component) node.annotation.formComponent).getName(), node.defaultPath) && !isOggettoField(((Component) node.annotation.formComponent).getName(), node.defaultPath)) {
                    ((Component) node.annotation.formComponent).setEnabled(state);
                } else {
                    ((Component) node.annotation.formComponent).setEnabled(false);
                }
            } else {
                ((Component) node.annotation.formComponent).setEnabled(state);
            }

            // For a list node, the path plus "/estable" tells whether this is the lawyer list
            // outside AnagraficaCostituzione; its enabled state is then published through
            // CourtFilingUtils.lawyerSectionEnabled.
            if (node.nestedModels != null) {
                String uiPath = ((SchemaNode) node.userData).defaultPath;
                if (uiPath != null && uiPath.length() > 0) {
                    uiPath = uiPath + "/estable";
                }

                if (uiPath != null && uiPath.endsWith("pt:Soggetti/pt:Avvocato/estable") && !uiPath.endsWith("pt:AnagraficaCostituzione/pt:Soggetti/pt:Avvocato/estable")) {
                    CourtFilingUtils.lawyerSectionEnabled = state;
                }
            }
        }

        setAttributesEnabled(node, state);
    }

    /**
     * Applies the state to every attribute control of the node, keeping rito combos and ruolo
     * combos on their fixed paths disabled; for attributes the ruolo path is read from the combo's
     * nodePath, which addField sets.
     */
    private static void setAttributesEnabled(SchemaNode node, boolean state) {
        if (node.allAttributes != null && node.allAttributes.size() > 0) {
            for (int n = 0; n < node.allAttributes.size(); ++n) {
                AttributeDecl attr;
                if ((attr = (AttributeDecl) node.allAttributes.elementAt(n)).formComponent != null) {
                    if (attr.formComponent instanceof ComboBoxField) {
                        String name = ((Component) attr.formComponent).getName();
                        if (isRitoName(name) || isRuoloAttribute(((Component) attr.formComponent).getName(), (String) ((ComboBoxField) attr.formComponent).nodePath)) {
                            ((Component) attr.formComponent).setEnabled(false);
                            continue;
                        }
                    }

                    ((Component) attr.formComponent).setEnabled(state);
                }
            }

        }
    }

    /**
     * Adds a label at the cursor and moves the cursor down by delta; with null or empty text
     * nothing is added, the cursor stays put and null is returned.
     */
    private FieldLabel addLabel(JComponent panel, String fieldId, String text, LayoutCursor layout, int delta) {
        FieldLabel L = null;
        if (text != null && text.length() > 0) {
            L = createLabel(fieldId, text, layout.x[0], layout.y[0], false);
            panel.add(L);
            layout.y[0] += delta;
        }

        return L;
    }

    /**
     * Places a label at the cursor and the text field one label height, 23 pixels, below it; the
     * cursor itself is not moved here, because addField advances it. Some well-known field names
     * adjust the limits: codicefiscale gets 16 characters, cap 5 and provincia 2, and these plus
     * nome, denominazione, cognome, localita and nazione allow special characters.
     */
    private MaxLengthPatternField addTextField(JComponent panel, String fieldId, String text, String defaultValue, LayoutCursor position, int width, boolean required, int maxLength, boolean allowSpecialChars, Vector patterns) {
        FieldLabel L = createLabel("lb" + fieldId, text, position.x[0], position.y[0], required);
        panel.add(L);
        if (fieldId != null && fieldId.length() > 0) {
            String lowerID;
            if ((lowerID = fieldId.toLowerCase()).equals("codicefiscale")) {
                maxLength = 16;
                allowSpecialChars = true;
            } else if (lowerID.equals("nome")) {
                allowSpecialChars = true;
            } else if (!lowerID.equals("denominazione") && !lowerID.equals("cognome")) {
                if (lowerID.equals("cap")) {
                    maxLength = 5;
                    allowSpecialChars = true;
                } else if (lowerID.equals("localita")) {
                    allowSpecialChars = true;
                } else if (lowerID.equals("provincia")) {
                    maxLength = 2;
                    allowSpecialChars = true;
                } else if (lowerID.equals("nazione")) {
                    allowSpecialChars = true;
                }
            } else {
                allowSpecialChars = true;
            }
        }

        // The field is tied to its label through linkedComponent, which the label color updates
        // and the debug listeners use.
        MaxLengthPatternField T = createTextField(fieldId, defaultValue, position.x[0], position.y[0] + L.getHeight(), width, required, maxLength, allowSpecialChars, patterns);
        T.linkedComponent = L;
        panel.add(T);
        return T;
    }

    /**
     * Places a label and, one label height below it, a number field with the given digits and
     * range; the cursor is left for the caller to advance.
     */
    private NumberField addNumberField(JComponent panel, String fieldId, String text, String defaultValue, LayoutCursor position, int width, boolean required, int fractionDigits, int min, int max) {
        FieldLabel L = createLabel("lb" + fieldId, text, position.x[0], position.y[0], required);
        panel.add(L);
        NumberField N = createNumberField(fieldId, position.x[0], position.y[0] + L.getHeight(), width, required, fractionDigits, min, max);
        N.linkedComponent = L;
        panel.add(N);
        return N;
    }

    /**
     * Places a label and a combo one label height below it, with up to 12 visible rows; the combo
     * starts with no selection.
     */
    private ComboBoxField addComboBox(JComponent panel, String name, String text, LayoutCursor flow, int width, Vector values, Vector displayTexts, int selected, boolean required) {
        FieldLabel L = createLabel("lb" + name, text, flow.x[0], flow.y[0], required);
        panel.add(L);
        ComboBoxField cB = createComboBox(name, flow.x[0], flow.y[0] + L.getHeight(), width, values, displayTexts, -1, required);
        cB.setMaximumRowCount(12);
        cB.linkedComponent = L;
        panel.add(cB);
        return cB;
    }

    private CheckBoxField addCheckBox(JComponent panel, String name, String text, LayoutCursor flow, int width) {
        CheckBoxField chk = createCheckBox(name, text, flow.x[0], flow.y[0], width);
        panel.add(chk);
        return chk;
    }

    /**
     * Lays out a repeatable node as a 110-pixel list with a caption label above it, registers the
     * list as the node's form component and fills the rows from the node's nested models. Choice
     * nodes take their caption from getChoiceName, sequence and all groups from their own
     * documentation or from the parent model, and other nodes add their documentation in
     * parentheses.
     */
    private RepeatableListField addRepeatableField(JComponent targetPanel, SchemaNode node, LayoutCursor flow) {
        String uiName = node.localName;
        String caption = null;
        switch (node.nodeKind) {
            case tnModelGrChoice:
                uiName = getChoiceName(node);
                break;
            case tnModelGrSequence:
            case tnModelGrAll:
                if (node.documentation != null && node.documentation.length() > 0) {
                    uiName = node.documentation;
                } else {
                    SchemaNode parentModelNode = (SchemaNode) ((SchemaNode) node.userData).getParent();
                    uiName = parentModelNode.localName;
                    if (parentModelNode.documentation != null && parentModelNode.documentation.length() > 0) {
                        uiName = parentModelNode.documentation;
                    }
                }
                break;
            default:
                if (node.documentation != null && node.documentation.length() > 0) {
                    caption = uiName + " (" + node.documentation + ")";
                }
                break;
        }

        // For a Parte under AnagraficaCostituzione, the full XPath is used instead when it shows
        // the list belongs to SostituzioneCreditore/ModificheAnagrafica, so that case can have
        // override rows of its own.
        String uiPath = ((SchemaNode) node.userData).defaultPath;
        if (uiPath != null && uiPath.endsWith("/pt:AnagraficaCostituzione/pt:Partecipanti/pt:Parte")) {
            String fullPath = SchemaTreeBuilder.getFullXPath(node, true, false);
            if (fullPath != null && fullPath.endsWith("/SostituzioneCreditore/pt:ModificheAnagrafica/pt:Partecipanti/pt:Parte")) {
                uiPath = fullPath;
            }
        }

        // Override rows for lists are looked up under the node path plus "/estable", a key
        // distinct from the element's own path.
        if (uiPath != null && uiPath.length() > 0) {
            uiPath = uiPath + "/estable";
        }

        String[] captionOverride = new String[1];
        String[] tooltipOverride = new String[1];
        String[] spacingOverride = new String[1];
        if (getUiRow(uiPath, null, captionOverride, tooltipOverride, spacingOverride, null, null, null, null, null, null) >= 0) {
            if (captionOverride[0] != null && captionOverride[0].length() > 0) {
                uiName = captionOverride[0];
            }

            applySpacing(targetPanel, spacingOverride, flow);
        }

        // For siecic acts the two participant Parte lists are capped at one row whatever the
        // schema's maxOccurs says.
        int listMaxOccurs = node.maxOccurs;
        if (CourtFilingUtils.siecicAct && uiPath != null && (uiPath.endsWith("/pt:AnagraficaProcedimento/pt:Partecipanti/pt:Parte/estable") || uiPath.endsWith("/pt:AnagraficaCostituzione/pt:Partecipanti/pt:Parte/estable"))) {
            listMaxOccurs = 1;
        }

        // Any of these party role lists marks the page as holding parties, which makes validate
        // ask for a confirmation.
        if (uiPath != null && (uiPath.endsWith("pt:Partecipanti/pt:Attore/estable") || uiPath.endsWith("pt:Partecipanti/pt:Convenuto/estable") || uiPath.endsWith("pt:Partecipanti/pt:Chiamato/estable") || uiPath.endsWith("pt:Partecipanti/pt:Parte/estable") || uiPath.endsWith("pt:Partecipanti/pt:ControParte/estable") || uiPath.endsWith("pt:Partecipanti/pt:Altro/estable"))) {
            this.hasParties = true;
        }

        // The benePignorato list is made mandatory by raising minOccurs on the node itself, so
        // validateComponent later demands at least one row.
        if (uiPath != null && uiPath.endsWith("siecic/esecuzioni/introduttivi/v1/at:RiferimentoPartecipante/benePignorato/estable")) {
            node.minOccurs = 1;
        }

        if (caption == null) {
            caption = uiName;
        }

        uiName = CourtFilingUtils.capitalizeFirst(CourtFilingUtils.splitCamelCase(uiName));
        caption = CourtFilingUtils.capitalizeFirst(CourtFilingUtils.splitCamelCase(caption));
        // The label advances the cursor by 20 and is then widened to the full panel width so long
        // captions are not clipped.
        FieldLabel L = this.addLabel(targetPanel, "", caption + ":", flow, 20);
        L.setToolTipText(CourtFilingUtils.wrapHtml(caption, 90));
        RepeatableListField list = new RepeatableListField(this.owner, this.depth, node, uiName, listMaxOccurs);
        L.setBounds(L.getX(), L.getY(), this.panelWidth, L.getHeight());
        if (list.isRequired()) {
            L.setForeground(Color.RED);
        }

        list.linkedComponent = L;
        // The list sits below its label and the cursor moves past its 110 pixels plus 5 pixels of
        // gap.
        list.setBounds(flow.x[0], flow.y[0], this.panelWidth, 110);
        flow.y[0] += list.getHeight() + 5;
        list.setColumnNames(new String[]{uiName});
        targetPanel.add(list);
        // With the list as formComponent, saveNode stores only the list's value for this node and
        // does not descend into it.
        node.annotation.formComponent = list;
        if (tooltipOverride[0] != null && tooltipOverride[0].length() > 0) {
            list.setToolTipText(tooltipOverride[0]);
        }

        if (CourtFilingUtils.debugMode) {
            L.nodePath = uiPath;
            L.addMouseListener(new FieldMouseListener(this));
        }

        // An empty nestedModels vector marks the node as a list even before any row exists, which
        // enableTree, setSubtreeEnabled and saveNode rely on.
        if (node.nestedModels == null) {
            node.nestedModels = new Vector();
        }

        // Rows beyond the cap are dropped from the node itself; for example three nested models
        // with a cap of 1 keep only the first. Each remaining row is labelled with its model
        // root's valueSummary.
        if (node.nestedModels != null && node.nestedModels.size() > 0) {
            if (listMaxOccurs > 0 && node.nestedModels.size() > listMaxOccurs) {
                node.nestedModels.setSize(listMaxOccurs);
            }

            String[] values = new String[node.nestedModels.size()];

            for (int n = 0; n < node.nestedModels.size(); ++n) {
                values[n] = ((SchemaNode) ((SchemaTreeModel) node.nestedModels.elementAt(n)).getRoot()).valueSummary;
            }

            list.setItemLabels(values);
        }

        return list;
    }

    /**
     * Puts the text on the system clipboard with no owner; a null text does nothing.
     */
    static void copyToClipboard(String text) {
        if (text != null) {
            StringSelection clipboard = new StringSelection(text);
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Clipboard clipboardBuffer;
            (clipboardBuffer = toolkit.getSystemClipboard()).setContents(clipboard, null);
        }
    }

    // Reads the layout overrides configured for a path; each buffer gets its column, "-" meaning none.
    private static int getUiRow(String uiPath, String[] nameBuffer, String[] captionBuffer, String[] tooltipBuffer, String[] spacingBuffer, int[] leftMarginBuffer, int[] widthBuffer, int[] heightBuffer, int[] lengthBuffer, String[] optionBuffer, String[] defaultBuffer) {
        // Every buffer is reset first, null for strings and 0 for numbers, so a path without a row
        // leaves the caller with defaults; callers pass null for columns they do not need.
        if (nameBuffer != null && nameBuffer.length > 0) {
            nameBuffer[0] = null;
        }

        if (captionBuffer != null && captionBuffer.length > 0) {
            captionBuffer[0] = null;
        }

        if (tooltipBuffer != null && tooltipBuffer.length > 0) {
            tooltipBuffer[0] = null;
        }

        if (spacingBuffer != null && spacingBuffer.length > 0) {
            spacingBuffer[0] = null;
        }

        if (leftMarginBuffer != null && leftMarginBuffer.length > 0) {
            leftMarginBuffer[0] = 0;
        }

        if (widthBuffer != null && widthBuffer.length > 0) {
            widthBuffer[0] = 0;
        }

        if (heightBuffer != null && heightBuffer.length > 0) {
            heightBuffer[0] = 0;
        }

        if (lengthBuffer != null && lengthBuffer.length > 0) {
            lengthBuffer[0] = 0;
        }

        if (optionBuffer != null && optionBuffer.length > 0) {
            optionBuffer[0] = null;
        }

        if (defaultBuffer != null && defaultBuffer.length > 0) {
            defaultBuffer[0] = null;
        }

        // The row index in customWizTable is negative when the path has no row; columns 2 to 10 of
        // that row hold caption, tooltip, spacing, left margin, width, height, length, option and
        // default.
        int row = CourtFilingUtils.findCustomWizRow(uiPath);
        if (row >= 0) {
            String position;
            if ((position = (String) ((ArrayList) CourtFilingUtils.customWizTable.get(2)).get(row)) != null && !position.equals("-")) {
                int prefixLen;
                // A caption cell can carry "name@@caption": for example "codice@@Codice fiscale"
                // gives name "codice" and caption "Codice fiscale", while a cell without "@@" is
                // all caption.
                if ((prefixLen = position.indexOf("@@")) >= 0) {
                    if (nameBuffer != null && nameBuffer.length > 0) {
                        nameBuffer[0] = position.substring(0, prefixLen).trim();
                    }

                    position = position.substring(prefixLen + 2).trim();
                }

                if (captionBuffer != null && captionBuffer.length > 0) {
                    captionBuffer[0] = position;
                }
            }

            String tooltipText;
            if ((tooltipText = (String) ((ArrayList) CourtFilingUtils.customWizTable.get(3)).get(row)) != null && !tooltipText.equals("-") && tooltipBuffer != null && tooltipBuffer.length > 0) {
                tooltipBuffer[0] = tooltipText;
            }

            String spacingCommand;
            if ((spacingCommand = (String) ((ArrayList) CourtFilingUtils.customWizTable.get(4)).get(row)) != null && !spacingCommand.equals("-") && spacingBuffer != null && spacingBuffer.length > 0) {
                spacingBuffer[0] = spacingCommand;
            }

            String leftMarginText;
            // Numeric cells that do not parse, or that parse to 0 or less, leave the buffer at 0,
            // which callers read as no override.
            if ((leftMarginText = (String) ((ArrayList) CourtFilingUtils.customWizTable.get(5)).get(row)) != null && !leftMarginText.equals("-")) {
                int leftMargin = 0;

                try {
                    leftMargin = new Integer(leftMarginText);
                } catch (Exception exx) {
                    ;
                }

                if (leftMargin > 0 && leftMarginBuffer != null && leftMarginBuffer.length > 0) {
                    leftMarginBuffer[0] = leftMargin;
                }
            }

            String widthText;
            if ((widthText = (String) ((ArrayList) CourtFilingUtils.customWizTable.get(6)).get(row)) != null && !widthText.equals("-")) {
                int controlWidth = 0;

                try {
                    controlWidth = new Integer(widthText);
                } catch (Exception exx) {
                    ;
                }

                if (controlWidth > 0 && widthBuffer != null && widthBuffer.length > 0) {
                    widthBuffer[0] = controlWidth;
                }
            }

            String heightText;
            if ((heightText = (String) ((ArrayList) CourtFilingUtils.customWizTable.get(7)).get(row)) != null && !heightText.equals("-")) {
                int fieldHeight = 0;

                try {
                    fieldHeight = new Integer(heightText);
                } catch (Exception exx) {
                    ;
                }

                if (fieldHeight > 0 && heightBuffer != null && heightBuffer.length > 0) {
                    heightBuffer[0] = fieldHeight;
                }
            }

            String lengthText;
            if ((lengthText = (String) ((ArrayList) CourtFilingUtils.customWizTable.get(8)).get(row)) != null && !lengthText.equals("-")) {
                int maxLength = 0;

                try {
                    maxLength = new Integer(lengthText);
                } catch (Exception exx) {
                    ;
                }

                if (maxLength > 0 && lengthBuffer != null && lengthBuffer.length > 0) {
                    lengthBuffer[0] = maxLength;
                }
            }

            String optionText;
            if ((optionText = (String) ((ArrayList) CourtFilingUtils.customWizTable.get(9)).get(row)) != null && !optionText.equals("-") && optionBuffer != null && optionBuffer.length > 0) {
                optionBuffer[0] = optionText;
            }

            String defaultText;
            if ((defaultText = (String) ((ArrayList) CourtFilingUtils.customWizTable.get(10)).get(row)) != null && !defaultText.equals("-") && defaultBuffer != null && defaultBuffer.length > 0) {
                defaultBuffer[0] = defaultText;
            }
        }

        return row;
    }

    /**
     * Applies a spacing cell to the cursor: "*" moves the cursor to 23 pixels above the last added
     * component, and any other text is parsed as a signed pixel offset added to y, with unparsable
     * text adding 0.
     */
    private static void applySpacing(JComponent panel, String[] spacingBuffer, LayoutCursor position) {
        if (spacingBuffer != null && spacingBuffer.length > 0 && spacingBuffer[0] != null && spacingBuffer[0].length() > 0) {
            // A field added with addTextField sits 23 pixels below its label, so "*" brings the
            // cursor back to that label's row; a field at y 233 puts the cursor at 210, and with a
            // left margin override the next field lands beside it.
            if (spacingBuffer[0].equals("*")) {
                int prevComponentNo = panel.getComponentCount() - 1;
                Component prevComponent;
                if (prevComponentNo >= 0 && prevComponentNo < panel.getComponentCount() && (prevComponent = panel.getComponent(prevComponentNo)) != null) {
                    position.y[0] = prevComponent.getY() - 23;
                }

                return;
            }

            int spacingValue = 0;

            try {
                spacingValue = new Integer(spacingBuffer[0]);
            } catch (Exception exx) {
                ;
            }

            position.y[0] += spacingValue;
        }
    }

    /**
     * Makes the sibling "nome" text field required, with a red label, when the legal form combo's
     * value is PFI, and optional with a black label otherwise; it searches the combo's own
     * container and uses the first match.
     */
    private static void updateNameRequired(ActionEvent e) {
        ComboBoxField F;
        if ((F = (ComboBoxField) e.getSource()) != null) {
            MaxLengthPatternField foundText = null;
            Container container = F.getParent();

            for (int y = 0; y < container.getComponentCount(); ++y) {
                if (container.getComponent(y) instanceof MaxLengthPatternField) {
                    MaxLengthPatternField F2;
                    if ((F2 = (MaxLengthPatternField) container.getComponent(y)).getName().toLowerCase().equals("nome")) {
                        foundText = F2;
                        break;
                    }
                }
            }

            if (foundText != null) {
                String fCode;
                if ((fCode = F.getValue()) != null && fCode.equals("PFI")) {
                    foundText.required = true;
                    FieldLabel L;
                    if ((L = (FieldLabel) foundText.linkedComponent) != null) {
                        L.setForeground(Color.RED);
                    }
                } else {
                    foundText.required = false;
                    FieldLabel L;
                    if ((L = (FieldLabel) foundText.linkedComponent) != null) {
                        L.setForeground(Color.BLACK);
                    }
                }
            }

        }
    }

    /**
     * Case-insensitive test for the rito combo, which setNodeEnabled and setAttributesEnabled keep
     * disabled.
     */
    private static boolean isRitoName(String fieldName) {
        if (fieldName.toLowerCase().equals("rito")) {
            return true;
        }
        return false;
    }

    /**
     * True only for a field named valorecausa, in any case, on the AttoIntroduttivo/ValoreCausa
     * path; getComponentValue then copies its text into the session.
     */
    private static boolean isValoreCausa(String fieldName, String nodePath) {
        if (nodePath != null && fieldName.toLowerCase().equals("valorecausa") && nodePath.endsWith("/pt:AttoIntroduttivo/pt:ValoreCausa")) {
            return true;
        }
        return false;
    }

    /**
     * Matches a ruolo field on one of four fixed path endings; such combos stay disabled and their
     * displayed text is saved to CourtFilingUtils.ruoloDescription.
     */
    private static boolean isRuoloAttribute(String fieldName, String nodePath) {
        if (nodePath != null && fieldName.toLowerCase().equals("ruolo") && (nodePath.endsWith("/pt:AttoIntroduttivo/pt:destinazione/attr:ruolo") || nodePath.endsWith("/pt:AttoProcedimento/pt:procedimento/attr:ruolo") || nodePath.endsWith("atti/CorsoCausa/AttoDelega/riferimentoCausa/attr:ruolo") || nodePath.endsWith("atti/CorsoCausa/AttoDelega/destinazione/attr:ruolo"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches the oggetto field of AttoIntroduttivo, whose code and description getComponentValue
     * saves to the session.
     */
    private static boolean isOggettoField(String fieldName, String nodePath) {
        if (nodePath != null && fieldName.toLowerCase().equals("oggetto") && nodePath.endsWith("/pt:AttoIntroduttivo/pt:Oggetto")) {
            return true;
        }

        return false;
    }

    /**
     * Case-insensitive test for ufficio fields, whose options addField rebuilds from the office
     * list.
     */
    private static boolean isUfficioName(String fieldName) {
        if (fieldName.toLowerCase().equals("ufficio")) {
            return true;
        }
        return false;
    }

    /**
     * Builds the control for one typed element or attribute, applies its override row, binds it to
     * the annotation, loads the current value and advances the cursor by the field's vertical
     * step. Key references become combos of referenced ids; other types pick a number, date, check
     * box, combo, text area or text field. A required value with no control and no value throws
     * SchemaError.
     */
    private Component addField(JComponent targetPanel, String uiPath, String namespace, String fieldName, String fieldLabel, boolean required, SchemaAnnotation annotation, LayoutCursor flow) {
        Component returnedItem = null;
        // Without an explicit label the annotation's documentation is used, and it ends up in
        // parentheses after the field name.
        if (fieldLabel == null || fieldLabel.length() == 0) {
            fieldLabel = annotation.documentation;
        }

        // Generic schema descriptions of amounts are dropped so the caption is just the field
        // name, and the long tax code description is replaced with a shorter one.
        switch (annotation.dataType) {
            case tpCurrency:
            case tpFloat:
            case tpDouble:
            case tpDecimal:
                if (fieldLabel != null && fieldLabel.length() > 0) {
                    if (fieldLabel.toLowerCase().equals("formato numerico accettato per l'indicazione di tutti gli importi")) {
                        fieldLabel = "";
                    }

                    if (fieldLabel.toLowerCase().equals("specifica di un importo")) {
                        fieldLabel = "";
                    }
                }
                break;
            default:
                if (fieldLabel != null && fieldLabel.length() > 0 && fieldLabel.toLowerCase().equals("codice fiscale, utilizzato per definire ed all'occorrenza identificare univocamente un soggetto coinvolto nel procedimento.")) {
                    fieldLabel = "utilizzato per definire o identificare univocamente un soggetto coinvolto nel procedimento";
                }
                break;
        }

        // These counters and lot numbers are typed as strings in the schema but are edited as
        // integers; the annotation itself is changed, so later layouts of the same node also see
        // tpInt.
        if (annotation.dataType == DataType.tpString && uiPath != null && (uiPath.equals("siecic/esecuzioni/introduttivi/v1/pt:AttoIntroduttivo/CronologicoPignoramento") || uiPath.equals("siecic/eventi/evt:avvisoVendita/attr:lotto") || uiPath.equals("siecic/eventi/evt:verbaleAggiudicazione/attr:lotto") || uiPath.equals("siecic/eventi/evt:depositoPrezzo/attr:lotto") || uiPath.equals("siecic/eventi/evt:istanzaRevocaDecadenzaAggiudicatario/attr:lotto") || uiPath.equals("siecic/esecuzioni/delegato/v1/pt:AttoProcedimento/lotto"))) {
            annotation.dataType = DataType.tpInt;
            annotation.fractionDigits = 0;
        }

        // For example field "importo" with label "in euro" gives the caption "importo (in euro)".
        String caption = fieldName;
        if (fieldLabel != null && fieldLabel.length() > 0) {
            caption = caption + " (" + fieldLabel + ")";
        }

        String uiName = fieldName;
        String tooltipText = "";
        String defaultVal = null;
        int searchOption = 0;
        int previousX = -1;
        // Defaults before overrides: text controls span the panel width, numbers are 150 pixels
        // wide, and each field takes 50 pixels of vertical space.
        int fieldWidth = this.panelWidth;
        int numberWidth = 150;
        int fieldVerticalSpacing = 50;
        int maxLength = annotation.length;
        if (annotation.simpleTypeName != null && annotation.simpleTypeName.toLowerCase().equals("codicefiscale")) {
            caption = "Codice fiscale";
        }

        String[] nameOverride = new String[1];
        String[] captionOverride = new String[1];
        String[] tooltipOverride = new String[1];
        String[] spacingOverride = new String[1];
        int[] leftOverride = new int[1];
        int[] widthOverride = new int[1];
        int[] heightOverride = new int[1];
        int[] lengthOverride = new int[1];
        String[] optionOverride = new String[1];
        String[] defaultOverride = new String[1];
        // The override row can replace the component name, caption and tooltip, shift the cursor,
        // move the field to a left margin, set widths and maximum length, ask for a search button
        // with option "cerca" and give a default value.
        if (getUiRow(uiPath, nameOverride, captionOverride, tooltipOverride, spacingOverride, leftOverride, widthOverride, heightOverride, lengthOverride, optionOverride, defaultOverride) >= 0) {
            if (nameOverride[0] != null && nameOverride[0].length() > 0) {
                uiName = nameOverride[0];
            }

            if (captionOverride[0] != null && captionOverride[0].length() > 0) {
                caption = captionOverride[0];
            }

            if (tooltipOverride[0] != null && tooltipOverride[0].length() > 0) {
                tooltipText = tooltipOverride[0];
            }

            applySpacing(targetPanel, spacingOverride, flow);
            // The original x is kept in previousX and restored once the field is placed, so only
            // this field moves to the override margin.
            if (leftOverride[0] > 0) {
                previousX = flow.x[0];
                flow.x[0] = leftOverride[0];
            }

            if (widthOverride[0] > 0) {
                fieldWidth = widthOverride[0];
                numberWidth = widthOverride[0];
            }

            if (lengthOverride[0] > 0) {
                maxLength = lengthOverride[0];
            }

            if (optionOverride[0] != null && optionOverride[0].length() > 0 && optionOverride[0].equals("cerca")) {
                searchOption = 1;
            }

            // The default is applied further down and only when the annotation has no value yet.
            if (defaultOverride[0] != null && defaultOverride[0].length() > 0) {
                defaultVal = defaultOverride[0];
            }
        }

        Vector keyRefValues = new Vector();
        IdentityConstraintKind constrainedType;
        // resolveKeyRef fills keyRefValues with the referenced ids and descriptions; for a key
        // reference the field becomes a combo whose stored values are the ids and whose items are
        // the descriptions, preceded by an empty entry when the field is optional.
        if ((constrainedType = SchemaTreeBuilder.resolveKeyRef(annotation, this.rootNode, keyRefValues)) == IdentityConstraintKind.icKeyRef) {
            if (this.keyRefFields == null) {
                this.keyRefFields = new Vector();
            }

            this.keyRefFields.add(annotation);
            Vector rowIds = new Vector();
            Vector contextPath = new Vector();
            if (!required) {
                rowIds.add("");
                contextPath.add("");
            }

            // Without a name override the caption is cleared, so the label can be built from the
            // names of the referenced elements instead.
            if (uiName.equals(fieldName)) {
                caption = "";
            }

            String refName = "";

            // Collects the distinct local names of the referenced elements joined by " / "; owners
            // Parte, Parte and Avvocato give "Parte / Avvocato", and a name already contained in
            // the text is skipped.
            for (int n = 0; n < keyRefValues.size(); ++n) {
                SchemaReference k = (SchemaReference) keyRefValues.elementAt(n);
                rowIds.add(k.id);
                contextPath.add(k.description);
                String boundItem;
                if (k.annotation != null && k.annotation.owner != null && (boundItem = k.annotation.owner.localName) != null && boundItem.length() > 0 && !refName.contains(boundItem)) {
                    if (refName != null && refName.length() > 0) {
                        refName = refName + " / ";
                    }

                    refName = refName + boundItem;
                }
            }

            // A caption wins; otherwise the combo is named after the referenced elements and the
            // label shows them in parentheses, for example "(Parte / Avvocato)".
            if (caption != null && caption.length() > 0) {
                refName = caption;
            } else if (refName != null && refName.length() > 0) {
                String refCaption;
                uiName = refCaption = CourtFilingUtils.capitalizeFirst(refName);
                refName = "(" + refCaption + ")";
            }

            returnedItem = this.addComboBox(targetPanel, uiName, refName, flow, fieldWidth, rowIds, contextPath, -1, required);
        } else {
            // Keys and unique constraints are remembered for checkDuplicates.
            if (constrainedType != IdentityConstraintKind.icNone) {
                if (this.uniqueFields == null) {
                    this.uniqueFields = new Vector();
                }

                this.uniqueFields.add(annotation);
            }

            // The options for a movable asset type are rebuilt from beniMobiliTable: column 0
            // gives the id in upper case, column 1 the label, shown as "id - label", with a
            // leading empty entry when the field is optional.
            if (uiPath != null && uiPath.equals("siecic/tipibase/st:BeneMobile/st:tipologia") && CourtFilingUtils.beniMobiliTable.size() > 0) {
                if (annotation.enumValues == null) {
                    annotation.enumValues = new Vector();
                }

                if (annotation.enumLabels == null) {
                    annotation.enumLabels = new Vector();
                }

                annotation.enumValues.clear();
                annotation.enumLabels.clear();
                if (!required) {
                    annotation.enumValues.add("");
                    annotation.enumLabels.add("");
                }

                for (int n = 0; n < ((ArrayList) CourtFilingUtils.beniMobiliTable.get(0)).size(); ++n) {
                    String id = ((String) ((ArrayList) CourtFilingUtils.beniMobiliTable.get(0)).get(n)).toUpperCase();
                    String label = (String) ((ArrayList) CourtFilingUtils.beniMobiliTable.get(1)).get(n);
                    annotation.enumValues.add(id);
                    annotation.enumLabels.add(id + " - " + label);
                }
            }

            int fractionDigits;
            switch (annotation.dataType) {
                // Currency uses the schema's own fraction digits; the valore causa field and the
                // TipoDecreto amount fields start from the session's valoreCausa when they have no
                // value yet.
                case tpCurrency:
                    returnedItem = this.addNumberField(targetPanel, uiName, caption, "", flow, numberWidth, required, annotation.fractionDigits, annotation.minInclusive, annotation.maxInclusive);
                    if (isValoreCausa(fieldName, uiPath)) {
                        if ((annotation.value == null || ((String) annotation.value).length() <= 0) && CourtFilingUtils.valoreCausa != null && CourtFilingUtils.valoreCausa.length() > 0) {
                            annotation.value = CourtFilingUtils.valoreCausa;
                        }
                    }

                    if (uiPath != null && (uiPath.endsWith("/TipoDecreto/somma") || uiPath.endsWith("/TipoDecreto/somma-beni") || uiPath.endsWith("/TipoDecreto/oneri-condominiali") || uiPath.endsWith("/TipoDecreto/consegna-beni")) && (annotation.value == null || ((String) annotation.value).length() <= 0) && CourtFilingUtils.valoreCausa != null && CourtFilingUtils.valoreCausa.length() > 0) {
                        annotation.value = CourtFilingUtils.valoreCausa;
                    }
                    break;
                case tpFloat:
                case tpDouble:
                case tpDecimal:
                    // Decimals without fraction digits in the schema get 2, and a quota under
                    // DirittiReali gets 7.
                    if ((fractionDigits = annotation.fractionDigits) <= 0) {
                        fractionDigits = 2;
                    }

                    if (uiPath != null && uiPath.toLowerCase().endsWith("dirittireali/attr:quota")) {
                        fractionDigits = 7;
                    }

                    returnedItem = this.addNumberField(targetPanel, uiName, caption, "", flow, numberWidth, required, fractionDigits, annotation.minInclusive, annotation.maxInclusive);
                    // A quota also gets a 25-by-25 calculator button next to the field, one pixel
                    // higher; its target is the field, and calculateFraction writes the result
                    // back into it.
                    if (uiPath != null && uiPath.toLowerCase().endsWith("dirittireali/attr:quota")) {
                        SmallButton calcButton = new SmallButton();
                        calcButton.target = (JComponent) returnedItem;
                        calcButton.setName("spFrazioneQuota" + fieldName);
                        calcButton.setBounds(returnedItem.getX() + returnedItem.getWidth(), returnedItem.getY() - 1, 25, 25);
                        calcButton.setToolTipText("Calcola");
                        calcButton.setIcon(CourtFilingUtils.loadImageIcon("images/calculator_edit.png"));
                        calcButton.addActionListener(new CalcListener(this));
                        targetPanel.add(calcButton);
                    }
                    break;
                case tpBool:
                    returnedItem = this.addCheckBox(targetPanel, uiName, caption, flow, fieldWidth);
                    // Check boxes have no label row above them, so they take 40 pixels instead of
                    // 50.
                    fieldVerticalSpacing -= 10;
                    break;
                case tpDate:
                    FieldLabel L0 = createLabel("lb" + uiName, caption, flow.x[0], flow.y[0], required);
                    targetPanel.add(L0);
                    DateField D0;
                    (D0 = createDateField(annotation.minInclusiveDate, annotation.maxInclusiveDate, uiName, flow.x[0], flow.y[0] + L0.getHeight(), required)).linkedComponent = L0;
                    targetPanel.add(D0);
                    returnedItem = D0;
                    break;
                // Integers have no fraction digits; the procedure number and its sub number are
                // pre-filled from the session when empty.
                case tpInt:
                    returnedItem = this.addNumberField(targetPanel, uiName, caption, "", flow, numberWidth, required, 0, annotation.minInclusive, annotation.maxInclusive);
                    if (uiPath != null && uiPath.endsWith("/pt:RiferimentoProcedimento/pt:numero")) {
                        if ((annotation.value == null || ((String) annotation.value).length() <= 0) && CourtFilingUtils.numeroRuolo != null && CourtFilingUtils.numeroRuolo.length() > 0) {
                            annotation.value = CourtFilingUtils.numeroRuolo;
                        }
                    }

                    if (uiPath != null && uiPath.endsWith("/pt:RiferimentoProcedimento/pt:numero/attr:sub")) {
                        if ((annotation.value == null || ((String) annotation.value).length() <= 0) && CourtFilingUtils.subProcedimento != null && CourtFilingUtils.subProcedimento.length() > 0) {
                            annotation.value = CourtFilingUtils.subProcedimento;
                        }
                    }
                    break;
                case tpString:
                    // Outside schema version Schema20090710, ufficio options are rebuilt from the
                    // office list, with an empty first entry and the office codes as values.
                    if (isUfficioName(fieldName) && !CourtFilingUtils.currentSchemaVersion.equals("Schema20090710")) {
                        if (annotation.enumValues == null) {
                            annotation.enumValues = new Vector();
                        }

                        if (annotation.enumLabels == null) {
                            annotation.enumLabels = new Vector();
                        }

                        annotation.enumValues.clear();
                        annotation.enumLabels.clear();
                        annotation.enumValues.add("");
                        annotation.enumLabels.add("");

                        for (int n = 0; n < CourtFilingUtils.officeList.size(); ++n) {
                            annotation.enumValues.add(((OfficeEntry) CourtFilingUtils.officeList.elementAt(n)).getCode());
                            annotation.enumLabels.add(((OfficeEntry) CourtFilingUtils.officeList.elementAt(n)).getName());
                        }
                    }

                    ComboBoxField C;
                    // Any string with enumerated values becomes a combo; the naturagiuridica
                    // options are replaced by the party type codes and names.
                    if (annotation.enumValues != null && annotation.enumValues.size() > 0) {
                        if (fieldName.toLowerCase().equals("naturagiuridica")) {
                            annotation.enumValues.clear();
                            annotation.enumValues.addAll(Arrays.asList(CourtFilingUtils.partyTypeCodes));
                            annotation.enumLabels.clear();
                            annotation.enumLabels.addAll(Arrays.asList(CourtFilingUtils.partyTypeNames));
                        }

                        // For oggetto and classe, labels are prefixed with their code, for example
                        // value "A1" and label "Mutuo" become "A1 - Mutuo". Only the second label
                        // is tested, so an annotation already prefixed by an earlier layout is
                        // left alone, and the first entry is not changed.
                        if ((fieldName.toLowerCase().equals("oggetto") || fieldName.toLowerCase().equals("classe")) && annotation.enumLabels != null && annotation.enumLabels.size() > 1 && !((String) annotation.enumLabels.elementAt(1)).startsWith((String) annotation.enumValues.elementAt(1))) {
                            for (int n = 1; n < annotation.enumLabels.size(); ++n) {
                                annotation.enumLabels.setElementAt((String) annotation.enumValues.elementAt(n) + " - " + (String) annotation.enumLabels.elementAt(n), n);
                            }
                        }

                        returnedItem = C = this.addComboBox(targetPanel, uiName, caption, flow, fieldWidth, annotation.enumValues, annotation.enumLabels, -1, required);
                        // The "cerca" override adds a search button beside the combo; searchItem
                        // opens a list search on the combo's display texts.
                        if (searchOption != 0) {
                            SmallButton button = new SmallButton();
                            button.target = C;
                            button.setName("spCerca" + fieldName);
                            button.setBounds(C.getX() + C.getWidth(), C.getY() - 1, 25, 25);
                            button.setToolTipText("Cerca");
                            button.setIcon(CourtFilingUtils.loadImageIcon("images/folder-explore.png"));
                            button.addActionListener(new SearchListener(this));
                            targetPanel.add(button);
                            C.companionComponent = button;
                        }

                        if (CourtFilingUtils.siecicAct && fieldName.toLowerCase().equals("naturagiuridica")) {
                            C.addActionListener(new LegalFormListener(this));
                        }

                        // The ruolo, oggetto and ufficio combos, when required and empty, start
                        // from the last values stored in the session; rito takes
                        // CourtFilingUtils.rito whenever that is non-empty, even over an existing
                        // value.
                        if (fieldName.toLowerCase().equals("ruolo")) {
                            if ((annotation.value == null || ((String) annotation.value).length() <= 0) && required && CourtFilingUtils.sectionKey != null && CourtFilingUtils.sectionKey.length() > 0) {
                                annotation.value = CourtFilingUtils.sectionKey;
                            }
                        } else if (fieldName.toLowerCase().equals("oggetto") && annotation.simpleTypeName != null && annotation.simpleTypeName.equals("CodiceOggetto")) {
                            if ((annotation.value == null || ((String) annotation.value).length() <= 0) && required && CourtFilingUtils.oggettoCode != null && CourtFilingUtils.oggettoCode.length() > 0) {
                                annotation.value = CourtFilingUtils.oggettoCode;
                            }
                        } else if (isUfficioName(fieldName)) {
                            if ((annotation.value == null || ((String) annotation.value).length() <= 0) && required && CourtFilingUtils.lastOfficeCode != null && CourtFilingUtils.lastOfficeCode.length() > 0) {
                                annotation.value = CourtFilingUtils.lastOfficeCode;
                            }
                        } else if (isRitoName(fieldName)) {
                            C.setMaximumRowCount(12);
                            if (CourtFilingUtils.rito != null && CourtFilingUtils.rito.length() > 0) {
                                annotation.value = CourtFilingUtils.rito;
                            }
                        }
                        // The enumerated string case ends here; other strings continue below as a
                        // text area or a text field.
                        break;
                    }

                    // The domanda element of the acts namespace and the Provenienza Atto element
                    // get a multi-line area inside a scroll pane that takes the area's bounds; the
                    // cursor moves by the area's height on top of the usual step.
                    if (fieldName.equals("domanda") && namespace.equals(CourtFilingUtils.actsNamespace) || uiPath != null && uiPath.equals("siecic/esecuzioni/parte/v1/pt:AttoProcedimento/relazioneNotarile/Immobile/PassaggiVentennio/Provenienza/Atto")) {
                        FieldLabel L2 = createLabel("lb" + uiName, caption, flow.x[0], flow.y[0], required);
                        targetPanel.add(L2);
                        Latin9TextArea T2;
                        (T2 = createTextArea(uiName, "", flow.x[0], flow.y[0] + L2.getHeight(), fieldWidth, 0, required)).linkedComponent = L2;
                        flow.y[0] += T2.getHeight();
                        JScrollPane S2;
                        (S2 = new JScrollPane()).setViewportView(T2);
                        S2.setBounds(T2.getBounds());
                        targetPanel.add(S2);
                        returnedItem = T2;
                    } else {
                        // For siecic acts a tax code field is mandatory, and after creation it
                        // keeps its annotation in auxiliary, which makes validateComponent run the
                        // tax id check.
                        if (annotation.simpleTypeName != null && annotation.simpleTypeName.toLowerCase().equals("codicefiscale") && CourtFilingUtils.siecicAct) {
                            required = true;
                        }

                        returnedItem = this.addTextField(targetPanel, uiName, caption, "", flow, fieldWidth, required, maxLength, false, annotation.patterns);
                        if (annotation.simpleTypeName != null && annotation.simpleTypeName.toLowerCase().equals("codicefiscale")) {
                            ((FormField) returnedItem).auxiliary = annotation;
                        }
                    }
                    break;
                case tpNormString:
                    returnedItem = this.addTextField(targetPanel, uiName, caption, "", flow, fieldWidth, required, maxLength, false, annotation.patterns);
                    break;
                // A year is a four-character number field 50 pixels wide accepting 1100 to 9999,
                // left-aligned; the procedure year is pre-filled from the session when empty.
                case tpGYear:
                    FieldLabel L3 = createLabel("lb" + uiName, caption, flow.x[0], flow.y[0], required);
                    targetPanel.add(L3);
                    NumberField N;
                    (N = createNumberField(uiName, flow.x[0], flow.y[0] + L3.getHeight(), 50, required, 0, 1100, 9999)).setMaxLength(4);
                    N.setHorizontalAlignment(SwingConstants.LEFT);
                    N.linkedComponent = L3;
                    targetPanel.add(N);
                    returnedItem = N;
                    if (uiPath != null && uiPath.endsWith("/pt:RiferimentoProcedimento/pt:anno")) {
                        if ((annotation.value == null || ((String) annotation.value).length() <= 0) && CourtFilingUtils.annoRuolo != null && CourtFilingUtils.annoRuolo.length() > 0) {
                            annotation.value = CourtFilingUtils.annoRuolo;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        if (returnedItem != null) {
            // In debug mode the labels carry the schema path and react to the mouse, and check
            // boxes keep the path so a click copies it to the clipboard.
            if (CourtFilingUtils.debugMode) {
                JComponent co = (JComponent) returnedItem;
                FieldLabel FL = null;
                if (co instanceof FormField) {
                    FL = (FieldLabel) ((FormField) co).linkedComponent;
                } else if (co instanceof ComboBoxField) {
                    FL = (FieldLabel) ((ComboBoxField) co).linkedComponent;
                } else if (co instanceof Latin9TextArea) {
                    FL = (FieldLabel) ((Latin9TextArea) co).linkedComponent;
                }

                if (FL != null) {
                    FL.nodePath = uiPath;
                    FL.addMouseListener(new FieldMouseListener(this));
                }

                if (returnedItem instanceof CheckBoxField) {
                    ((CheckBoxField) returnedItem).label = uiPath;
                    ((CheckBoxField) returnedItem).addActionListener(new CheckBoxPathListener(this));
                }
            }

            // The path is stored on combos and fields so getComponentValue and
            // setAttributesEnabled can recognize fields that feed or are locked by the session.
            if (returnedItem instanceof ComboBoxField) {
                ((ComboBoxField) returnedItem).nodePath = uiPath;
            }

            if (returnedItem instanceof FormField) {
                ((FormField) returnedItem).nodePath = uiPath;
            }

            if (previousX >= 0) {
                flow.x[0] = previousX;
            }

            // Check boxes store a Boolean parsed from the default text; other controls keep the
            // text itself.
            if (defaultVal != null && annotation.value == null) {
                if (returnedItem instanceof CheckBoxField) {
                    annotation.value = Boolean.valueOf(defaultVal);
                } else {
                    annotation.value = defaultVal;
                }
            }

            // The step happens after binding, and the control then shows the annotation's current
            // value, which may have come from the schema, the session or the override default.
            flow.y[0] += fieldVerticalSpacing;
            annotation.formComponent = returnedItem;
            setComponentValue(returnedItem, annotation.value);
            if (tooltipText != null && tooltipText.length() > 0) {
                if (returnedItem instanceof FormField) {
                    ((FormField) returnedItem).setToolTipText(tooltipText);
                } else if (returnedItem instanceof ComboBoxField) {
                    ((ComboBoxField) returnedItem).setToolTipText(tooltipText);
                } else if (returnedItem instanceof CheckBoxField) {
                    ((CheckBoxField) returnedItem).setToolTipText(tooltipText);
                } else if (returnedItem instanceof Latin9TextArea) {
                    ((Latin9TextArea) returnedItem).setToolTipText(tooltipText);
                }
            }

            // When the siecic nome field is placed, the rule from updateNameRequired is applied
            // once, using a naturagiuridica combo already in the same container.
            if (CourtFilingUtils.siecicAct && returnedItem instanceof MaxLengthPatternField && uiPath != null && uiPath.equals("tipi/anagrafiche/at:Parte/at:nome")) {
                ComboBoxField cB = null;
                Container container = returnedItem.getParent();

                for (int y = 0; y < container.getComponentCount(); ++y) {
                    if (container.getComponent(y) instanceof ComboBoxField) {
                        ComboBoxField F;
                        if ((F = (ComboBoxField) container.getComponent(y)).getName().toLowerCase().equals("naturagiuridica")) {
                            cB = F;
                            break;
                        }
                    }
                }

                if (cB != null) {
                    ActionEvent e = new ActionEvent(cB, 0, "");
                    updateNameRequired(e);
                }
                return returnedItem;
            }
        } else if (required && annotation.value == null && (annotation.dataType != DataType.tpNMToken || constrainedType != IdentityConstraintKind.icNone || SchemaTreeBuilder.isRefName(fieldName))) {
            String nodeName = "";
            if (annotation.owner != null) {
                nodeName = annotation.owner.localName;
            }

            String message = "valore OBBLIGATORIO " + fieldName + " del nodo " + nodeName + "\r\n" + "non valorizzato e senza controllo di interfaccia";
            if (annotation.dataType == DataType.tpNMToken) {
                message = message + "\r\n(probabile assenza di identity constraint di tipo KeyRef)";
            }

            throw new SchemaError(message);
        }

        return returnedItem;
    }

    /**
     * Returns the group whose ChoiceField is this exact instance, or null when the choice is
     * standalone or there are no groups.
     */
    private ChoiceGroup findChoiceGroup(ChoiceField C) {
        if (this.choiceGroups != null) {
            for (int n = 0; n < this.choiceGroups.size(); ++n) {
                ChoiceGroup G;
                if ((G = (ChoiceGroup) this.choiceGroups.elementAt(n)).choiceField == C) {
                    return G;
                }
            }
        }

        return null;
    }

    /**
     * Applies the state to every component of the selected branch's panel, and does nothing
     * without a selection. When enabling, each flag check box that is still enabled, unchecked and
     * bound to a schema node has its subtree disabled again while the box itself stays enabled;
     * when disabling, that second loop finds no enabled box.
     */
    private void setChoiceBranchEnabled(ChoiceField C, boolean Enabled) {
        ChoiceGroup G;
        if ((G = this.findChoiceGroup(C)) != null) {
            int idx;
            if ((idx = C.getSelectedIndex()) >= 0) {
                int n;
                for (n = 0; n < G.branchPanels[idx].getComponentCount(); ++n) {
                    G.branchPanels[idx].getComponent(n).setEnabled(Enabled);
                }

                for (n = 0; n < G.branchPanels[idx].getComponentCount(); ++n) {
                    CheckBoxField CB;
                    if (G.branchPanels[idx].getComponent(n) instanceof CheckBoxField && (CB = (CheckBoxField) G.branchPanels[idx].getComponent(n)).isEnabled() && !CB.isSelected() && CB.label != null && CB.label instanceof SchemaNode && CB.getActionListeners().length > 0) {
                        this.setSubtreeEnabled((SchemaNode) CB.label, false);
                        CB.setEnabled(true);
                    }
                }

                if (G.forced) {
                    G.choiceField.setForced(false);
                }
            }

        }
    }

    /**
     * Names a choice after the model node that holds it: the documentation of a sequence or all
     * parent, which may be null, otherwise the parent's local name.
     */
    private static String getChoiceName(SchemaNode targetNode) {
        SchemaNode nodeParent = (SchemaNode) ((SchemaNode) targetNode.userData).getParent();
        String uiName = nodeParent.localName;
        switch (nodeParent.nodeKind) {
            case tnModelGrSequence:
            case tnModelGrAll:
                uiName = nodeParent.documentation;
            default:
                return uiName;
        }
    }

    /**
     * Builds a ChoiceField whose options are the child nodes; groups take their documentation as
     * label, a bare "choice" becomes an Italian prompt, and a row keyed by the choice path plus
     * "/" plus the child name can replace each option's label.
     */
    private ChoiceField addChoice(JComponent targetPanel, SchemaNode node, LayoutCursor flow) {
        String uiPath = ((SchemaNode) node.userData).defaultPath;
        String[] childLabels = new String[node.getChildCount()];

        for (int n = 0; n < node.getChildCount(); ++n) {
            SchemaNode child = (SchemaNode) node.getChildAt(n);
            childLabels[n] = child.localName;
            switch (child.nodeKind) {
                case tnModelGrChoice:
                case tnModelGrSequence:
                case tnModelGrAll:
                    if (child.documentation != null && child.documentation.length() > 0) {
                        childLabels[n] = child.documentation;
                    }
                    break;
                default:
                    break;
            }

            if (childLabels[n].toLowerCase().equals("choice")) {
                childLabels[n] = "scegliere una delle seguenti opzioni";
            }

            if (uiPath != null && uiPath.length() > 0) {
                String key = uiPath + "/" + child.localName;
                String[] labelOverride = new String[1];
                if (getUiRow(key, null, labelOverride, null, null, null, null, null, null, null, null) >= 0 && labelOverride[0] != null && labelOverride[0].length() > 0) {
                    childLabels[n] = labelOverride[0];
                }
            }
        }

        String displayLabel;
        if ((displayLabel = getChoiceName(node)) != null && displayLabel.toLowerCase().equals("choice")) {
            displayLabel = "";
        }

        String choiceName = displayLabel;
        String[] nameOverride = new String[1];
        String[] captionOverride = new String[1];
        String[] spacingOverride = new String[1];
        String[] defaultOverride = new String[1];
        // The override row can rename and relabel the choice, shift the cursor and give a default
        // option index, which is parsed as an Integer and used only when the node has no value
        // yet.
        if (getUiRow(uiPath, nameOverride, captionOverride, null, spacingOverride, null, null, null, null, null, defaultOverride) >= 0) {
            if (nameOverride[0] != null && nameOverride[0].length() > 0) {
                choiceName = nameOverride[0];
            }

            if (captionOverride[0] != null && captionOverride[0].length() > 0) {
                displayLabel = captionOverride[0];
            }

            applySpacing(targetPanel, spacingOverride, flow);
            if (defaultOverride[0] != null && defaultOverride[0].length() > 0 && node.annotation.value == null) {
                node.annotation.value = new Integer(defaultOverride[0]);
            }
        }

        if (choiceName == null || choiceName.length() <= 0) {
            choiceName = displayLabel;
        }

        // The initial index goes to ChoiceField, with 1 for the istanze choice of AttoIntroduttivo
        // and 0 for all others.
        int selectedIndex = 0;
        if (uiPath != null && uiPath.endsWith("/pt:AttoIntroduttivo/istanze")) {
            selectedIndex = 1;
        }

        // The choice is 30 pixels wider than a field and is required when minOccurs is above 0 and
        // the node is not nillable.
        ChoiceField C = new ChoiceField(this, choiceName, displayLabel, flow.x[0], flow.y[0], this.panelWidth + 30, childLabels, selectedIndex, -1, node.minOccurs > 0 && !node.nillable);
        flow.y[0] += C.getHeight() + 10;
        targetPanel.add(C);
        node.annotation.formComponent = C;
        // The Beni choice is preset from the section, option 0 for EspropriazioniImmobiliari and
        // option 1 otherwise, and is hidden so the user cannot change it.
        if (uiPath != null && uiPath.endsWith("siecic/esecuzioni/introduttivi/v1/pt:AttoIntroduttivo/Beni")) {
            if (CourtFilingUtils.sectionKey != null && CourtFilingUtils.sectionKey.equals("EspropriazioniImmobiliari")) {
                node.annotation.value = new Integer(0);
            } else {
                node.annotation.value = new Integer(1);
            }

            C.setVisible(false);
        }

        FieldLabel L;
        if (CourtFilingUtils.debugMode && (L = C.getLabel()) != null) {
            L.nodePath = uiPath;
            L.addMouseListener(new FieldMouseListener(this));
        }

        return C;
    }

    /**
     * Attributes are keyed by the element path plus "/attr:" and the name, and are laid out with
     * an empty namespace.
     */
    private void addAttribute(JComponent targetPanel, String uiPath, AttributeDecl attr, LayoutCursor flow) {
        String fullUiPath = uiPath + "/attr:" + attr.name;
        String namespace = "";
        this.addField(targetPanel, fullUiPath, namespace, attr.name, attr.documentation, attr.required, attr, flow);
    }

    /**
     * Walks attribute groups depth first, laying out each group's items before its subgroups.
     */
    private void addAttributes(JComponent targetPanel, String uiPath, Vector groups, LayoutCursor flow) {
        if (groups != null && groups.size() > 0) {
            for (int n = 0; n < groups.size(); ++n) {
                ContentGroup cg = (ContentGroup) groups.elementAt(n);

                for (int k = 0; k < cg.items.size(); ++k) {
                    this.addAttribute(targetPanel, uiPath, (AttributeDecl) cg.items.elementAt(k), flow);
                }

                if (cg.subGroups != null && cg.subGroups.size() > 0) {
                    this.addAttributes(targetPanel, uiPath, cg.subGroups, flow);
                }
            }

        }
    }

    /**
     * Lays out one non-choice node: a repeatable node as a list, a typed node as a field, and an
     * untyped node as a heading label, followed by its attributes and attribute groups.
     */
    private void addNode(JComponent targetPanel, SchemaNode node, LayoutCursor flow) {
        String uiPath = ((SchemaNode) node.userData).defaultPath;
        String fullPath;
        // Lawyer name and tax code, the address of an immovable property and the creditor in
        // SostituzioneCreditore share type paths with other elements; switching to the full XPath
        // gives them override rows of their own.
        if (uiPath != null && uiPath.equals("tipi/anagrafiche/at:Soggetto/at:cognome")) {
            fullPath = SchemaTreeBuilder.getFullXPath(node, true, false);
            if (fullPath != null && fullPath.equals("pt:Avvocato/at:cognome")) {
                uiPath = fullPath;
            }
        }

        if (uiPath != null && uiPath.equals("tipi/anagrafiche/at:Soggetto/at:nome")) {
            fullPath = SchemaTreeBuilder.getFullXPath(node, true, false);
            if (fullPath != null && fullPath.equals("pt:Avvocato/at:nome")) {
                uiPath = fullPath;
            }
        }

        if (uiPath != null && uiPath.equals("tipi/anagrafiche/at:Soggetto/at:codiceFiscale")) {
            fullPath = SchemaTreeBuilder.getFullXPath(node, true, false);
            if (fullPath != null && fullPath.equals("pt:Avvocato/at:codiceFiscale")) {
                uiPath = fullPath;
            }
        }

        if (uiPath != null && uiPath.equals("tipi/anagrafiche/at:Indirizzo/at:localita")) {
            fullPath = SchemaTreeBuilder.getFullXPath(node, true, false);
            if (fullPath != null && fullPath.equals("st:beneImmobile/st:indirizzo/at:localita")) {
                uiPath = fullPath;
            }
        }

        if (uiPath != null && uiPath.equals("siecic/tipibase/st:creditore")) {
            fullPath = SchemaTreeBuilder.getFullXPath(node, true, false);
            if (fullPath != null && fullPath.endsWith("/SostituzioneCreditore/st:creditore")) {
                uiPath = fullPath;
            }
        }

        if (node.maxOccurs != 1 && (!this.rootOnly || node != this.rootNode)) {
            this.addRepeatableField(targetPanel, node, flow);
            return;
        }

        String annotDoc;
        if (node.annotation.dataType != DataType.tpNone) {
            annotDoc = node.documentation;
            // An element is required when minOccurs is above 0 and it is not nillable.
            boolean required = node.minOccurs > 0 && !node.nillable;
            this.addField(targetPanel, uiPath, node.namespace, node.localName, annotDoc, required, node.annotation, flow);
        } else if (node.annotation.formComponent == null) {
            annotDoc = node.localName;
            if (uiPath != null && uiPath.length() > 0) {
                String[] nameBuffers = new String[1];
                // The heading can be replaced through the caption column of the row keyed by path
                // plus "/" plus local name, and "*" suppresses the heading.
                int row0 = getUiRow(uiPath + "/" + node.localName, null, nameBuffers, null, null, null, null, null, null, null, null);
                if (row0 >= 0 && nameBuffers[0] != null && nameBuffers[0].length() > 0) {
                    annotDoc = nameBuffers[0];
                    if (annotDoc.equals("*")) {
                        annotDoc = "";
                    }
                }
            }

            if (annotDoc != null && annotDoc.length() > 0) {
                FieldLabel L = this.addLabel(targetPanel, "", annotDoc + ":", flow, 20);
                node.annotation.formComponent = L;
                if (CourtFilingUtils.debugMode) {
                    L.nodePath = uiPath;
                    L.addMouseListener(new FieldMouseListener(this));
                }
            }
        }

        if (node.attributes != null && node.attributes.size() > 0) {
            for (int n = 0; n < node.attributes.size(); ++n) {
                this.addAttribute(targetPanel, uiPath, (AttributeDecl) node.attributes.elementAt(n), flow);
            }
        }

        this.addAttributes(targetPanel, uiPath, node.particleGroups, flow);
    }

    /**
     * Lays out a choice branch with its own cursor starting at (10, 10), walking the tree in
     * preorder from the branch node and stopping at the first node that is not below it. A
     * repeatable node jumps to its next sibling, since its subtree becomes a list. Returns the
     * final y, which sizes the branch panel.
     */
    private int layoutChildren(JComponent targetPanel, SchemaNode parent) {
        LayoutCursor flow;
        (flow = new LayoutCursor(this)).x[0] = 10;
        flow.y[0] = 10;
        SchemaNode child = parent;

        while (child != null) {
            if (!this.isEmptyNode(child, true)) {
                this.addSchemaNode(targetPanel, child, flow);
            }

            if (child.maxOccurs != 1) {
                child = (SchemaNode) child.getNextSibling();
            } else {
                child = (SchemaNode) child.getNextNode();
            }

            if (child == null || child.getLevel() <= parent.getLevel()) {
                break;
            }
        }

        return flow.y[0];
    }

    /**
     * Dispatches one collected node: a repeatable choice becomes a list, a choice that cannot be
     * shown inline becomes a standalone ChoiceField that ends the page, and one that can gets a
     * ChoiceGroup with a panel per branch. Inline flag nodes get a check box before addNode runs.
     */
    private void addSchemaNode(JComponent targetPanel, SchemaNode node, LayoutCursor flow) {
        String uiPath;
        if (node.nodeKind == NodeKind.tnModelGrChoice) {
            if (node.maxOccurs != 1 && (!this.rootOnly || node != this.rootNode)) {
                this.addRepeatableField(targetPanel, node, flow);
                return;
            }

            if (!this.useChoiceTabs || !this.hasSingleChildren(node)) {
                this.currentNode = node;
                this.currentChoice = this.addChoice(targetPanel, node, flow);
                // A preset value selects the option and locks the choice.
                if (node.annotation.value != null) {
                    setComponentValue(this.currentChoice, node.annotation.value);
                    this.currentChoice.setLocked(true);
                }

                return;
            }

            ChoiceGroup g = new ChoiceGroup(this);
            g.choiceField = this.addChoice(targetPanel, node, flow);

            try {
                // Each radio button shows its branch through RadioListener, which calls
                // showChoiceBranch.
                for (int n = 0; n < g.choiceField.getComponentCount(); ++n) {
                    if (g.choiceField.getComponent(n) instanceof RadioField) {
                        ((RadioField) g.choiceField.getComponent(n)).addActionListener(new RadioListener(this));
                    }
                }
            } catch (Throwable e) {
                CourtFilingUtils.showError(e);
            }

            g.panel = new FormPanel();
            g.panel.setLayout(null);
            g.panel.setBounds(flow.x[0], flow.y[0], g.choiceField.getWidth(), 240);
            int maxHeight = 0;
            // Each branch gets a hidden scroll pane inside the group panel, added in branch order
            // so showChoiceBranch can find branch n at index n.
            g.branchPanels = new FormPanel[node.getChildCount()];

            int branch;
            for (branch = 0; branch < node.getChildCount(); ++branch) {
                g.branchPanels[branch] = new FormPanel();
                g.branchPanels[branch].setLayout(null);
                JScrollPane SP;
                (SP = new JScrollPane(g.branchPanels[branch])).setSize(g.choiceField.getWidth(), g.panel.getHeight());
                g.panel.add(SP);
                SP.setVisible(false);
                int childHeight = this.layoutChildren(g.branchPanels[branch], (SchemaNode) node.getChildAt(branch));
                g.branchPanels[branch].setPreferredSize(new Dimension(SP.getWidth() - 25, childHeight));
                if (maxHeight < childHeight) {
                    maxHeight = childHeight;
                }
            }

            // All branch panes take the tallest branch height plus 20; branches of 10, 85 and 60
            // pixels give 105. When no branch goes past the starting 10 pixels the group panel is
            // hidden and only 10 pixels are added.
            if (maxHeight > 10) {
                maxHeight += 20;

                for (branch = 0; branch < g.branchPanels.length; ++branch) {
                    g.panel.getComponent(branch).setSize(new Dimension(g.panel.getComponent(branch).getWidth(), maxHeight));
                }

                Rectangle R;
                (R = g.panel.getBounds()).height = maxHeight;
                g.panel.setBounds(R);
                flow.y[0] += g.panel.getHeight() + 10;
            } else {
                g.panel.setVisible(false);
                flow.y[0] += 10;
            }

            targetPanel.add(g.panel);
            if (this.choiceGroups == null) {
                this.choiceGroups = new Vector();
            }

            this.choiceGroups.add(g);
            // Without a preset value the first option is selected; an optional choice then has its
            // selected branch disabled until it is needed.
            if (node.annotation.value != null) {
                setComponentValue(g.choiceField, node.annotation.value);
                g.choiceField.setLocked(true);
            } else {
                g.choiceField.setSelectedIndex(0);
            }

            if (!g.choiceField.isRequired()) {
                this.setChoiceBranchEnabled(g.choiceField, false);
            }

            uiPath = ((SchemaNode) node.userData).defaultPath;
            // For IstanzeGeneriche, a value equal to the override default marks the group as
            // forced, which updateChoices and setChoiceBranchEnabled clear on their next pass.
            if (uiPath != null && uiPath.endsWith("atti/CorsoCausa/IstanzeGeneriche") && node.annotation.value != null) {
                String[] nameOverride = new String[1];
                String[] captionOverride = new String[1];
                String[] spacingOverride = new String[1];
                String[] defaultOverride = new String[1];
                if (getUiRow(uiPath, nameOverride, captionOverride, null, spacingOverride, null, null, null, null, null, defaultOverride) >= 0 && defaultOverride[0] != null && defaultOverride[0].length() > 0 && node.annotation.value.equals(new Integer(defaultOverride[0]))) {
                    g.forced = true;
                }
            }
        } else {
            // An inline node is shown as a check box that switches its subtree on and off through
            // FlagToggleListener; its caption is the local name, or the parent model's name for
            // sequence and all groups, plus its documentation in parentheses.
            if (SchemaTreeBuilder.isInlineNode(node)) {
                String caption = node.localName;
                switch (node.nodeKind) {
                    case tnModelGrSequence:
                    case tnModelGrAll:
                        SchemaNode parentModel = (SchemaNode) ((SchemaNode) node.userData).getParent();
                        caption = parentModel.localName;
                        break;
                    default:
                        break;
                }

                if (node.documentation != null && node.documentation.length() > 0) {
                    caption = caption + " (" + node.documentation + ")";
                }

                String checkName = "";
                uiPath = ((SchemaNode) node.userData).defaultPath;
                String[] nameOverride = new String[1];
                String[] captionOverride = new String[1];
                String[] tooltipOverride = new String[1];
                String[] spacingOverride = new String[1];
                String[] defaultOverride = new String[1];
                if (getUiRow(uiPath, nameOverride, captionOverride, tooltipOverride, spacingOverride, null, null, null, null, null, defaultOverride) >= 0) {
                    if (nameOverride[0] != null && nameOverride[0].length() > 0) {
                        checkName = nameOverride[0];
                    }

                    if (captionOverride[0] != null && captionOverride[0].length() > 0) {
                        caption = captionOverride[0];
                    }

                    applySpacing(targetPanel, spacingOverride, flow);
                    // The default column is read as a Boolean and used only when the flag has no
                    // value yet.
                    if (defaultOverride[0] != null && defaultOverride[0].length() > 0 && node.annotation.value == null) {
                        node.annotation.value = Boolean.valueOf(defaultOverride[0]);
                    }
                }

                CheckBoxField C2 = this.addCheckBox(targetPanel, checkName, caption, flow, this.panelWidth);
                C2.label = node;
                C2.addActionListener(new FlagToggleListener(this));
                if (tooltipOverride[0] != null && tooltipOverride[0].length() > 0) {
                    C2.setToolTipText(tooltipOverride[0]);
                }

                flow.y[0] += 25;
                node.annotation.formComponent = C2;
                setComponentValue(C2, node.annotation.value);
                // EstensioneAnagrafica is switched on and hidden.
                if (uiPath != null && uiPath.endsWith("siecic/esecuzioni/introduttivi/v1/pt:AttoIntroduttivo/EstensioneAnagrafica")) {
                    node.annotation.value = true;
                    setComponentValue(C2, node.annotation.value);
                    C2.setVisible(false);
                }

                // DatiAppello is fixed by the instance degree: off for the first entry of
                // instanceOrder and on for the second, hidden in both cases; any other degree
                // leaves it visible.
                if (uiPath != null && uiPath.endsWith("/pt:AttoIntroduttivo/DatiAppello")) {
                    if (CourtFilingUtils.grado.equals(CourtFilingUtils.instanceOrder[0])) {
                        node.annotation.value = false;
                        setComponentValue(C2, node.annotation.value);
                        C2.setVisible(false);
                    } else if (CourtFilingUtils.grado.equals(CourtFilingUtils.instanceOrder[1])) {
                        node.annotation.value = true;
                        setComponentValue(C2, node.annotation.value);
                        C2.setVisible(false);
                    }
                }

                // The notarial report flags are switched on when no DatiAtto.xml exists yet in the
                // output folder.
                if (!CourtFilingUtils.fileExists(CourtFilingUtils.outputFolder + "DatiAtto.xml") && uiPath != null && (uiPath.endsWith("siecic/esecuzioni/parte/v1/pt:AttoProcedimento/relazioneNotarile") || uiPath.endsWith("siecic/esecuzioni/professionista/v1/pt:AttoProcedimento/relazioneNotarile") || uiPath.endsWith("siecic/concorsuali/professionista/v1/pt:AttoProcedimento/relazioneNotarile"))) {
                    node.annotation.value = true;
                    setComponentValue(C2, node.annotation.value);
                }

                if (node.localName.equals("istanze")) {
                    C2.setText("Abilita la scelta");
                }
            }

            this.addNode(targetPanel, node, flow);
        }

    }

    /**
     * Joins the names of the enclosing elements from the outermost down with " - ", for example
     * "Atto - Parte - Avvocato", capitalizing each name's first letter.
     */
    private String buildNodePath(SchemaNode node) {
        String path = "";
        SchemaNode parentNode;
        if ((parentNode = SchemaTreeBuilder.getEnclosingElement(node)) != null && parentNode.localName != null && parentNode.localName.length() > 0) {
            path = this.buildNodePath(parentNode) + path;
        }

        if (path != null && path.length() > 0) {
            path = path + " - ";
        }

        path = path + CourtFilingUtils.capitalizeFirst(node.localName);
        return path;
    }

    /**
     * Builds the page for root: collects its nodes, places a scroll pane of the given size, writes
     * a red heading and lays out each node down to the last non-empty one, then sizes the content
     * to the final cursor. Finally it records where the next page starts.
     */
    public final void load(SchemaNode root, boolean pageOnly, Object dataSrc, SchemaTreeModel modelTree, int width, int height) {
        this.rootNode = root;
        this.rootOnly = pageOnly;
        this.dataSource = dataSrc;
        this.schemaTree = modelTree;
        Vector nodes = this.collectNodes(this.rootNode, false);
        this.setLayout(null);
        this.contentPanel = new FormPanel();
        this.contentPanel.setLayout(null);
        JScrollPane S;
        (S = new JScrollPane(this.contentPanel)).setSize(width, height);
        this.add(S);
        LayoutCursor cursor;
        (cursor = new LayoutCursor(this)).x[0] = 10;
        cursor.y[0] = 10;
        if (nodes != null && nodes.size() != 0) {
            SchemaNode primaryNode = (SchemaNode) nodes.elementAt(0);
            String frmtitle = this.buildNodePath(SchemaTreeBuilder.getEnclosingElement((SchemaNode) primaryNode.userData));
            String groupName = "";
            // The first element's name joins the heading when it is the only node or the next node
            // is nested under it.
            if (primaryNode.nodeKind == NodeKind.tnElement && primaryNode.localName != null && primaryNode.localName.length() > 0) {
                if (nodes.size() > 1) {
                    SchemaNode secondNode = (SchemaNode) nodes.elementAt(1);
                    if (primaryNode.getLevel() < secondNode.getLevel()) {
                        groupName = primaryNode.localName;
                    }
                } else {
                    groupName = primaryNode.localName;
                }
            }

            if (groupName.length() > 0) {
                if (frmtitle != null && frmtitle.length() > 0) {
                    frmtitle = frmtitle + " - ";
                }

                frmtitle = frmtitle + CourtFilingUtils.capitalizeFirst(groupName);
            }

            FieldLabel L;
            (L = this.addLabel(this.contentPanel, "lbMaster", frmtitle, cursor, 50)).setForeground(Color.RED);
            // A heading wider than the panel is wrapped in HTML and given two lines of height
            // starting at y 5.
            if (L.getWidth() > this.panelWidth) {
                Rectangle R;
                (R = L.getBounds()).y = 5;
                R.height = 46;
                R.width = this.panelWidth;
                L.setBounds(R);
                L.setText("<html>" + L.getText() + "</html>");
            }

            // The title is what follows the last "-": for "Atto - Parte - datiAnagrafici" that is
            // "datiAnagrafici", which is then split on camel case and capitalized.
            int lastNode;
            if ((lastNode = frmtitle.lastIndexOf("-")) < 0) {
                lastNode = 0;
            } else {
                ++lastNode;
            }

            this.title = frmtitle.substring(lastNode).trim();
            this.title = CourtFilingUtils.capitalizeFirst(CourtFilingUtils.splitCamelCase(this.title));
            // A lawyer page in the acts namespace gets a button, below the heading, that fills the
            // page from the stored lawyer list.
            if (this.rootNode.localName.equals("Avvocato") && this.rootNode.namespace.equals(CourtFilingUtils.actsNamespace)) {
                SmallButton B;
                (B = new SmallButton()).target = this.contentPanel;
                B.setName("btAvvocati");
                B.setBounds(cursor.x[0], 35, 120, 23);
                B.setFont(new Font("Dialog", Font.PLAIN, 12));
                B.setText("Professionisti");
                B.setToolTipText("Richiama l'elenco dei professionisti per poter selezionare uno di essi");
                B.addActionListener(new LawyerListListener(this));
                this.contentPanel.add(B);
            }

            int count;
            // Trailing empty nodes are dropped so the page does not end with bare headings.
            for (count = nodes.size(); count > 0; --count) {
                primaryNode = (SchemaNode) nodes.elementAt(count - 1);
                if (!this.isEmptyNode(primaryNode, false)) {
                    break;
                }

                if (CourtFilingUtils.debugMode) {
                    System.out.println("rimozione elemento vuoto in fondo: " + primaryNode.localName + " (tipo: " + primaryNode.typeKind.toString() + ")");
                }
            }

            for (int n = 0; n < count; ++n) {
                this.addSchemaNode(this.contentPanel, (SchemaNode) nodes.elementAt(n), cursor);
            }

            this.contentPanel.setPreferredSize(new Dimension(S.getWidth() - 25, cursor.y[0]));
        }

        // The next page starts after the last collected node: after the subtree of a list, after
        // the last branch of an inline choice, after the subtree of a standalone choice, or else
        // at the next preorder node. If collecting from there yields nothing, nextNode stays null.
        if (nodes != null && nodes.size() > 0) {
            this.nextNode = (SchemaNode) nodes.elementAt(nodes.size() - 1);
            if (this.nextNode != null) {
                if (this.nextNode.maxOccurs != 1) {
                    this.nextNode = skipSubtree(this.nextNode);
                } else if (this.currentChoice == null && this.nextNode.nodeKind == NodeKind.tnModelGrChoice) {
                    this.nextNode = skipSubtree((SchemaNode) this.nextNode.getLastChild());
                } else if (this.currentChoice != null) {
                    this.nextNode = skipSubtree(this.currentNode);
                } else {
                    this.nextNode = (SchemaNode) this.nextNode.getNextNode();
                }

                Vector following;
                if ((following = this.collectFrom(this.nextNode)) == null || following.size() <= 0) {
                    this.nextNode = null;
                    return;
                }
            }
        } else {
            this.nextNode = null;
        }

    }

    /**
     * Treats a node as empty when it has nothing of its own to show. Repeatable nodes (other than
     * the root of a root-only page), choices, nodes failing checkRequiredRefAttributes, typed
     * nodes and inline flags are not empty, and with the flag false neither is a required complex
     * node of type IstanzaEvento.
     */
    private boolean isEmptyNode(SchemaNode node, boolean keepIfInSequence) {
        if (node.maxOccurs != 1 && (!this.rootOnly || node != this.rootNode) || node.nodeKind == NodeKind.tnModelGrChoice || !SchemaTreeBuilder.checkRequiredRefAttributes(node) || node.annotation.dataType != DataType.tpNone
                || SchemaTreeBuilder.isInlineNode(node)
                || !keepIfInSequence && node.minOccurs > 0 && node.typeKind == TypeKind.teComplex && node.typeName != null && node.typeName.equals("IstanzaEvento")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True for an empty vector as well, which lets callers treat a node as the first on a page
     * when nothing visible has been collected yet.
     */
    private boolean allEmpty(Vector range) {
        for (int n = 0; n < range.size(); ++n) {
            if (!this.isEmptyNode((SchemaNode) range.elementAt(n), false)) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when name and namespace match one pair of the skipped lists.
     */
    private boolean isExcludedNode(SchemaNode node) {
        if (this.skippedNames != null) {
            for (int n = 0; n < this.skippedNames.length; ++n) {
                if (this.skippedNames[n].equals(node.localName) && this.skippedNamespaces[n].equals(node.namespace)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Collects a node and its descendants into result and returns its depth in collected nodes: 1
     * if the node was added plus the largest count among its children. An element with a leaf
     * child and a child that has one leaf child gives 1 + max(1, 2) = 3. Setting stateBuffer[0]
     * stops every level of the recursion.
     */
    private int collectFields(boolean innerCall, SchemaNode node, Vector result, boolean[] stateBuffer) {
        int returnValue = 0;
        if (stateBuffer == null) {
            (stateBuffer = new boolean[1])[0] = false;
        }

        // An excluded node ends collection once anything visible has been collected.
        if (this.isExcludedNode(node) && !this.allEmpty(result)) {
            if (stateBuffer != null && stateBuffer.length > 0) {
                stateBuffer[0] = true;
            }

            return 0;
        }

        switch (node.nodeKind) {
            case tnModelGrSequence:
            case tnModelGrAll:
                if (!this.isEmptyNode(node, false)) {
                    result.add(node);
                    ++returnValue;
                }
                break;
            case tnElement:
            case tnMixedField:
                result.add(node);
                ++returnValue;
                break;
            default:
                break;
        }

        // On inner calls a repeatable node is not entered, since it will be shown as a list.
        if (!innerCall && node.maxOccurs != 1) {
            return returnValue;
        } else if (node.isLeaf()) {
            if (this.isEmptyNode(node, false) && CourtFilingUtils.debugMode) {
                System.out.println("foglia vuota: " + node.localName);
            }

            return returnValue;
        } else {
            int maxSubResult = 0;
            int subReturnValue;

            for (int n = 0; n < node.getChildCount(); ++n) {
                SchemaNode child = (SchemaNode) node.getChildAt(n);
                switch (child.nodeKind) {
                    case tnModelGrChoice:
                        // A choice that can be shown inline is collected and the walk continues;
                        // any other choice is collected and stops the collection.
                        if (this.useChoiceTabs && this.hasSingleChildren(child)) {
                            result.add(child);
                            break;
                        }

                        result.add(child);
                        if (stateBuffer != null && stateBuffer.length > 0) {
                            stateBuffer[0] = true;
                        }

                        return returnValue + maxSubResult;
                    case tnModelGrSequence:
                    case tnModelGrAll:
                        subReturnValue = this.collectFields(false, child, result, stateBuffer);
                        if (subReturnValue > maxSubResult) {
                            maxSubResult = subReturnValue;
                        }
                        break;
                    case tnElement:
                    case tnMixedField:
                        subReturnValue = this.collectFields(false, child, result, stateBuffer);
                        if (subReturnValue > maxSubResult) {
                            maxSubResult = subReturnValue;
                        }
                        break;
                    default:
                        break;
                }

                if (stateBuffer != null && stateBuffer.length > 0 && stateBuffer[0]) {
                    return returnValue + maxSubResult;
                }
            }

            return returnValue + maxSubResult;
        }
    }

    /**
     * Counts nested fields the same way as collectFields, taking the largest branch rather than
     * the sum; choices and mixed nodes count 1, elements count 1 when not empty, and excluded
     * nodes count 0.
     */
    private int countFields(SchemaNode node, boolean ignoreOutline) {
        int returnValue = 0;
        if (this.isExcludedNode(node)) {
            return 0;
        } else {
            switch (node.nodeKind) {
                case tnModelGrChoice:
                case tnMixedField:
                    ++returnValue;
                    break;
                case tnElement:
                    if (!this.isEmptyNode(node, ignoreOutline)) {
                        ++returnValue;
                    }
                    break;
                default:
                    break;
            }

            if (node.maxOccurs != 1) {
                return returnValue;
            } else if (node.isLeaf()) {
                return returnValue;
            } else {
                int maxSubResult = 0;
                int subReturnValue;

                for (int n = 0; n < node.getChildCount(); ++n) {
                    SchemaNode child = (SchemaNode) node.getChildAt(n);
                    subReturnValue = this.countFields(child, ignoreOutline);
                    if (subReturnValue > maxSubResult) {
                        maxSubResult = subReturnValue;
                    }
                }

                returnValue += maxSubResult;
                return returnValue;
            }
        }
    }

    /**
     * True when no child of the choice counts more than one field, which is what allows an inline
     * choice.
     */
    private boolean hasSingleChildren(SchemaNode parent) {
        for (int n = 0; n < parent.getChildCount(); ++n) {
            int subReturnValue;
            if ((subReturnValue = this.countFields((SchemaNode) parent.getChildAt(n), true)) > 1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the first node after root's subtree in preorder, or null at the end of the tree.
     */
    private static SchemaNode skipSubtree(SchemaNode root) {
        if (root == null) {
            return null;
        } else {
            SchemaNode result = (SchemaNode) root.getNextNode();

            while (result != null && result.getLevel() > root.getLevel()) {
                result = (SchemaNode) result.getNextNode();
            }

            return result;
        }
    }

    private Vector collectFrom(SchemaNode node) {
        return this.collectNodes(node, false);
    }

    /**
     * Collects the nodes of one page starting at node; with skipFirst it starts at the next
     * preorder node, returning null at the end of the tree and an empty vector if that node is not
     * below the start.
     */
    private Vector collectNodes(SchemaNode node, boolean skipFirst) {
        if (node == null) {
            return null;
        } else {
            Vector returnValue = new Vector();
            SchemaNode snode = node;
            if (skipFirst) {
                snode = (SchemaNode) snode.getNextNode();
                if (snode == null) {
                    return null;
                }

                if (snode.getLevel() <= node.getLevel()) {
                    return returnValue;
                }
            }

            // An excluded node ends the page when something visible was already collected or the
            // walk came from a parent; for a repeatable node on a root-only page this applies only
            // below the start node.
            if (this.isExcludedNode(snode)) {
                if (snode.maxOccurs != 1) {
                    if ((!this.rootOnly || snode.getLevel() > node.getLevel()) && (skipFirst || !this.allEmpty(returnValue))) {
                        return returnValue;
                    }
                } else if (skipFirst || !this.allEmpty(returnValue)) {
                    return returnValue;
                }
            }

            // A repeatable node is a page of its own: it is returned alone and becomes a list.
            if (snode.maxOccurs != 1 && (!this.rootOnly || snode.getLevel() > node.getLevel())) {
                returnValue.add(snode);
                return returnValue;
            } else {
                Vector v;
                SchemaNode sn;
                switch (snode.nodeKind) {
                    case tnModelGrChoice:
                        returnValue.add(snode);
                        // An inline choice lets the page go on with its next sibling.
                        if (this.useChoiceTabs && this.hasSingleChildren(snode) && (sn = (SchemaNode) snode.getNextSibling()) != null && (v = this.collectNodes(sn, false)) != null) {
                            for (int i = 0; i < v.size(); ++i) {
                                returnValue.add(v.elementAt(i));
                            }
                        }
                        break;
                    case tnModelGrSequence:
                    case tnModelGrAll:
                        Vector sq = new Vector();
                        SchemaNode current = snode;

                        int sqCount;
                        // While a group is more than two levels deep, it is added if not empty and
                        // the walk moves to the next preorder node and recounts; a depth of 3
                        // moves one step down, and the last count of 2 or less keeps its collected
                        // nodes.
                        for (sqCount = this.collectFields(true, current, sq, null); sqCount > 2; sqCount = this.collectFields(true, current, sq, null)) {
                            sq.clear();
                            switch (current.nodeKind) {
                                case tnModelGrSequence:
                                case tnModelGrAll:
                                case tnElement:
                                case tnMixedField:
                                    if (!this.isEmptyNode(current, false)) {
                                        returnValue.add(current);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            current = (SchemaNode) current.getNextNode();
                        }

                        for (sqCount = 0; sqCount < sq.size(); ++sqCount) {
                            returnValue.add(sq.elementAt(sqCount));
                        }
                        break;
                    case tnElement:
                    case tnMixedField:
                        if (!this.isEmptyNode(snode, false)) {
                            returnValue.add(snode);
                        }

                        // After an element its descendants are collected with skipFirst, so an
                        // element with child fields pulls them onto the same page.
                        if ((v = this.collectNodes(snode, true)) != null) {
                            for (int cn = 0; cn < v.size(); ++cn) {
                                returnValue.add(v.elementAt(cn));
                            }
                        }
                        break;
                    default:
                        break;
                }

                return returnValue;
            }
        }
    }

    /**
     * Resets the navigation state and returns the node after the standalone choice's subtree, or
     * null when the page has no standalone choice.
     */
    public final SchemaNode getNodeAfterChoice(AvvocatiXml state) {
        if (state != null) {
            state.abort[0] = false;
            state.choiceCount[0] = 0;
            state.choiceIndex[0] = 0;
        }

        return this.currentChoice != null ? skipSubtree(this.currentNode) : null;
    }

    /**
     * Returns where the next page starts: for an enabled required standalone choice, its selected
     * branch, with a 1-based choiceIndex in state, or the choice itself when nothing is selected;
     * otherwise nextNode. choiceCount reports the number of options.
     */
    public final SchemaNode getNextFormNode(AvvocatiXml state) {
        if (state != null) {
            state.abort[0] = false;
            state.choiceCount[0] = 0;
            state.choiceIndex[0] = 0;
        }

        if (this.currentChoice != null && this.currentChoice.isEnabled()) {
            if (state != null) {
                state.choiceCount[0] = this.currentNode.getChildCount();
            }

            if (!this.currentChoice.isRequired()) {
                return this.nextNode;
            } else {
                int index;
                if ((index = this.currentChoice.getSelectedIndex()) < 0) {
                    return this.currentNode;
                } else {
                    if (state != null) {
                        state.choiceIndex[0] = index + 1;
                    }

                    return (SchemaNode) this.currentNode.getChildAt(index);
                }
            }
        } else {
            return this.nextNode;
        }
    }

    public final SchemaNode getRootNode() {
        return this.rootNode;
    }

    /**
     * Uses the component name, split on camel case and capitalized, as the field name in messages.
     */
    private static String getComponentLabel(Component C) {
        String label = C.getName();
        return CourtFilingUtils.capitalizeFirst(CourtFilingUtils.splitCamelCase(label));
    }

    /**
     * Counts a component as active when enabled, or when it is a disabled ChoiceField whose none
     * option is selected.
     */
    private static boolean isComponentActive(Component C) {
        if (C.isEnabled()) {
            return true;
        } else {
            if (C instanceof ChoiceField) {
                ChoiceField CF;
                if ((CF = (ChoiceField) C).noneRadio != null && CF.noneRadio.isSelected()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Rebuilds each key reference combo from the current document: the current value is read
     * first, items and stored values are cleared and re-resolved from rootNode, and the old value
     * is set back on the new items.
     */
    public final void refreshComboItems() {
        if (this.keyRefFields != null && this.keyRefFields.size() > 0) {
            for (int n = 0; n < this.keyRefFields.size(); ++n) {
                SchemaAnnotation key;
                if ((key = (SchemaAnnotation) this.keyRefFields.elementAt(n)).formComponent != null) {
                    ComboBoxField cB;
                    String curValue = (String) getComponentValue(cB = (ComboBoxField) key.formComponent);
                    cB.removeAllItems();
                    cB.values.clear();
                    cB.displayTexts.clear();
                    Vector refList = new Vector();
                    IdentityConstraintKind constrainedType;
                    if ((constrainedType = SchemaTreeBuilder.resolveKeyRef(key, this.rootNode, refList)) == IdentityConstraintKind.icKeyRef) {
                        for (int k = 0; k < refList.size(); ++k) {
                            SchemaReference kv = (SchemaReference) refList.elementAt(k);
                            cB.values.add(kv.id);
                            cB.addItem(kv.description);
                        }
                    }

                    setComponentValue(cB, curValue);
                }
            }
        }

    }

    /**
     * Returns false when a unique or key field repeats a value already in use elsewhere in the
     * document, with the message filled and the field focused. With no such fields, or when the
     * page's tree has no sourceModel, it returns true.
     */
    private boolean checkDuplicates(String[] message) {
        if (this.uniqueFields != null && this.uniqueFields.size() > 0) {
            SchemaTreeModel src2 = SchemaTreeBuilder.getTree((SchemaNode) this.rootNode.userData);
            SchemaTreeModel target = SchemaTreeBuilder.getTree(this.rootNode);
            SchemaTreeModel source;
            if ((source = target.sourceModel) == null) {
                return true;
            } else {
                for (int n = 0; n < this.uniqueFields.size(); ++n) {
                    SchemaAnnotation f = (SchemaAnnotation) this.uniqueFields.elementAt(n);
                    // Empty values and NMTokens are skipped; each named constraint is looked up in
                    // the tree of the node the page was built from, and its values are gathered
                    // from the source model.
                    if (f.dataType != DataType.tpNMToken && f.value != null && f.value.toString().length() > 0) {
                        for (int k = 0; k < f.constraintNames.size(); ++k) {
                            String cname = (String) f.constraintNames.elementAt(k);
                            IdentityConstraint ref;
                            if ((ref = SchemaTreeBuilder.findConstraint(src2.identityConstraints, cname)) != null) {
                                Vector values = new Vector();
                                SchemaTreeBuilder.collectKeyRefs(source, ref, values, target, this.dataSource);

                                for (int i = 0; i < values.size(); ++i) {
                                    SchemaReference kv = (SchemaReference) values.elementAt(i);
                                    if (kv.id.equals((String) f.value)) {
                                        if (message != null && message.length > 0) {
                                            message[0] = "";
                                            if (f instanceof AttributeDecl) {
                                                message[0] = ((AttributeDecl) f).name + ": ";
                                            } else if (f.owner != null) {
                                                message[0] = f.owner.localName + ": ";
                                            }

                                            // The message starts with the attribute or element
                                            // name, as in "Codice: valore già presente", and adds
                                            // the path and description of the existing value when
                                            // known.
                                            message[0] = CourtFilingUtils.capitalizeFirst(CourtFilingUtils.splitCamelCase(message[0])) + "valore già presente";
                                            if (kv.annotation != null && kv.annotation.owner != null) {
                                                message[0] = message[0] + "\n\r(" + SchemaTreeBuilder.getNodePath(kv.annotation.owner) + "=\"" + kv.description + "\")";
                                            }
                                        }

                                        if (f.formComponent != null) {
                                            this.focusComponent((Component) f.formComponent);
                                        }

                                        return false;
                                    }
                                }
                            }
                        }

                    }
                }

                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Checks the page in order: a required standalone choice with no selection, then every active
     * component, then duplicate keys, then that a root-only page holds some text. In insertion
     * mode with parties it also asks for a confirmation and lets a parent ActPanel validate the
     * whole act.
     */
    public final boolean validate(String[] message) {
        if (this.currentChoice != null && this.currentChoice.isEnabled() && this.currentChoice.isRequired() && this.currentChoice.getSelectedIndex() < 0) {
            if (message != null && message.length > 0) {
                message[0] = getComponentLabel(this.currentChoice);
                if (message[0] != null && message[0].trim().length() > 0) {
                    message[0] = message[0] + ": ";
                }

                message[0] = message[0] + "selezionare una delle opzioni elencate";
            }

            return false;
        } else if (!this.validatePanel(this.contentPanel, message)) {
            return false;
        } else if (!this.checkDuplicates(message)) {
            return false;
        } else {
            String formText;
            if (this.rootOnly && ((formText = this.getFormText()) == null || formText.length() == 0)) {
                if (message != null && message.length > 0) {
                    message[0] = "Specificare un valore per proseguire";
                }

                return false;
            } else {
                if (this.hasParties && CourtFilingUtils.connectionMode == EditMode.evoslInserimento) {
                    if (!this.warned && CourtFilingUtils.askConfirmDefault(this, "E' importante aver controllato attentamente tutti i dati delle eventuali anagrafiche presenti, in particolare la forma giuridica.\r\nProseguire?", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                        return false;
                    }

                    this.warned = true;
                    Container container;
                    if ((container = this.getParent()) != null && container instanceof ActPanel) {
                        return ((ActPanel) container).validateAct(message);
                    }
                }

                return true;
            }
        }
    }

    /**
     * Validates each active component, and for active scroll panes also the active components in
     * their viewports; it stops at the first failure, leaving its message.
     */
    private boolean validatePanel(FormPanel targetPanel, String[] message) {
        for (int n = 0; n < targetPanel.getComponentCount(); ++n) {
            if (isComponentActive(targetPanel.getComponent(n))) {
                if (!this.validateComponent(targetPanel.getComponent(n), message)) {
                    return false;
                }

                Component C;
                if ((C = targetPanel.getComponent(n)) instanceof JScrollPane) {
                    JScrollPane S = (JScrollPane) C;

                    for (int k = 0; k < S.getComponentCount(); ++k) {
                        if (isComponentActive(S.getComponent(k)) && S.getComponent(k) instanceof JViewport) {
                            JViewport V = (JViewport) S.getComponent(k);

                            for (int m = 0; m < V.getComponentCount(); ++m) {
                                if (isComponentActive(V.getComponent(m)) && !this.validateComponent(V.getComponent(m), message)) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Scrolls only when the component has no visible area: the parent scrolls to its bounds
     * widened 20 pixels upward, so a field at y 300 and 23 high becomes the rectangle from 280 to
     * 323.
     */
    private static void scrollIntoView(Component C) {
        JComponent JC;
        Rectangle R;
        Container cF;
        if (C instanceof JComponent && ((R = (JC = (JComponent) C).getVisibleRect()).width <= 0 || R.height <= 0) && (cF = C.getParent()) != null && cF instanceof JComponent) {
            Rectangle FB;
            if ((FB = JC.getBounds()).y > 20) {
                FB.y -= 20;
            }

            FB.height += 20;
            ((JComponent) cF).scrollRectToVisible(FB);
        }

    }

    private void focusComponent(Component C) {
        scrollIntoView(C);
        C.requestFocus();
    }

    /**
     * Checks one component: required text, combos and areas must not be empty, non-empty fields
     * must pass validateInput, required choices need a selection and a valid selected branch, and
     * lists need at least minOccurs rows. Each failure fills the message and focuses the
     * component.
     */
    private boolean validateComponent(Component C, String[] message) {
        String val;
        int idx;
        if (C instanceof FormField) {
            FormField F;
            val = (F = (FormField) C).getDisplayValue();
            if (F.required && (val == null || val.length() == 0)) {
                if (message != null && message.length > 0) {
                    message[0] = getComponentLabel(F) + " è un campo obbligatorio";
                }

                this.focusComponent(F);
                return false;
            }

            if (val != null && val.length() > 0) {
                if (!F.validateInput(message)) {
                    if (message != null && message.length > 0) {
                        // The component name is put in front of the message that validateInput
                        // wrote.
                        message[0] = getComponentLabel(F) + message[0];
                    }

                    this.focusComponent(F);
                    return false;
                }

                SchemaAnnotation ad;
                // An invalid tax code or VAT number only asks for a confirmation; answering yes
                // accepts it.
                if (F.auxiliary != null && (ad = (SchemaAnnotation) F.auxiliary).simpleTypeName != null && ad.simpleTypeName.toLowerCase().equals("codicefiscale") && !P7mSigner.isValidTaxId(val) && CourtFilingUtils.askConfirmDefault(this, "Codice fiscale o partita IVA non valida. Proseguire comunque?", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    this.focusComponent(F);
                    return false;
                }
            }
        } else if (C instanceof ComboBoxField) {
            ComboBoxField cB;
            val = (cB = (ComboBoxField) C).getDisplayValue();
            if (cB.required && (val == null || val.length() == 0)) {
                if (message != null && message.length > 0) {
                    message[0] = getComponentLabel(cB) + " è un campo obbligatorio";
                }

                this.focusComponent(cB);
                return false;
            }
        } else if (C instanceof ChoiceField) {
            ChoiceField CF;
            if ((CF = (ChoiceField) C).isRequired()) {
                if (CF.getSelectedIndex() < 0) {
                    if (message != null && message.length > 0) {
                        message[0] = getComponentLabel(CF);
                        if (message[0] != null && message[0].trim().length() > 0) {
                            message[0] = message[0] + ": ";
                        }

                        message[0] = message[0] + "selezionare una delle opzioni elencate";
                    }

                    this.focusComponent(CF);
                    return false;
                }

                ChoiceGroup g;
                // The selected branch of an inline choice is validated as part of its choice.
                if ((g = this.findChoiceGroup(CF)) != null && (idx = CF.getSelectedIndex()) >= 0 && !this.validatePanel(g.branchPanels[idx], message)) {
                    scrollIntoView(g.branchPanels[idx].getParent());
                    return false;
                }
            }
        } else if (C instanceof RepeatableListField) {
            RepeatableListField L;
            if ((L = (RepeatableListField) C).getRowCount() < L.getMinOccurs()) {
                if (message != null && message.length > 0) {
                    if (L.getMinOccurs() == 1) {
                        message[0] = L.getCaption() + ": inserire almeno un elemento";
                    } else {
                        message[0] = L.getCaption() + ": inserire almeno " + L.getMinOccurs() + " elementi";
                    }
                }

                this.focusComponent(L);
                return false;
            }
        } else if (C instanceof Latin9TextArea) {
            Latin9TextArea T;
            val = (T = (Latin9TextArea) C).getValue();
            if (T.required && (val == null || val.length() == 0)) {
                if (message != null && message.length > 0) {
                    message[0] = getComponentLabel(T) + " è un campo obbligatorio";
                }

                this.focusComponent(T);
                return false;
            }
        }

        return true;
    }

    /**
     * Shows a stored value in its control: strings for fields, combos and areas, an Integer option
     * index for choices, where null clears the selection, and a Boolean for check boxes, where
     * null unchecks. Other component types are left alone.
     */
    public static void setComponentValue(Component c, Object value) {
        if (c instanceof FormField) {
            ((FormField) c).setValue((String) value);
        } else if (c instanceof ComboBoxField) {
            ((ComboBoxField) c).setValue((String) value);
        } else if (c instanceof ChoiceField) {
            if (value != null) {
                ((ChoiceField) c).setSelectedIndex(((Integer) value).intValue());
            } else {
                ((ChoiceField) c).setSelectedIndex(-1);
            }
        } else if (c instanceof CheckBoxField) {
            if (value != null) {
                ((CheckBoxField) c).setSelected((Boolean) value);
            } else {
                ((CheckBoxField) c).setSelected(false);
            }
        } else if (c instanceof Latin9TextArea) {
            ((Latin9TextArea) c).setValue((String) value);
        }

    }

    /**
     * Reads a control's value as a String, an Integer option index for choices or a Boolean for
     * check boxes. Reading also stores the valore causa, ruolo, oggetto and ufficio values into
     * the session fields that addField uses as defaults.
     */
    private static Object getComponentValue(Component c) {
        Object returnValue = null;
        if (c instanceof FormField) {
            returnValue = ((FormField) c).getDisplayValue();
            String nodePath = null;
            if (((FormField) c).nodePath != null) {
                nodePath = (String) ((FormField) c).nodePath;
            }

            if (isValoreCausa(((FormField) c).getName(), nodePath)) {
                CourtFilingUtils.valoreCausa = ((FormField) c).getDisplayValue();
            }
        } else if (c instanceof ComboBoxField) {
            returnValue = ((ComboBoxField) c).getValue();
            String nodePath = null;
            String fieldName;
            if (((ComboBoxField) c).nodePath != null) {
                nodePath = (String) ((ComboBoxField) c).nodePath;
            }

            if (nodePath != null) {
                if (isRuoloAttribute(fieldName = ((ComboBoxField) c).getName(), nodePath)) {
                    CourtFilingUtils.ruoloDescription = ((ComboBoxField) c).getDisplayValue().trim();
                } else if (isOggettoField(fieldName, nodePath)) {
                    CourtFilingUtils.oggettoCode = ((ComboBoxField) c).getValue();
                    CourtFilingUtils.oggettoDescription = ((ComboBoxField) c).getDisplayValue();
                } else if (nodePath != null && fieldName.toLowerCase().equals("ufficio") && (nodePath.endsWith("/pt:AttoIntroduttivo/pt:destinazione/attr:ufficio") || nodePath.endsWith("/pt:AttoProcedimento/pt:procedimento/attr:ufficio") || nodePath.endsWith("atti/CorsoCausa/AttoDelega/riferimentoCausa/attr:ufficio") || nodePath.endsWith("atti/CorsoCausa/AttoDelega/destinazione/attr:ufficio"))) {
                    CourtFilingUtils.lastOfficeCode = ((ComboBoxField) c).getValue();
                    CourtFilingUtils.officeName = ((ComboBoxField) c).getDisplayValue();
                }
            }
        } else if (c instanceof ChoiceField) {
            returnValue = ((ChoiceField) c).getSelectedIndex();
        } else if (c instanceof CheckBoxField) {
            returnValue = ((CheckBoxField) c).isSelected();
        } else if (c instanceof Latin9TextArea) {
            returnValue = ((Latin9TextArea) c).getValue();
        }

        return returnValue;
    }

    /**
     * Returns the text shown by a control for page summaries; DateField is tested before FormField
     * so a date field yields its formatted date, and check boxes and labels give an empty string.
     */
    private static String getComponentText(Component c) {
        String returnValue = "";
        if (c instanceof DateField) {
            returnValue = ((DateField) c).getFormattedDate();
        } else if (c instanceof FormField) {
            returnValue = ((FormField) c).getDisplayValue();
        } else if (c instanceof ComboBoxField) {
            returnValue = ((ComboBoxField) c).getDisplayValue();
        } else if (c instanceof ChoiceField) {
            returnValue = ((ChoiceField) c).getSelectedText();
        } else if (c instanceof Latin9TextArea) {
            returnValue = ((Latin9TextArea) c).getValue();
        }

        return returnValue;
    }

    /**
     * Appends a non-empty value with " - " as separator, so "Rossi" and "Mario" give "Rossi -
     * Mario".
     */
    private static String appendText(String text, String value) {
        if (value != null && value.length() > 0) {
            if (text.length() > 0) {
                text = text + " - ";
            }

            text = text + value;
        }

        return text;
    }

    /**
     * Summarizes the page text; saveNode stores it as a row label, and validate uses it to tell
     * whether a root-only page holds anything.
     */
    public final String getFormText() {
        return this.collectText(this.contentPanel);
    }

    /**
     * Joins the shown text of the panel's components; a choice adds its selected option and its
     * selected branch's text. Only the first non-empty active component inside each scroll pane
     * counts, cut to 30 characters, so a 45-character text keeps its first 30.
     */
    private String collectText(FormPanel targetPanel) {
        String returnValue = "";

        JScrollPane s;
        for (int n = 0; n < targetPanel.getComponentCount(); ++n) {
            returnValue = appendText(returnValue, getComponentText(targetPanel.getComponent(n)));
            if (targetPanel.getComponent(n) instanceof ChoiceField) {
                ChoiceField C = (ChoiceField) targetPanel.getComponent(n); // il testo dell'opzione scelta e' gia' in getComponentText
                ChoiceGroup g;
                int idx;
                String bv;
                if ((g = this.findChoiceGroup(C)) != null && (idx = C.getSelectedIndex()) >= 0 && (bv = this.collectText(g.branchPanels[idx])) != null && bv.length() > 0) {
                    returnValue = appendText(returnValue, bv);
                }
            }

            if (targetPanel.getComponent(n) instanceof JScrollPane) {
                s = (JScrollPane) targetPanel.getComponent(n);

                for (int k = 0; k < s.getComponentCount(); ++k) {
                    if (isComponentActive(s.getComponent(k)) && s.getComponent(k) instanceof JViewport) {
                        JViewport V = (JViewport) s.getComponent(k);

                        for (int m = 0; m < V.getComponentCount(); ++m) {
                            String tv;
                            if (isComponentActive(V.getComponent(m)) && (tv = getComponentText(V.getComponent(m))) != null && tv.length() > 0) {
                                int extractedLength = 30;
                                if (30 > tv.length()) {
                                    extractedLength = tv.length();
                                }

                                returnValue = appendText(returnValue, tv.substring(0, extractedLength));
                                break;
                            }
                        }
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Saves the whole tree without a panel, so no valueSummary is recomputed.
     */
    public static void saveValues(SchemaTreeModel tree) {
        saveNode((SchemaNode) tree.getRoot(), null);
    }

    /**
     * Copies control values into the annotations: attributes first, then the node's own control,
     * then the children. List nodes stop at their own value, untyped nodes with constraints take
     * the panel text as valueSummary, a required choice saves only its selected branch, and an
     * optional choice has its value cleared and saves none of its children.
     */
    public static void saveNode(SchemaNode node, SchemaFormPanel parentPanel) {
        if (node != null) {
            AttributeDecl attr;
            if (node.allAttributes != null && node.allAttributes.size() > 0) {
                for (int n = 0; n < node.allAttributes.size(); ++n) {
                    if ((attr = (AttributeDecl) node.allAttributes.elementAt(n)).formComponent != null) {
                        attr.value = getComponentValue((Component) attr.formComponent);
                    }
                }
            }

            if (node.annotation.formComponent != null) {
                node.annotation.value = getComponentValue((Component) node.annotation.formComponent);
                if (node.nestedModels != null) {
                    return;
                }

                if (node.annotation.dataType == DataType.tpNone && parentPanel != null && SchemaTreeBuilder.hasConstraints(node)) {
                    node.valueSummary = parentPanel.getFormText();
                }

                if (node.annotation.formComponent instanceof ChoiceField) {
                    ChoiceField fp = (ChoiceField) node.annotation.formComponent;
                    if (fp.isRequired()) {
                        int idx;
                        if ((idx = fp.getSelectedIndex()) >= 0) {
                            saveNode((SchemaNode) node.getChildAt(idx), parentPanel);
                        }
                        return;
                    }

                    node.annotation.value = null;
                    return;
                }
            }

            for (int n = 0; n < node.getChildCount(); ++n) {
                saveNode((SchemaNode) node.getChildAt(n), parentPanel);
            }

        }
    }

    // Entry points for the choice, list and listener classes that work on this panel.
    static CheckBoxField createOptionCheckBox(SchemaFormPanel panel, String name, String label, int x, int y, int width) {
        // Builds an option check box at the fixed position x 10, y 5 with the given width.
        return createCheckBox(name, label, 10, 5, width);
    }

    /**
     * Builds an option label at x 10 and the given y.
     */
    static FieldLabel createOptionLabel(SchemaFormPanel panel, String name, String text, int x, int y, boolean required) {
        return createLabel(name, text, 10, y, required);
    }

    static RadioField createOptionRadio(SchemaFormPanel panel, String name, String label, int x, int y, int width) {
        return createRadioButton(name, label, x, y, width);
    }

    static void enableChoiceBranch(SchemaFormPanel panel, ChoiceField choice, boolean enabled) {
        panel.setChoiceBranchEnabled(choice, enabled);
    }

    static void copyText(SchemaFormPanel panel, String text) {
        copyToClipboard(text);
    }

    /**
     * The dialog gets the combo's selection minus one and its result goes back plus one, so combo
     * index 4 opens at 3 and a pick of 7 selects 8; focus returns to the combo whether or not the
     * search was confirmed.
     */
    static void searchItem(SchemaFormPanel panel, ActionEvent event) {
        SmallButton source;
        if ((source = (SmallButton) event.getSource()).target != null && source.target instanceof ComboBoxField) {
            ComboBoxField combo = (ComboBoxField) source.target;
            try {
                SearchInListDialog dialog;
                if (panel.owner != null) {
                    dialog = new SearchInListDialog(panel.owner, combo.displayTexts, combo.getSelectedIndex() - 1);
                } else {
                    dialog = new SearchInListDialog(combo.displayTexts, combo.getSelectedIndex() - 1);
                }

                if (dialog.showDialog()) {
                    combo.setSelectedIndex(dialog.selectedIndex + 1);
                }

                dialog.dispose();
            } catch (Throwable e) {
                CourtFilingUtils.showError(e);
            }

            panel.focusComponent(combo);
        }
    }

    /**
     * Opens the fraction dialog on the field's current value, 0.0 when the field is empty, and
     * writes the computed quota back when confirmed.
     */
    static void calculateFraction(SchemaFormPanel panel, ActionEvent event) {
        SmallButton source;
        if ((source = (SmallButton) event.getSource()).target != null && source.target instanceof NumberField) {
            NumberField field = (NumberField) source.target;
            double d = 0.0;
            BigDecimal decimal;
            if ((decimal = field.getBigDecimalValue()) != null) {
                d = decimal.doubleValue();
            }

            try {
                QuotaFractionDialog dialog;
                if (panel.owner != null) {
                    dialog = new QuotaFractionDialog(panel.owner, d);
                } else {
                    dialog = new QuotaFractionDialog(d);
                }

                if (dialog.showDialog()) {
                    field.setValue(dialog.quota);
                }

                dialog.dispose();
            } catch (Throwable e) {
                CourtFilingUtils.showError(e);
            }

            panel.focusComponent(field);
        }
    }

    static void legalFormChanged(SchemaFormPanel panel, ActionEvent event) {
        updateNameRequired(event);
    }

    /**
     * In debug mode the check box carries its schema path in label, which a click copies to the
     * clipboard.
     */
    static void copyCheckBoxPath(SchemaFormPanel panel, ActionEvent event) {
        CheckBoxField source;
        if ((source = (CheckBoxField) event.getSource()).label != null) {
            copyToClipboard((String) source.label);
        }
    }

    /**
     * Shows only the selected branch pane of the group; pane n is at index n of the group panel
     * because the panes were added in branch order.
     */
    static void showChoiceBranch(SchemaFormPanel panel, ActionEvent event) {
        RadioField source = (RadioField) event.getSource();
        ChoiceField parent = (ChoiceField) source.getParent();
        ChoiceGroup g;
        int idx;
        if ((g = panel.findChoiceGroup(parent)) != null && (idx = parent.getSelectedIndex()) >= 0) {
            for (int n = 0; n < g.branchPanels.length; ++n) {
                if (n == idx) {
                    g.panel.getComponent(n).setVisible(true);
                } else {
                    g.panel.getComponent(n).setVisible(false);
                }
            }
        }
    }

    /**
     * The checkbox state is stored in the node before updateChoices runs, because enableTree reads
     * that value to decide whether the flag's subtree is enabled.
     */
    static void toggleFlag(SchemaFormPanel panel, ActionEvent event) {
        CheckBoxField source;
        SchemaNode node;
        if ((source = (CheckBoxField) event.getSource()).label != null && (node = (SchemaNode) source.label).annotation.formComponent != null) {
            node.annotation.value = getComponentValue((Component) node.annotation.formComponent);
            panel.updateChoices();
            if (CourtFilingUtils.debugMode) {
                copyToClipboard(node.defaultPath);
            }
        }
    }

    /**
     * Lets the user pick a stored lawyer in a read-only list and loads the record into the page's
     * tree. When the record has no street, postcode, town or province, a document with the root
     * Avvocato is loaded as well; updateChoices then refreshes enabled states.
     */
    static void selectLawyer(SchemaFormPanel panel, ActionEvent event) {
        boolean selected = false;
        Avvocato record = null;
        try {
            AvvocatiDialog dialog;
            if (panel.owner != null) {
                dialog = new AvvocatiDialog(panel.owner, CourtFilingUtils.senderFiscalCode);
            } else {
                dialog = new AvvocatiDialog(CourtFilingUtils.senderFiscalCode);
            }

            dialog.getesAvvocatiTable().getNewButton().setVisible(false);
            dialog.getesAvvocatiTable().getEditButton().setVisible(false);
            dialog.getesAvvocatiTable().getDeleteButton().setVisible(false);
            dialog.getesAvvocatiTable().disableEditing(false);
            dialog.getbtAnnulla().setText("Annulla");
            int selectedRow;
            if (dialog.showDialog() && (selectedRow = dialog.getesAvvocatiTable().getSelectedRow()) >= 0) {
                selected = true;
                record = (Avvocato) dialog.getesAvvocatiTable().avvocati.elementAt(selectedRow);
            }

            dialog.dispose();
            if (selected) {
                Document document = SchemaTreeBuilder.buildLawyerDocument(record);
                SchemaTreeBuilder.loadDocument(panel.schemaTree, document, true, false);
                if (record.via.length() <= 0 && record.cap.length() <= 0 && record.localita.length() <= 0 && record.provincia.length() <= 0) {
                    Document emptyDocument = null;
                    try {
                        emptyDocument = XmlUtils.createDocument("Avvocato");
                    } catch (Exception e) {
                        CourtFilingUtils.showError(e);
                    }

                    SchemaTreeBuilder.loadDocument(panel.schemaTree, emptyDocument, true, false);
                }

                panel.updateChoices();
            }
        } catch (Throwable e) {
            CourtFilingUtils.showError(e);
        }
    }
}
