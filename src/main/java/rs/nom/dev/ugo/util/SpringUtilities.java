/*
 * Lays out a container's components as rows and columns on SpringLayout springs, so the sizes
 * follow each component's own springs. makeCompactGrid sets every cell's x, width, y and height,
 * then the parent's edges. getConstraints maps a grid cell to its component.
 */
package rs.nom.dev.ugo.util;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Grid helper for panels laid out with SpringLayout.
 */
public class SpringUtilities {

    /**
     * Arranges the first rows*cols components of parent in a grid where each column is as wide
     * as its widest component and each row as tall as its tallest one. The parent must use
     * SpringLayout.
     */
    public static void makeCompactGrid(Container parent, int rows, int cols,
            int initialX, int initialY, int xPad, int yPad) {
        SpringLayout layout = (SpringLayout) parent.getLayout();

        Spring x = Spring.constant(initialX);
        for (int c = 0; c < cols; c++) {
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows; r++) {
                width = Spring.max(width, getConstraints(parent, r, c, cols).getWidth());
            }
            for (int r = 0; r < rows; r++) {
                SpringLayout.Constraints constraints = getConstraints(parent, r, c, cols);
                constraints.setX(x);
                constraints.setWidth(width);
            }
            // x runs from initialX past each column's width plus xPad. With initialX 6, xPad 6 and
            // widths 50 and 80, the columns start at 6 and 62 and the east edge ends at 148.
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }

        Spring y = Spring.constant(initialY);
        for (int r = 0; r < rows; r++) {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols; c++) {
                height = Spring.max(height, getConstraints(parent, r, c, cols).getHeight());
            }
            for (int c = 0; c < cols; c++) {
                SpringLayout.Constraints constraints = getConstraints(parent, r, c, cols);
                constraints.setY(y);
                constraints.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }

        // Tying the parent's south and east edges to the final y and x gives the parent a
        // preferred size that holds the grid plus one trailing pad.
        SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
        parentConstraints.setConstraint(SpringLayout.SOUTH, y);
        parentConstraints.setConstraint(SpringLayout.EAST, x);
    }

    private static SpringLayout.Constraints getConstraints(Container parent, int row, int col, int cols) {
        SpringLayout layout = (SpringLayout) parent.getLayout();
        // Components are read row by row: with 3 columns, row 1 column 2 is component 5. The
        // parent needs at least rows*cols components, and any beyond that are left alone.
        Component c = parent.getComponent(row * cols + col);
        return layout.getConstraints(c);
    }
}
