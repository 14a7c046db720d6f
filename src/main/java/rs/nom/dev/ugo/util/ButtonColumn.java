/*
 * Turns one JTable column into clickable buttons by registering a single object as both the
 * renderer and the editor of that column. The renderer paints every cell with one shared button. A
 * click starts editing, which hands out the edit button, and that button's listener passes the
 * model row to the action.
 */
package rs.nom.dev.ugo.util;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Shows one column of a JTable as buttons. A click fires the given action with the model row
 * index of the clicked row as its action command.
 */
public class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {

    private final JTable table;
    private final Action action;
    private final JButton renderButton = new JButton();
    private final JButton editButton = new JButton();
    private Object editorValue;

    public ButtonColumn(JTable table, Action action, int column) {
        this.table = table;
        this.action = action;

        editButton.setFocusPainted(false);
        editButton.addActionListener(e -> {
            // The row is read and mapped through sorting before fireEditingStopped, because
            // stopping the edit clears the table's editing row. In a sorted table, view row 2 may
            // be model row 4, and the command is then "4".
            int row = table.convertRowIndexToModel(table.getEditingRow());
            fireEditingStopped();
            ActionEvent event = new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "" + row);
            this.action.actionPerformed(event);
        });

        TableColumnModel columnModel = table.getColumnModel();
        columnModel.getColumn(column).setCellRenderer(this);
        columnModel.getColumn(column).setCellEditor(this);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        if (isSelected) {
            renderButton.setForeground(table.getSelectionForeground());
            renderButton.setBackground(table.getSelectionBackground());
        } else {
            renderButton.setForeground(table.getForeground());
            renderButton.setBackground(javax.swing.UIManager.getColor("Button.background"));
        }
        renderButton.setText(value == null ? "" : value.toString());
        return renderButton;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column) {
        // The value is kept only to be handed back by getCellEditorValue, so ending the edit
        // writes the cell's own value back unchanged.
        editorValue = value;
        editButton.setText(value == null ? "" : value.toString());
        return editButton;
    }

    @Override
    public Object getCellEditorValue() {
        return editorValue;
    }
}
