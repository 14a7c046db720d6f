package rs.nom.dev.ugo.gui;

import java.awt.Color;
import java.awt.Font;
import javax.swing.JButton;

/**
 * The look of the buttons in the settings forms: white 18pt Arial on the button's colour.
 */
final class FormButtons {

    private FormButtons() {
    }

    static void style(JButton button, Color color) {
        button.setBackground(color);
        button.setFont(new Font("Arial", Font.PLAIN, 18));
        button.setForeground(Color.WHITE);
    }
}
