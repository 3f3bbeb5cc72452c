package com.tellazo.mobile.pcBluetooth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class WindowTest {

    static void addMedia(final int type, final File file) throws Exception {
        final BluetoothServerFrame frame = Fixture.frame();
        Fixture.answerDialogs(() -> Fixture.click(() -> {
            frame.mediaTypeBox.setSelectedIndex(type);
            frame.addMediaButton.doClick();
        }), file);
    }

    static void removeAllMedia() throws Exception {
        final BluetoothServerFrame frame = Fixture.frame();
        while (frame.mediaModel.size() > 0) {
            Fixture.click(() -> {
                frame.mediaList.setSelectedIndex(0);
                frame.removeMediaButton.doClick();
            });
        }
    }
}
