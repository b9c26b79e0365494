/*
 * Robolectric tests that drive the MyKeyboard input method service. They check the text typed into
 * a bound field, the key events sent, layout switches, preference values and the input method
 * picker. Before each test, a fresh service is created and bound to an EditText through a wrapping
 * connection that records the key codes it sends. open() must run before press(), because press()
 * reads the view that open() stores. sentKeyCodes, field, view and the static picker counter are
 * the shared state each test asserts on.
 */
package com.quarario.simplekeyboard.softkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * The Config registers the shadow, so the service's InputMethodManager picker calls reach
 * PickerCountingShadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyKeyboardTest.PickerCountingShadow.class)
public class MyKeyboardTest {

    /** Robolectric's shadow records no picker call; this one counts them. */
    @Implements(InputMethodManager.class)
    public static class PickerCountingShadow extends ShadowInputMethodManager {
        /**
         * Static, so tests can read it without the shadow instance; it survives between tests,
         * which is why bindTextField resets it.
         */
        static int pickerShown;

        @Implementation
        protected void showInputMethodPicker() {
            pickerShown++;
        }
    }

    private MyKeyboard service;
    private EditText field;
    /**
     * Holds only key codes sent through the connection of the field bound most recently.
     */
    private final List<Integer> sentKeyCodes = new ArrayList<>();
    /**
     * Null until open() runs, so press() needs open() first.
     */
    private KeyboardView view;

    @Before
    public void bindTextField() {
        service = Robolectric.buildService(MyKeyboard.class).create().get();
        startInput();
        // Reset after binding, so no count from an earlier test remains.
        PickerCountingShadow.pickerShown = 0;
    }

    private void startInput() {
        // target keeps this call's field, while field is reassigned by every later startInput.
        EditText target = field = new EditText(service);
        EditorInfo editorInfo = new EditorInfo();
        // The field is in no focused window here, so key events are recorded on their way to it,
        // unless another field has been bound since.
        InputConnectionWrapper connection =
                new InputConnectionWrapper(field.onCreateInputConnection(editorInfo), false) {
                    @Override
                    public boolean sendKeyEvent(KeyEvent event) {
                        if (target == field) {
                            sentKeyCodes.add(event.getKeyCode());
                        }
                        // Events are still passed on to the field whether or not they are
                        // recorded.
                        return super.sendKeyEvent(event);
                    }
                };
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(connection, editorInfo);
    }

    /**
     * Each call makes a new input view; the trial test shows that each open also lowers
     * used_count.
     */
    private Keyboard open() {
        view = (KeyboardView) service.onCreateInputView();
        return view.getKeyboard();
    }

    /**
     * Codes are sent with null keyCodes, and the keyboard shown after the last code is returned,
     * so layout switches can be checked.
     */
    private Keyboard press(int... codes) {
        for (int code : codes) {
            service.onKey(code, null);
        }
        return view.getKeyboard();
    }

    /**
     * Matches only the primary code and returns the first such key, or null so that a missing key
     * can be asserted.
     */
    private static Keyboard.Key key(Keyboard keyboard, int code) {
        for (Keyboard.Key key : keyboard.getKeys()) {
            if (key.codes[0] == code) {
                return key;
            }
        }
        return null;
    }

    /**
     * The default of -1 means the value was never stored.
     */
    private int stored(String name) {
        return service.getSharedPreferences("myPref", 0).getInt(name, -1);
    }

    @Test
    public void startShowsDarkLayoutCountingDownTrialThenRegularLayoutReplacesDark() {
        // For count 5, the trial key is labelled "5" and used_count becomes 4; the fifth open
        // shows "1" and stores 0.
        for (int count = 5; count > 0; count--) {
            assertEquals(Integer.toString(count), key(open(), -23444455).label);
            assertEquals(count - 1, stored("used_count"));
        }
        Keyboard regular = open();
        assertNull(key(regular, -23444455));
        assertNotNull(key(regular, 'ب'));
        // Going to the symbol layout and back also returns to a layout without the trial key.
        assertNull(key(press(-473278, -473279), -23444455));
        assertEquals(0, stored("used_count"));
    }

    @Test
    public void lettersSpaceAndDeleteEditTheField() {
        open();
        // ب, space, ت and ا give "ب تا"; delete then removes the last character only.
        press('ب', 32, 'ت', 'ا');
        assertEquals("ب تا", field.getText().toString());
        press(Keyboard.KEYCODE_DELETE);
        assertEquals("ب ت", field.getText().toString());
    }

