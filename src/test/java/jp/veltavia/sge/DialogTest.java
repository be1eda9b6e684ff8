/*
 * Checks the dialogs and overlay views SGE creates for the engine: alerts, date pickers, text
 * prompts, a text field, a spinner and a text overlay. Each test starts a show directly or through
 * fromEngine, idles the main looper, and then drives the latest dialog, or the last view laid over
 * the GL layout, as a user would. Every result reaches the engine as an 'IABA' or 'IASA' line
 * carrying the handle as '5 6', and the tests compare those lines in order.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class DialogTest extends EngineTest {
    /**
     * Low word 5, high word 6.
     */
    private static final long HANDLE = 0x0000000600000005L;   // "5 6"

    /**
     * Idling first lets a show posted to the main looper run. The cast is unchecked, so a wrong
     * type surfaces as a ClassCastException at the caller.
     */
    private static <T extends Dialog> T shown() {
        idle();
        @SuppressWarnings("unchecked") T dialog = (T) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The view the helper put last over the GL layout. */
    private <T> T overlay() {
        ViewGroup layout = sge.getCurrentView();
        // The last child of the current view is a wrapper whose first child is the helper's own
        // view.
        @SuppressWarnings("unchecked") T view = (T) ((ViewGroup) layout.getChildAt(layout.getChildCount() - 1)).getChildAt(0);
        return view;
    }

    @Test
    public void alertReportsEachButtonCancelAndClose() {
        clearEngine();
        sge.showAlert(HANDLE, "Title", "Message", "No", "Yes");
        AlertDialog alert = shown();
        // The third argument labels the negative button and the fourth labels the positive one.
        assertEquals("No", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        click(alert, DialogInterface.BUTTON_POSITIVE);
        sge.showAlert(HANDLE, "Title", "Message", "No", "Yes");
        click(shown(), DialogInterface.BUTTON_NEGATIVE);
        sge.showAlert(HANDLE, "Title", "Message", "No", "Yes");
        this.<AlertDialog>shown().cancel();
        idle();
        // Each close gives two lines: positive gives 0 1, negative gives 0 0, and cancel gives 0
        // 2, each followed by 1.
        assertEquals(Arrays.asList("IABA 5 6 0 1 bytes=null", "IABA 5 6 1 bytes=null", "IABA 5 6 0 0 bytes=null",
                "IABA 5 6 1 bytes=null", "IABA 5 6 0 2 bytes=null", "IABA 5 6 1 bytes=null"), engine());
    }

    @Test
    public void dateDialogReportsTheDateOrCancel() {
        clearEngine();
        sge.showDatePickerDialog(HANDLE, "Birthday", 2024, 3, 15);
        android.app.DatePickerDialog dialog = shown();
        // Months go in 1-based and the picker holds them 0-based, so month 3 shows as 2; the
        // picked month 0 comes back as 1 in the result line.
        assertEquals(2, dialog.getDatePicker().getMonth());
        dialog.updateDate(2025, 0, 31);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // A null title is accepted, and cancelling gives a single line with 0.
        sge.showDatePickerDialog(HANDLE, null, 2024, 3, 15);
        this.<Dialog>shown().cancel();
        idle();
        assertEquals(Arrays.asList("IABA 5 6 1 2025 1 31 bytes=null", "IABA 5 6 0 bytes=null"), engine());
    }

    @Test
    public void inlineDatePickerReportsEachNewDate() {
        DatePicker picker = sge.createDatePicker(HANDLE);
        fromEngine(() -> picker.show(10, 20, 2024, 3, 15));
        android.widget.DatePicker view = overlay();
        assertEquals(15, view.getDayOfMonth());
        clearEngine();
        view.updateDate(2024, 11, 24);
        // Each date change is reported at once, with the month 1-based again: the widget's 11
        // comes back as 12.
        assertEquals(Arrays.asList("IABA 5 6 0 2024 12 24 bytes=null"), engine());
        fromEngine(picker::hide);
        // After hide, only the GL layout's own child is left.
        assertEquals(1, sge.getCurrentView().getChildCount());
    }

    @Test
    public void textAlertReportsTheTextNegativeOrCancel() {
        clearEngine();
        sge.showEditTextAlert(HANDLE, "Name", "Your name?", "name", "Cancel", "OK", 0, "Taro");
        AlertDialog alert = shown();
        android.widget.EditText field = (android.widget.EditText) shadowOf(alert).getView();
        assertEquals("Taro", field.getText().toString());
        field.setText("Jiro");
        click(alert, DialogInterface.BUTTON_POSITIVE);
        sge.showEditTextAlert(HANDLE, "Name", "Your name?", "name", "Cancel", "OK", 0, "");
        click(shown(), DialogInterface.BUTTON_NEGATIVE);
        sge.showEditTextAlert(HANDLE, "Name", "Your name?", "name", "Cancel", "OK", 0, "");
        this.<Dialog>shown().cancel();
        idle();
        // The positive button sends the typed text as an IASA line after '0 1 |'; the other two
        // closes give the same lines as the plain alert.
        assertEquals(Arrays.asList("IASA 5 6 0 1 | Jiro", "IABA 5 6 1 bytes=null", "IABA 5 6 0 0 bytes=null",
                "IABA 5 6 1 bytes=null", "IABA 5 6 0 2 bytes=null", "IABA 5 6 1 bytes=null"), engine());
    }

    @Test
    public void textFieldOverTheViewWithTypeLimitHintAndEnter() {
        EditText edit = sge.createEditText(HANDLE);
        fromEngine(() -> edit.show(10, 20, 30, 40, 3, 1, "password", "secret-word", 6, 0));
        android.widget.EditText field = overlay();
        // The arguments given to show make this a text password field with the hint.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
        assertEquals("password", field.getHint().toString());
        AtomicReference<String> text = new AtomicReference<>();
        fromEngine(() -> text.set(edit.getText()));
        // 'secret-word' comes back cut to its first six characters.
        assertEquals("secret", text.get());

        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        fromEngine(edit::showSoftwareKeyboard);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        fromEngine(edit::hideSoftwareKeyboard);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        clearEngine();
        // The done action reports a single line with 0.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("IABA 5 6 0 bytes=null"), engine());
        fromEngine(edit::hide);
        assertEquals(1, sge.getCurrentView().getChildCount());
    }

    @Test
    public void spinnerShowsUntilHidden() {
        Spinner spinner = sge.createSpinner();
        spinner.show("Loading");
        ProgressDialog dialog = shown();
        fromEngine(spinner::hide);
        idle();
        assertFalse(dialog.isShowing());
        // A second hide with nothing showing must not throw.
        fromEngine(spinner::hide);

        // Hidden before the show has run.
        spinner.show("Again");
        spinner.hide();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void textOverlayShowsOnceAndHides() {
        TextView text = sge.createTextView();
        // hide before any show returns false.
        assertFalse(text.hide());
        AtomicBoolean first = new AtomicBoolean(), second = new AtomicBoolean(true);
        fromEngine(() -> first.set(text.show("Hello", 1, 2, 3, 4, 1, Color.WHITE, Color.BLACK)));
        fromEngine(() -> second.set(text.show("Again", 1, 2, 3, 4, 0, Color.WHITE, Color.BLACK)));
        assertTrue(first.get());
        // While one overlay is up, a second show returns false and leaves the first text in place.
        assertFalse(second.get());
        android.widget.TextView shown = (android.widget.TextView) this.<ViewGroup>overlay().getChildAt(0);
        assertEquals("Hello", shown.getText().toString());
        // The 1 passed after the four position numbers in the first show gives left horizontal
        // gravity.
        assertEquals(Gravity.LEFT, shown.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertTrue(text.isShow());
        fromEngine(() -> assertTrue(text.hide()));
        assertFalse(text.isShow());
        // After hide, the GL view is the top child again.
        assertSame(sge.getView(), sge.getCurrentView().getChildAt(sge.getCurrentView().getChildCount() - 1));
    }
}
