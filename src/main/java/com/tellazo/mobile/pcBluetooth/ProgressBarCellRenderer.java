package com.tellazo.mobile.pcBluetooth;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Custom renderer for JProgressBars inside a JTable.
 *
 */
final class ProgressBarCellRenderer implements TableCellRenderer {
    /**
     * Class's constructor.
     * @param frm The frame component owning this renderer
     */
    ProgressBarCellRenderer(BluetoothServerFrame frm) {
    }

    /**
     * Overrides the superclass's method.
     * @param table JTable the JTable we're painting.
     * @param value Object the value assigned to this cell.
     * @param isSelected boolean true if the cell is selected.
     * @param hasFocus boolean true if the cell has focus.
     * @param row int the row of this cell.
     * @param column int the column of this cell.
     * @return Component that knows how to paint itself.
     */
    @Override
    public final Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus, int row,
                    int column) {
        return (JProgressBar) value;
    }
}