    @Test
    public void shiftUpperCasesLettersOnlyUntilPressedAgain() {
        open();
        // Shift is pressed on the symbol layout reached by -473278.
        Keyboard symbol = press(-473278, Keyboard.KEYCODE_SHIFT);
        assertTrue(symbol.isShifted());
        press('a', '1');
        press(Keyboard.KEYCODE_SHIFT, 'a');
        assertFalse(symbol.isShifted());
        // 'a' became 'A' while shifted, '1' stayed unchanged, and 'a' was lowercase after shift
        // was released.
        assertEquals("A1a", field.getText().toString());
    }

    @Test
    public void doneCursorKeysAndVerticalSwipesSendKeyEvents() {
        open();
        // Other fields are bound after the view is made; swipes come before any key.
        startInput();
        // Each swipe's event is recorded only if it goes through the latest field's connection, so
        // the service must use the connection current at that time.
        service.swipeUp();
        startInput();
        service.swipeDown();
        press(Keyboard.KEYCODE_DONE, -25555, -25554, -25553, -25552);
        // Order: swipe up, swipe down, done as ENTER, then -25555 to -25552 as right, left, down
        // and up.
        assertEquals(List.of(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP), sentKeyCodes);
    }

    @Test
    public void layoutKeysAndSwipesSwitchLayoutsAndStoreModesZeroAndOne() {
        Keyboard dark = open();
        // -473278 gives the layout with a shift key and stores mode 1; -473280 gives the '@'
        // layout and also stores 1.
        Keyboard symbol = press(-473278);
        assertNotNull(key(symbol, Keyboard.KEYCODE_SHIFT));
        assertEquals(1, stored("last_keyboard"));
        Keyboard symbolDark = press(-473280);
        assertNotNull(key(symbolDark, '@'));
        assertEquals(1, stored("last_keyboard"));
        // -473279 returns the same dark Keyboard object and stores 0.
        assertSame(dark, press(-473279));
        assertEquals(0, stored("last_keyboard"));

        // Swipes move through symbolDark, dark and symbol in that order, from left to right, and
        // do nothing at either end.
        service.swipeRight();
        assertSame(symbol, view.getKeyboard());
        service.swipeRight();
        assertSame(symbol, view.getKeyboard());
        service.swipeLeft();
        assertSame(dark, view.getKeyboard());
        service.swipeLeft();
        assertSame(symbolDark, view.getKeyboard());
        // Swipes leave the stored mode unchanged.
        assertEquals(0, stored("last_keyboard"));
        service.swipeLeft();
        assertSame(symbolDark, view.getKeyboard());
        service.swipeRight();
        assertSame(dark, view.getKeyboard());

        press(-473278, -473280);
        // With mode 1 stored, a new view starts on the layout with the shift key.
        assertNotNull(key(open(), Keyboard.KEYCODE_SHIFT));
    }

    @Test
    public void pickerKeyOpensPickerAndConsumedCodesTypeNothing() {
        open();
        // -28923748 opens the picker exactly once.
        press(-28923748);
        assertEquals(1, PickerCountingShadow.pickerShown);
        // These four codes add no text to the field.
        press(-23444455, -66162355, -25555555, -24354235);
        assertEquals("", field.getText().toString());
    }

    @Test
    public void subtypeIconShowsOnSpaceKeyOfShownKeyboard() {
        Keyboard keyboard = open();
        assertNull(key(keyboard, 32).icon);
        ((LatinKeyboardView) view).setSubtypeOnSpaceKey(new InputMethodSubtype.InputMethodSubtypeBuilder()
                .setSubtypeIconResId(android.R.drawable.star_on).build());
        // The icon is set on the keyboard already shown, not on a new one.
        assertNotNull(key(keyboard, 32).icon);
    }

    @Test
    public void longPressOnCancelReportsOptionsOthersGoToKeyboardView() {
        Keyboard keyboard = open();
        List<Integer> reported = new ArrayList<>();
        // The proxy records the codes passed to onKey; every listener method returns void, so null
        // is a valid return.
        view.setOnKeyboardActionListener((KeyboardView.OnKeyboardActionListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {KeyboardView.OnKeyboardActionListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onKey")) {
                        reported.add((Integer) args[0]);
                    }
                    return null;
                }));
        LatinKeyboardView latinView = (LatinKeyboardView) view;
        // Long-pressing a letter returns false and reports nothing.
        assertFalse(latinView.onLongPress(key(keyboard, 'ب')));
        // A key is built directly from a row of the shown keyboard and given the single code
        // KEYCODE_CANCEL.
        Keyboard.Key cancel = new Keyboard.Key(new Keyboard.Row(keyboard));
        cancel.codes = new int[] {Keyboard.KEYCODE_CANCEL};
        assertTrue(latinView.onLongPress(cancel));
        assertEquals(List.of(LatinKeyboardView.KEYCODE_OPTIONS), reported);
    }
}
