package com.tellazo.mobile.pcBluetooth;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Simple document that restricts the user input to digits only.
 *
 */
public final class DigitsOnlyDocument extends PlainDocument {
    private StringBuffer buffer = new StringBuffer();

    /**
     * Overrides {@code PlainDocument.insertString()} so that the resulting
     * contained text will only contain digits.
     * @param offset See the super class for details.
     * @param str See the super class for details.
     * @param set See the super class for details.
     * @throws BadLocationException See the super class for details.
     */
    @Override
    public final void insertString(int offset, String str, AttributeSet set)
            throws BadLocationException {
        if (str == null) {
            return;
        }

        char ch;
        int len = str.length();

        //parse the text and delete any character that is not a digit
        buffer.delete(0, buffer.length()).append(str);
        for (int i = 0; i < len; i++) {
            if (((ch = buffer.charAt(i)) != '0')
                && ch != '1' && ch != '2' && ch != '3' && ch != '4'
                && ch != '5' && ch != '6' && ch != '7' && ch != '8'
                && ch != '9') {
                buffer.deleteCharAt(i);
                --i;
                --len;
            }
        }
        super.insertString(offset, buffer.toString(), set);
    }
}
