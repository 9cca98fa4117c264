/*
 * Panel for an xs:choice where each option is a radio in one ToggleGroup. An extra radio that is
 * never added to the panel stands for "no option". A required choice gets a caption. An optional
 * one gets a checkbox whose toggle asks SchemaFormPanel to enable or disable the branch. Selecting
 * an option from code also calls SchemaFormPanel.showChoiceBranch, so the matching branch panel is
 * shown.
 */
package unnamed;

import java.awt.event.ActionEvent;

import app.ui.CheckBoxField;
import app.ui.FieldLabel;
import app.ui.FormPanel;
import app.ui.RadioField;
import app.ui.ToggleGroup;

// Scelta tra rami alternativi (xs:choice): didascalia, o casella se la scelta e' facoltativa, e un'opzione per ramo
public final class ChoiceField extends FormPanel {
    /**
     * Never added to the panel, so it stays invisible; setSelectedIndex selects it as the "no
     * option" state.
     */
    RadioField noneRadio = new RadioField();
    private ToggleGroup group = new ToggleGroup();
    private RadioField[] radios;
    private FieldLabel label = null;
    private CheckBoxField check = null;
    private SchemaFormPanel panel;
    private boolean required;

    public ChoiceField(SchemaFormPanel panel, String text, String caption, int x, int y, int width, String[] options, int selectedIndex, int unused, boolean required) {
        this.panel = panel;
        this.required = required;
        setLayout(null);
        setName(text);
        if (required) {
            add(label = SchemaFormPanel.createOptionLabel(panel, "lb" + text, caption, x, 5, true));
        } else {
            add(check = SchemaFormPanel.createOptionCheckBox(panel, "ck" + text, caption, x, 5, width - 20));
            check.addActionListener(e -> SchemaFormPanel.enableChoiceBranch(panel, this, check.isSelected()));
        }
        // Options start below the caption row at 30 and step 23 pixels; the height ends 5 below
        // the last, e.g. three options give top 99 and height 104.
        int top = 30;
        group.add(noneRadio);
        radios = new RadioField[options.length];
        for (int n = 0; n < options.length; n++, top += 23) {
            add(radios[n] = SchemaFormPanel.createOptionRadio(panel, text + n, options[n], 30, top, width - 40));
            group.add(radios[n]);
        }
        setBounds(x, y, width, top + 5);
        // Runs after every radio exists, because selecting one triggers branch display through the
        // panel.
        setSelectedIndex(selectedIndex);
    }

    public int getSelectedIndex() {
        for (int n = 0; n < radios.length; n++)
            if (radios[n].isSelected())
                return n;
        return -1;
    }

    // seleziona l'opzione e ne mostra il ramo; -1 toglie la selezione
    public void setSelectedIndex(int index) {
        // Out-of-range values, including -1, select the hidden radio and do not notify the panel.
        if (index < 0 || index >= radios.length) {
            noneRadio.setSelected(true);
            return;
        }
        radios[index].setSelected(true);
        // Builds the event a user click would produce, so the same branch logic runs.
        SchemaFormPanel.showChoiceBranch(panel, new ActionEvent(radios[index], ActionEvent.ACTION_PERFORMED, ""));
    }

    public String getSelectedText() {
        int index = getSelectedIndex();
        return index < 0 ? "" : radios[index].getText();
    }

    // obbligatoria, oppure facoltativa e attivata dall'utente
    public boolean isRequired() {
        // When required is true the check field is null, but it is never read because ||
        // short-circuits.
        return required || check.isSelected();
    }

    // valore gia' presente: la scelta facoltativa risulta attivata
    public void setLocked(boolean locked) {
        if (check != null)
            check.setSelected(locked);
    }

    public void setForced(boolean forced) {
        if (check != null)
            check.setSelected(forced);
    }

    public FieldLabel getLabel() {
        return label;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passes the state to every child, including the caption or checkbox.
        for (int n = 0; n < getComponentCount(); n++)
            getComponent(n).setEnabled(enabled);
    }
}
