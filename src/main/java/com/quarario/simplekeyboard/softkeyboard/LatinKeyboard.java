package com.quarario.simplekeyboard.softkeyboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;

public class LatinKeyboard extends Keyboard {

    public LatinKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    /**
     * Puts the icon on the space key (code 32), which has no label, so that KeyboardView draws it.
     */
    void setSpaceIcon(final Drawable icon) {
        for (Keyboard.Key key : getKeys()) {
            if (key.codes[0] == 32) {
                key.icon = icon;
            }
        }
    }
}
