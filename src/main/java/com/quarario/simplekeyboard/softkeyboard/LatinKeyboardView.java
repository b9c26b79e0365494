/*
 * Extends the framework keyboard view to handle two extra cases. A long press on the cancel key
 * becomes an options key event sent to the listener, and a subtype's icon can be drawn on the
 * space key.
 */
package com.quarario.simplekeyboard.softkeyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodSubtype;

public class LatinKeyboardView extends KeyboardView {

    /**
     * These custom codes are negative, like the framework's own KEYCODE_ constants, which keeps
     * them apart from character codes.
     */
    static final int KEYCODE_OPTIONS = -100;
    static final int KEYCODE_LANGUAGE_SWITCH = -101;

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean onLongPress(Keyboard.Key popupKey) {
        if (popupKey.codes[0] == Keyboard.KEYCODE_CANCEL) {
            getOnKeyboardActionListener().onKey(LatinKeyboardView.KEYCODE_OPTIONS, null);
            return true;
        } else {
            return super.onLongPress(popupKey);
        }

    }

    /**
     * The current keyboard must be a LatinKeyboard, or the cast fails. The keys are invalidated so
     * the new icon is redrawn.
     */
    void setSubtypeOnSpaceKey(final InputMethodSubtype subtype) {
        final LatinKeyboard keyboard = (LatinKeyboard) getKeyboard();
        keyboard.setSpaceIcon(getResources().getDrawable(subtype.getIconResId()));
        invalidateAllKeys();
    }
}
