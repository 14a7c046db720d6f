/*
 * Stand-in for the table-plan picker library, which no registry serves. A modal dialog that
 * draws the rooms and tables of the plan text it is given and sets selectedID to the table
 * clicked. Plan lines: "SALA,name,r,g,b,groupId" opens a room; "STO,name,r,g,b,x,y,angle,w,h,
 * KVADRATNI|KRUZNI,id,PRAZAN|PUN,color,NS| ,opened" is a table of the last room.
 */
package com.protozoik.tables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class TableSelector extends JDialog {

    /** The table clicked; when the dialog is closed without a click it keeps the value it had. */
    public int selectedID;

    public TableSelector(Frame owner, String title, String sel) {
        super(owner, title, true);
        JTabbedPane rooms = new JTabbedPane();
        Room room = null;
        for (String line : sel.split("\n")) {
            String[] f = line.split(",", -1);
            if (f[0].equals("SALA")) {
                room = new Room(new Color(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4])));
                rooms.addTab(f[1], room);
            } else if (f[0].equals("STO") && room != null) {
                room.tables.add(new Spot(f));
            }
        }
        setContentPane(rooms);
        setSize(800, 600);
        setLocationRelativeTo(owner);
    }

    /** One table of the plan, with the shape it is drawn as. */
    private static class Spot {

        final String name;
        final int id;
        final boolean full;
        final boolean ns;
        final Color color;
        final Shape shape;

        Spot(String[] f) {
            name = f[1];
            color = new Color(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]));
            int x = Integer.parseInt(f[5]), y = Integer.parseInt(f[6]);
            int w = Integer.parseInt(f[8]), h = Integer.parseInt(f[9]);
            Shape s = f[10].equals("KRUZNI") ? new Ellipse2D.Double(x, y, w, h) : new Rectangle(x, y, w, h);
            shape = AffineTransform.getRotateInstance(Math.toRadians(Integer.parseInt(f[7])), x + w / 2.0, y + h / 2.0)
                    .createTransformedShape(s);
            id = Integer.parseInt(f[11]);
            full = f[12].equals("PUN");
            ns = f[14].trim().startsWith("NS");
        }
    }

    /** A room: draws its tables, full ones filled in their colour, and selects the one clicked. */
    private class Room extends JPanel {

        final List<Spot> tables = new ArrayList<Spot>();

        Room(Color background) {
            setBackground(background);
            setPreferredSize(new Dimension(800, 560));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    for (Spot t : tables) {
                        if (t.shape.contains(e.getPoint())) {
                            selectedID = t.id;
                            dispose();
                            return;
                        }
                    }
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            for (Spot t : tables) {
                g2.setColor(t.full ? t.color : Color.WHITE);
                g2.fill(t.shape);
                g2.setColor(t.id == selectedID ? Color.BLUE : Color.BLACK);
                g2.setStroke(new BasicStroke(t.id == selectedID ? 4 : 2));
                g2.draw(t.shape);
                Rectangle b = t.shape.getBounds();
                g2.setColor(t.full && t.color.getRed() + t.color.getGreen() + t.color.getBlue() < 384 ? Color.WHITE : Color.BLACK);
                String label = t.ns ? t.name + " NS" : t.name;
                g2.drawString(label, b.x + (b.width - g2.getFontMetrics().stringWidth(label)) / 2, b.y + b.height / 2 + 5);
            }
        }
    }
}
