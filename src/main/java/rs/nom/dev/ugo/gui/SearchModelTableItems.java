/*
 * Loads all tables and all table groups, and shows each table with its group name, name, position
 * and sort value. Group names are resolved for each cell by scanning the loaded group list, so
 * both lists must come from the same reload. reloadTables is public but does not notify listeners,
 * so a caller that reloads must also fire a change event.
 */
package rs.nom.dev.ugo.gui;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import rs.nom.dev.ugo.models.Table;
import rs.nom.dev.ugo.models.TableGroup;
import rs.nom.dev.ugo.util.Language;

public class SearchModelTableItems extends AbstractTableModel
{
    public List<Table> tables;
    private List<TableGroup> tableGroups;
      /**
       * getColumnCount returns this array's length, so a new name also needs a case in getValueAt.
       */
      private String[] tableModelColumnNames = {
      Language.get("Grupa"), Language.get("Naziv"), "pos_x", "pos_y", Language.get("AllOrder sort"), Language.get("Boja")
    };

    public SearchModelTableItems() {
        reloadTables();
    }

    /**
     * Both lists are replaced together so that group lookups match the tables shown. Listeners are
     * not notified here.
     */
    public void reloadTables() {
        tables = Table.findAll();
        tableGroups = TableGroup.findAll();
    }
    
  

    @Override
    public int getRowCount() {
        return tables.size();
    }

    @Override
    public int getColumnCount() {
        return tableModelColumnNames.length;
    }

  

    @Override
    public String getColumnName(int col) {
        return tableModelColumnNames[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
                // The table's Integer table_group_id and the group's Long id are compared as long
                // values. For example, group id 3 matches a table_group_id of 3. A table with a
                // null group id, or with no matching group, shows an empty string.
                for (TableGroup g : tableGroups) {
                    Integer groupId = tables.get(rowIndex).getInteger("table_group_id");
                    if (groupId != null && g.getLongId() != null && g.getLongId().longValue() == groupId.longValue()) {
                        return g.getString("name");
                    }
                }
                return "";
            case 1:
                return tables.get(rowIndex).getString("name");
            case 2:
                return tables.get(rowIndex).getInteger("position_x");
            case 3:
                return tables.get(rowIndex).getInteger("position_y");
            case 4:
                return tables.get(rowIndex).getInteger("allorder_sort");
        }
        return "";
    }
}
