/*
 * Draws the "Percentage (%)" column: a colored bar plus formatted text in each cell, with the same
 * percentage used for sorting and charts. getPercentage picks a numerator and a denominator by row
 * type, and compare, getNumber and handleEvent all call it, so they agree on every row.
 * handleEvent paints through the event's GC and restores the foreground color it found. Rows with
 * no valid percentage get -1, which sorts lowest and draws nothing.
 */
package com.calvitro.egui.iprof.view.fields;

import com.calvitro.egui.iprof.view.FProfCallee;
import com.calvitro.egui.iprof.view.FProfCaller;
import com.calvitro.egui.iprof.view.FProfFile;
import com.calvitro.egui.iprof.view.FProfFunction;
import com.calvitro.egui.iprof.view.TreeElement;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.eclipse.linuxtools.dataviewers.abstractviewers.AbstractPercentageDrawerField;
import org.eclipse.linuxtools.dataviewers.charts.provider.IChartField;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

public class RatioProfField extends AbstractPercentageDrawerField implements IChartField {

    /**
     * Percentages from 15 up to just under 50 get a yellow bar; 50 and above get dark red.
     */
    private static final double YELLOW_THRESHOLD = 50.0;
    /**
     * Percentages below 15 get a dark green bar.
     */
    private static final double GREEN_THRESHOLD = 15.0;
    
   
    
    @Override
    public int getDefaultDirection() {
        return -1;
    }

    @Override
    public float getPercentage(Object obj) {
        TreeElement e = (TreeElement) obj;
        long fraction;
        long total;
        if (e instanceof FProfCallee) {
            FProfCallee callee = (FProfCallee) e;
            fraction = callee.getArcsFromToThisCount();
            total = callee.getParent().getParent().getArcsOut();
        } else if (e instanceof FProfCaller) {
              FProfCaller caller = (FProfCaller) e;
              fraction = caller.getArcsFromToThisCount();
              total = caller.getParent().getParent().getArcsIn();  
        } else if ((e instanceof FProfFunction) || (e instanceof FProfFile)) {
              fraction = e.getSamples();
              total = e.getProcess().getSamples();  
        } else { // Other elements have no percentage
             fraction = 0;
             total = 0;
        }
        if (total > 0 && fraction >= 0) {
            return 100.0F * fraction / total;
        }
        return -1;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        // Sorts by the computed percentage, so a callee and a function can be ranked against each
        // other although their sources differ.
        float p1 = getPercentage(obj1);
        float p2 = getPercentage(obj2);
        return Float.compare(p1, p2);
    }

    @Override
    public String getColumnHeaderText() {
        return "Percentage (%)";
    }

    @Override
    public String getColumnHeaderTooltip() {
        return "% of total samples or % of arcs to/from function";
    }
    /**
     * Prints one or two decimal places with at least one integer digit: 15 becomes "15.0" and
     * 3.456 becomes "3.46".
     */
    public static final NumberFormat nf = new DecimalFormat("##0.0#");

    public NumberFormat getNumberFormat() {
        return nf;
    }
    
    /**
     * Returns true, so handleEvent always formats the text with nf rather than through
     * Float.valueOf.
     */
    public boolean isSettedNumberFormat() {
        return true;
    }
    
    @Override
    public Number getNumber(Object obj) {
        // Charts get the same value as the table, including -1 for rows that have no percentage.
        return getPercentage(obj);
    }

    @Override
    public void handleEvent(Event event) {
        Item item = (Item) event.item;
        Display display = event.widget.getDisplay();
        int index = event.index;
   
        int widthcol = 0;

        // The column width comes from whichever widget raised the event; anything that is not a
        // Tree is cast to Table.
        if (event.widget instanceof Tree) {
            Tree tree = (Tree) event.widget;
            widthcol = tree.getColumn(index).getWidth();
           
        } else {
            Table table = (Table) event.widget;
            widthcol = table.getColumn(index).getWidth();     
        }

        // Draw the horizontal bar to represent the percentage.
        float d = getPercentage(item.getData());
        if (d >= 0) {
            int percent = (int) (d + 0.5);
            GC gc = event.gc;
            Color foreground = gc.getForeground();
            
            int totalProgBarLength = (int) (widthcol * 0.3);
            // Very narrow columns, under four pixels, give a zero-length bar; the bar is skipped
            // but the text is still drawn.
            if (totalProgBarLength > 0) {
                int totalProgBarHeight = (int) (event.height * 0.5);
                gc.setForeground(display.getSystemColor(SWT.COLOR_LIST_FOREGROUND));

                // The color uses the unrounded d, while the fill width uses the rounded percent.
                if ( d < GREEN_THRESHOLD ) {
                    gc.setBackground(display.getSystemColor(SWT.COLOR_DARK_GREEN));
                } else if ( d < YELLOW_THRESHOLD ) {
                    gc.setBackground(display.getSystemColor(SWT.COLOR_YELLOW));
                } else {
                    gc.setBackground(display.getSystemColor(SWT.COLOR_DARK_RED));
                }
                int progBarGreenWidth = (int) (totalProgBarLength * (percent * 0.01));
                int progBarGreenHorizontalPos = event.x;
                int progBarGreenHeight = (int) (event.height * 0.5);
                // Starting a quarter of the row height down, plus one pixel, centers the
                // half-height bar vertically: a 20-pixel row puts a 10-pixel bar 6 pixels below
                // the row top.
                int progBarGreenVerticalPos = event.y + totalProgBarHeight/2 + 1;
                gc.fillRectangle(progBarGreenHorizontalPos, progBarGreenVerticalPos, 
                                 progBarGreenWidth, progBarGreenHeight);
                gc.drawRectangle(progBarGreenHorizontalPos, progBarGreenVerticalPos, 
                                 progBarGreenWidth, progBarGreenHeight);

                gc.setForeground(display.getSystemColor(SWT.COLOR_LIST_FOREGROUND));
                gc.setBackground(display.getSystemColor(SWT.COLOR_LIST_BACKGROUND)); 
                int progBarRedWidth = totalProgBarLength - progBarGreenWidth;
                int progBarRedHorizontalPos = progBarGreenHorizontalPos + progBarGreenWidth ;
                int progBarRedHeight = progBarGreenHeight;
                int progBarRedVerticalPos = progBarGreenVerticalPos;
                gc.fillRectangle(progBarRedHorizontalPos, progBarRedVerticalPos, 
                                 progBarRedWidth, progBarRedHeight);
                gc.drawRectangle(progBarRedHorizontalPos, progBarRedVerticalPos, 
                                 progBarRedWidth, progBarRedHeight);
            }
            


            // Set the text and draw to the right of the bar.
            String text = "%";
            text = (isSettedNumberFormat() ? getNumberFormat().format(d) : Float.valueOf(d)) + text;           

            Point size = gc.textExtent(text);
            // Centers the text vertically, and Math.max keeps it from starting above the row when
            // the text is taller than the row.
            int offset = Math.max(0, (event.height - size.y) / 2);
            
            gc.setForeground(display.getSystemColor(SWT.COLOR_LIST_FOREGROUND));
            // The text starts after the bar plus a gap of one twentieth of the column width: 60 +
            // 10 = 70 pixels in for a 200-pixel column.
            int progBarOffset = totalProgBarLength + widthcol/20;
            gc.drawText(text, event.x + progBarOffset, event.y + offset, true);
            gc.setForeground(foreground);
        }
    }

};
