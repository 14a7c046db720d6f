/*
 * Loads users once at construction, newest id first, with one fixed username left out, and exposes
 * them as a four-column table model. Each cell reads one attribute of the user at that row
 * directly. Within this class only the constructor fills the list, so later changes need a new
 * model instance.
 */
package rs.nom.dev.ugo.gui;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.util.Language;

public class SearchModelOperaterItems extends AbstractTableModel
{
    public List<User> users;

    public SearchModelOperaterItems() {
        reloadReceivingItems();
    }

    private void reloadReceivingItems() {
        // The one username named in the query never appears as a row. Every other user is listed
        // in descending id order.
        users = User.findBySQL("select * from users where username !='kasapro' order by id desc");
    }

    @Override
    public int getRowCount() {
        return users.size();
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    /**
     * getColumnCount returns a hard-coded 4, so adding or removing a name here needs the same
     * change there and a matching case in getValueAt.
     */
    private String[] tableModelColumnNames = {
      Language.get("Korisnik"), Language.get("Nivo"), Language.get("Ime i prezime"), Language.get("Oib")
    };

    @Override
    public String getColumnName(int col) {
        return tableModelColumnNames[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
                return users.get(rowIndex).getString("username");
            case 1:
                // The level is shown as the raw user_level_id integer, not as a looked-up name.
                return users.get(rowIndex).getInteger("user_level_id");
            case 2:
                return users.get(rowIndex).getString("full_name");
            case 3:
                return users.get(rowIndex).getString("oib");
        }
        return "";
    }
}
