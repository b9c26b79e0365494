/*
 * An input method service that builds four keyboards from XML resources, shows one of them, and
 * turns key presses and swipes into edits on the current input connection. keyboardMode (0, 1 or
 * 2) records which of the dark, symbol and symbol-dark keyboards is showing. onKey and the swipe
 * handlers switch keyboards, set the mode, call refreshKeyLabels and usually save the mode under
 * "last_keyboard". A stored count decides at startup between the saved keyboard and the regular
 * one, and each refreshKeyLabels call writes back that count minus one. onCreateInputView must run
 * first, because it creates the prefs, the editor and the keyboards the other methods use.
 */
package com.quarario.simplekeyboard.softkeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.quarario.simplekeyboard.R;

import java.util.Iterator;

public class MyKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

    /**
     * Static, so every instance of the service shares it. It stays null until onCreateInputView
     * runs.
     */
    protected static SharedPreferences.Editor editor;
    SharedPreferences prefs;
    String prefKeyLastKeyboard = "last_keyboard";
    String prefKeyUsedCount = "used_count";
    /**
     * 0 selects darkKeyboard, 1 symbolKeyboard and 2 symbolDarkKeyboard, as the switch in
     * refreshKeyLabels shows.
     */
    int keyboardMode = 0;
    /**
     * This is the fallback used when no count is stored yet.
     */
    int usedCount = 5;
    private KeyboardView keyboardView;
    private Keyboard symbolKeyboard;
    private Keyboard darkKeyboard;
    private Keyboard symbolDarkKeyboard;
    private Keyboard regularKeyboard;
    private boolean shifted = false;
    private InputConnection inputConnection;
    private String purchaseMessage = "إِشْتَرِعْ كَامِلْ -PURCHASE FULL";
    private String usedCountLabel;

    /**
     * Scans the keys in order and returns the first whose primary code matches, or null if none
     * matches.
     */
    private Keyboard.Key findKey(Keyboard keyboard, int primaryCode) {
        Keyboard.Key key = null;
        // Go through all the keys...
        Keyboard.Key tempKey;
        Iterator<Keyboard.Key> iterator = keyboard.getKeys().iterator();
        while (iterator.hasNext()) {
            tempKey = iterator.next();

            if (tempKey.codes[0] == primaryCode) {
                key = tempKey;
                break;
            }
        }

        return key;
    }

    /**
     * 10 and 32 are the character codes for newline and space, so Enter and space get their own
     * sounds.
     */
    private void playKeySound(int primaryCode) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (primaryCode) {
            case 10:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN);
                break;
            case 32:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR);
                break;
            case Keyboard.KEYCODE_DELETE:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE);
                break;
            default:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
                break;
        }
    }

    /**
     * Only the stored value changes; the field keeps its value until onCreateInputView reads it
     * again. For example, with usedCount 5, every call in one session stores 4. A count of 0 is
     * left alone, so the stored value never goes negative.
     */
    private void decrementUsedCount() {
        if (usedCount != 0) {
            editor.putInt(prefKeyUsedCount, usedCount - 1).apply();
            editor.commit();
        }
    }

    /**
     * Clears the labels of the delete and done keys on the keyboard for the current mode. In mode
     * 0 it also writes the count onto the key with code -23444455. Each call then stores the count
     * minus one, so with usedCount 3 in mode 0 the key shows "3" and 2 is saved.
     */
    public void refreshKeyLabels()
    {
        usedCountLabel = Integer.toString(usedCount);
        Keyboard.Key doneKey = null;
        Keyboard.Key deleteKey = null;
        Keyboard.Key purchaseKey = null;
        switch(keyboardMode) {

            case 0:
                deleteKey = this.findKey(this.darkKeyboard, Keyboard.KEYCODE_DELETE);
                doneKey = this.findKey(this.darkKeyboard, Keyboard.KEYCODE_DONE);
                // At a count of 0 this key is not looked up, and it keeps the label from its
                // layout.
                if (usedCount != 0) {
                    purchaseKey = this.findKey(this.darkKeyboard, -23444455);
                    purchaseKey.label = usedCountLabel;
                }
                break;
            case 1:

                deleteKey = this.findKey(this.symbolKeyboard, Keyboard.KEYCODE_DELETE);
                doneKey = this.findKey(this.symbolKeyboard, Keyboard.KEYCODE_DONE);
                break;
            case 2:
                deleteKey = this.findKey(this.symbolDarkKeyboard, Keyboard.KEYCODE_DELETE);
                doneKey = this.findKey(this.symbolDarkKeyboard, Keyboard.KEYCODE_DONE);
                break;
        }

        deleteKey.label = null;
        doneKey.label = null;
        decrementUsedCount();

    }

    @Override
    public View onCreateInputView() {

        // The prefs and editor are set up before refreshKeyLabels runs below, because that method
        // writes through the editor.
        prefs = getSharedPreferences("myPref", Context.MODE_PRIVATE);
        editor = prefs.edit();

        keyboardView = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard, null);

        // On a first run this falls back to the field's starting value of 5.
        usedCount = prefs.getInt(prefKeyUsedCount, usedCount);

        this.symbolKeyboard = new LatinKeyboard(this, R.xml.com_ar_shiftsymbol);
        this.darkKeyboard = new LatinKeyboard(this, R.xml.arabicdark);
        this.symbolDarkKeyboard = new LatinKeyboard(this, R.xml.ar_symboldark);
        this.regularKeyboard = new LatinKeyboard(this, R.xml.arabicreguler);

        // Only modes 0 and 1 are ever saved, so mode 2 is never restored.
        keyboardMode = prefs.getInt(prefKeyLastKeyboard, 0);

        // With a positive count, mode 1 shows the symbol keyboard and any other mode shows the
        // dark one.
        if(usedCount > 0) {
            if (keyboardMode == 1) {
                keyboardView.setKeyboard(symbolKeyboard);
                keyboardView.setOnKeyboardActionListener(this);
                inputConnection = getCurrentInputConnection();
                refreshKeyLabels();
            } else {
                keyboardView.setKeyboard(darkKeyboard);
                keyboardView.setOnKeyboardActionListener(this);
                inputConnection = getCurrentInputConnection();
                refreshKeyLabels();
            }
                return keyboardView;
        }else{
            // At a count of 0, darkKeyboard is replaced by a second regular keyboard. Later
            // switches to mode 0 then also show the regular layout.
            keyboardView.setKeyboard(regularKeyboard);
            darkKeyboard = new LatinKeyboard(this, R.xml.arabicreguler);
            keyboardView.setOnKeyboardActionListener(this);
            inputConnection = getCurrentInputConnection();
            refreshKeyLabels();
            return keyboardView;
        }

    }


    @Override
    public void onPress(int primaryCode) {

    }

    @Override
    public void onRelease(int primaryCode) {

    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // The connection is fetched again on each key because it changes when focus moves to
        // another field.
        inputConnection = getCurrentInputConnection();
        playKeySound(primaryCode);

        switch (primaryCode) {
            case Keyboard.KEYCODE_SHIFT:
                // Only symbolKeyboard is redrawn shifted, but the flag uppercases letters from any
                // keyboard in the default branch.
                shifted = !shifted;
                symbolKeyboard.setShifted(shifted);
                keyboardView.invalidateAllKeys();
                break;
            // These codes produce no text; only the key sound above plays.
            case -66162355:
            case -25555555:
            case -24354235:
            case -23444455:
                break;
            case -28923748:
                ((InputMethodManager) getApplicationContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
            break;
            case Keyboard.KEYCODE_DELETE:
                // Deletes one character before the cursor.
                inputConnection.deleteSurroundingText(1, 0);
                break;
            case Keyboard.KEYCODE_DONE:
                // Sends a key-down event only, with no matching key-up.
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                break;
            // The codes -473279, -473278 and -473280 select modes 0, 1 and 2. Mode 2 is not saved.
            case -473279:
                keyboardView.setKeyboard(darkKeyboard);
                keyboardMode = 0;
                refreshKeyLabels();
                editor.putInt(prefKeyLastKeyboard, keyboardMode).apply();
                break;
            case -473278:
                keyboardView.setKeyboard(symbolKeyboard);
                keyboardMode = 1;
                refreshKeyLabels();
                editor.putInt(prefKeyLastKeyboard, keyboardMode).apply();
                break;
            case -473280:
                keyboardView.setKeyboard(symbolDarkKeyboard);
                keyboardMode = 2;
                refreshKeyLabels();
                break;
            case -25555:
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                break;
            case -25554:
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
                break;
            case -25553:
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
                break;
            case -25552:
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
                break;
            // The code is cast to a char and committed with the cursor placed after it. With shift
            // on, 97 becomes "A", while letters that have no case are left as they are.
            default:
                char code = (char) primaryCode;

                if (Character.isLetter(code) && shifted) {
                    code = Character.toUpperCase(code);
                }

                inputConnection.commitText(String.valueOf(code), 1);
        }
    }

    @Override
    public void onText(CharSequence text) {

    }

    @Override
    public void swipeDown() {
        // Swipes down and up send arrow-key-down events to the field.
        inputConnection = getCurrentInputConnection();
        inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
    }

    @Override
    public void swipeLeft() {

        // Swiping left steps from mode 1 to 0 to 2, and swiping right steps from 2 to 0 to 1. Each
        // direction undoes the other and stops at its end.
        if (keyboardMode ==1) {
                keyboardView.setKeyboard(darkKeyboard);
                keyboardMode = 0;
                refreshKeyLabels();
                editor.putInt(prefKeyLastKeyboard, keyboardMode).apply();
        }else if(keyboardMode == 0) {
            keyboardView.setKeyboard(symbolDarkKeyboard);
            keyboardMode = 2;
            refreshKeyLabels();
        }
    }

    @Override
    public void swipeRight() {

        if (keyboardMode == 2) {
            keyboardMode = 0;
            keyboardView.setKeyboard(darkKeyboard);
            refreshKeyLabels();
            editor.putInt(prefKeyLastKeyboard, keyboardMode).apply();
        }else if (keyboardMode == 0){
            keyboardMode = 1;
            keyboardView.setKeyboard(symbolKeyboard);
            refreshKeyLabels();
            editor.putInt(prefKeyLastKeyboard, keyboardMode).apply();
        }
    }

    @Override
    public void swipeUp() {

        inputConnection = getCurrentInputConnection();
        inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
    }

}
