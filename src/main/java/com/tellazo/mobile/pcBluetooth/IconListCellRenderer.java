package com.tellazo.mobile.pcBluetooth;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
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
        final JLabel jLabel = (JLabel)super.getListCellRendererComponent(list,value,index,
                isSelected,cellHasFocus);
        if (value instanceof JLabel)
        {
            final JLabel jLabel1 = (JLabel)value;
            jLabel.setIcon((ImageIcon)jLabel1.getIcon());
            jLabel.setText(jLabel1.getText());
        }
        else
            jLabel.setIcon(null);
        return jLabel;
    }
}
