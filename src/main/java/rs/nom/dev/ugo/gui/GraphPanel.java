/*
 * Draws a bar chart scaled to the largest value. The left axis has a ten-step grid, each positive
 * bar has its value above it, and each bar has a label below it. paintComponent does all the work
 * on every repaint from the current scores array: it measures the plot area inside fixed margins,
 * picks the scale, draws the grid, then the bars, then the axes over them. setScores and setLabels
 * only swap an array and ask for a repaint. Null or empty scores leave the panel blank.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Bar chart of one value per bar. The bars are labelled with their index (the hour of the day in
 * ReportSoldByHours) unless labels are given. A null value is drawn as zero.
 */
public class GraphPanel extends JPanel {

    /**
     * Margin on the top and right. The left and bottom margins add LABEL_PADDING for the axis
     * labels, so the plot starts 70 pixels from the left edge and ends 70 pixels above the bottom
     * edge.
     */
    private static final int PADDING = 25;
    private static final int LABEL_PADDING = 45;
    private static final int Y_DIVISIONS = 10;
    private static final Color BAR_COLOR = new Color(92, 151, 70);
    private static final Color GRID_COLOR = new Color(200, 200, 200);

    private Double[] scores;
    private String[] labels;

    public GraphPanel(Double[] scores) {
        this.scores = scores;
        setBackground(Color.WHITE);
    }

    public void setScores(Double[] scores) {
        this.scores = scores;
        invalidate();
        repaint();
    }

    /**
     * Names the bars, one label per score.
     */
    public void setLabels(String[] labels) {
        this.labels = labels;
        repaint();
    }

    /**
     * Null entries count as zero both for the scale and for the bar height, so a gap in the data
     * draws no bar and no value label.
     */
    private double valueAt(int i) {
        return scores[i] == null ? 0d : scores[i];
    }

    private double getMaxScore() {
        double max = 0d;
        for (int i = 0; i < scores.length; i++) {
            max = Math.max(max, valueAt(i));
        }
        return max;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (scores == null || scores.length == 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setFont(new Font("Dialog", Font.PLAIN, 11));
        FontMetrics metrics = g2.getFontMetrics();

        int left = PADDING + LABEL_PADDING;
        int bottom = getHeight() - PADDING - LABEL_PADDING;
        int chartWidth = getWidth() - left - PADDING;
        int chartHeight = bottom - PADDING;
        if (chartWidth <= 0 || chartHeight <= 0) {
            return;
        }

        // The scale rounds the top up to a whole number, so the grid labels stay readable.
        double max = Math.ceil(getMaxScore());
        // If every value is zero or null, max is 0 and the bar heights below would divide by it. A
        // 0 to 10 scale is used instead, and the bars stay flat.
        if (max <= 0) {
            max = Y_DIVISIONS;
        }

        for (int i = 0; i <= Y_DIVISIONS; i++) {
            int y = bottom - i * chartHeight / Y_DIVISIONS;
            g2.setColor(GRID_COLOR);
            g2.drawLine(left + 1, y, left + chartWidth, y);
            g2.setColor(Color.BLACK);
            // Grid labels are rounded to whole numbers. With a max of 8 the steps 0.8, 1.6 and 2.4
            // print as 1, 2 and 2.
            String yLabel = String.format("%.0f", max * i / Y_DIVISIONS);
            g2.drawString(yLabel, left - metrics.stringWidth(yLabel) - 5, y + metrics.getHeight() / 2 - 3);
        }

        // Each bar takes 70% of its slot and is centred in it. For example, 480 pixels over 24
        // bars gives 20-pixel slots, 14-pixel bars and a 3-pixel inset on each side.
        double barSpace = (double) chartWidth / scores.length;
        int barWidth = Math.max(1, (int) (barSpace * 0.7));
        for (int i = 0; i < scores.length; i++) {
            int x = left + (int) (i * barSpace + (barSpace - barWidth) / 2);
            // Height is relative to the rounded max. A value of 7.1 on a max of 8 over 200 pixels
            // gives a bar of 177 pixels.
            int barHeight = (int) (valueAt(i) / max * chartHeight);
            g2.setColor(BAR_COLOR);
            g2.fillRect(x, bottom - barHeight, barWidth, barHeight);

            g2.setColor(Color.BLACK);
            if (valueAt(i) > 0) {
                String value = String.format("%.2f", valueAt(i));
                g2.drawString(value, x + (barWidth - metrics.stringWidth(value)) / 2, bottom - barHeight - 3);
            }
            // Bars with no matching entry in labels, or all bars when labels is null, fall back to
            // their index.
            String xLabel = labels != null && i < labels.length ? labels[i] : Integer.toString(i);
            g2.drawString(xLabel, x + (barWidth - metrics.stringWidth(xLabel)) / 2, bottom + metrics.getHeight() + 3);
        }

        g2.setStroke(new BasicStroke(2f));
        g2.drawLine(left, bottom, left + chartWidth, bottom);
        g2.drawLine(left, bottom, left, PADDING);
    }
}
