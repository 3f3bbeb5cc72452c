/*
 * Renders list entries that are JLabels by copying their icon and text onto the default renderer
 * label, which keeps the standard selection and focus colours. Any other value shows its toString
 * text. The constructor ignores its frame argument.
 */
package com.tellazo.mobile.pcBluetooth;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

final class IconListCellRenderer extends DefaultListCellRenderer
{
    IconListCellRenderer(final BluetoothServerFrame frame)
    {
    }

    @Override
	public final Component getListCellRendererComponent(final JList list,final Object value,
                                                  final int index,final boolean isSelected,final boolean cellHasFocus)
    {
        final JLabel label = (JLabel)super.getListCellRendererComponent(list,value,index,
                isSelected,cellHasFocus);
        if (value instanceof JLabel)
        {
            final JLabel item = (JLabel)value;
            label.setIcon(item.getIcon());
            label.setText(item.getText());
        }
        else
            label.setIcon(null);
        return label;
    }
}
