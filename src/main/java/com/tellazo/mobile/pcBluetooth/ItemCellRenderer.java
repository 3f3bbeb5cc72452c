package com.tellazo.mobile.pcBluetooth;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * 渲染bluetooth 设备列表中的一个项(节点)的画图组件.
 *
 */
final class ItemCellRenderer extends DefaultListCellRenderer {
    /**
     * The only constructor.
     * @param frm The parent frame component owning this component.
     */
    ItemCellRenderer(BluetoothServerFrame frm) {
    }

    /**
     * This is a rendering component, overrides the parent's method.
     * <br>A {@code CellRendererPane} will be used to render it.
     * @param list The JList we are painting.
     * @param value The value returned by list.getModel().getElementAt(index).
     * @param index The cells index.
     * @param isSelected True if the specified cell was selected.
     * @param isFocused True if the specified cell has the focus.
     * @return A component whose paint() method will render the specified value.
     */
    @Override
    public final Component getListCellRendererComponent(JList list,
            Object value, int index, boolean isSelected, boolean isFocused) {
        JComponent comp;

        if (value instanceof DeviceItem) {
            comp = (DeviceItem) value;
            comp.setFocusable(isFocused);
        } else {
            comp = (JLabel) super.getListCellRendererComponent(list, value,
                index, isSelected, isFocused);
            ((JLabel) comp).setIcon(null);
        }

        return comp;
    }
}
