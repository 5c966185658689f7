/*
 * Asks for a serial code split over four fields of five characters each. OK passes the joined,
 * upper-cased code to the activity's billingManager.verify; Cancel, or an empty first field,
 * closes the activity. The parts are kept in static fields, so when the dialog opens again after a
 * wrong serial it starts with the last input. A SerialTextWatcher on each field moves overflow
 * into the next field, pulls characters back after a deletion, and enables OK only when all four
 * fields hold exactly five characters. Focus and click listeners open the soft keyboard on the
 * touched field.
 */
package de.taldevan.marinenavigator.w0;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import de.taldevan.marinenavigator.MarineNavigator;
import de.taldevan.marinenavigator2serial.R;

public class SerialCodeDialog extends DialogFragment {

    /**
     * Static, so the entered parts outlive this fragment instance and are shown again the next
     * time the dialog is created.
     */
    private static String serialPart1 = "";

    private static String serialPart2 = "";

    private static String serialPart3 = "";

    private static String serialPart4 = "";

    /**
     * Kept so the watchers can reach the OK button.
     */
    private AlertDialog dialog;

    private static class FocusKeyboardListener implements View.OnFocusChangeListener {

        InputMethodManager inputMethodManager;

        FocusKeyboardListener(InputMethodManager inputMethodManager) {
            this.inputMethodManager = inputMethodManager;
        }

        @Override
        public void onFocusChange(View view, boolean focused) {
            // The keyboard is also requested when the field loses focus, because the focused flag
            // is not checked.
            this.inputMethodManager.showSoftInput(view, 0);
        }
    }

    private static class KeyboardClickListener implements View.OnClickListener {
        InputMethodManager inputMethodManager;

        KeyboardClickListener(InputMethodManager inputMethodManager) {
            this.inputMethodManager = inputMethodManager;
        }

        @Override
        public void onClick(View view) {
            this.inputMethodManager.showSoftInput(view, 0);
        }
    }

    public static SerialCodeDialog newInstance() {
        return new SerialCodeDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        final View inflate = requireActivity().getLayoutInflater().inflate(R.layout.dialog_serial_code, (ViewGroup) null);
        // "input_method" is Context.INPUT_METHOD_SERVICE.
        InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService("input_method");
        EditText editText = (EditText) inflate.findViewById(R.id.serial1);
        EditText editText2 = (EditText) inflate.findViewById(R.id.serial2);
        EditText editText3 = (EditText) inflate.findViewById(R.id.serial3);
        EditText editText4 = (EditText) inflate.findViewById(R.id.serial4);
        editText.setText(serialPart1);
        editText2.setText(serialPart2);
        editText3.setText(serialPart3);
        editText4.setText(serialPart4);
        // The watchers are chained so each field knows the next one; the last field has none and
        // only truncates.
        editText.addTextChangedListener(new SerialTextWatcher(inflate, editText2));
        editText2.addTextChangedListener(new SerialTextWatcher(inflate, editText3));
        editText3.addTextChangedListener(new SerialTextWatcher(inflate, editText4));
        editText4.addTextChangedListener(new SerialTextWatcher(inflate, null));
        editText.setOnFocusChangeListener(new FocusKeyboardListener(inputMethodManager));
        editText2.setOnFocusChangeListener(new FocusKeyboardListener(inputMethodManager));
        editText3.setOnFocusChangeListener(new FocusKeyboardListener(inputMethodManager));
        editText4.setOnFocusChangeListener(new FocusKeyboardListener(inputMethodManager));
        editText.setOnClickListener(new KeyboardClickListener(inputMethodManager));
        editText2.setOnClickListener(new KeyboardClickListener(inputMethodManager));
        editText3.setOnClickListener(new KeyboardClickListener(inputMethodManager));
        editText4.setOnClickListener(new KeyboardClickListener(inputMethodManager));
        // Not cancelable, so back presses and outside touches do not dismiss it; only OK or Cancel
        // close it.
        AlertDialog alertDialogCreate = new AlertDialog.Builder(getActivity()).setMessage("License required.\n" + "Please enter serial code!").setCancelable(false).setView(inflate).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SerialCodeDialog.serialPart1 = ((EditText) inflate.findViewById(R.id.serial1)).getText().toString();
                // An empty first part closes the activity instead of verifying.
                if (SerialCodeDialog.serialPart1.isEmpty()) {
                    SerialCodeDialog.this.requireActivity().finish();
                    return;
                }
                SerialCodeDialog.serialPart2 = ((EditText) inflate.findViewById(R.id.serial2)).getText().toString();
                SerialCodeDialog.serialPart3 = ((EditText) inflate.findViewById(R.id.serial3)).getText().toString();
                // The parts are sent dash-joined and upper-cased, for example
                // "ABCDE-FGHIJ-KLMNO-PQRST".
                SerialCodeDialog.serialPart4 = ((EditText) inflate.findViewById(R.id.serial4)).getText().toString();
                ((MarineNavigator) SerialCodeDialog.this.requireActivity()).billingManager.verify((SerialCodeDialog.serialPart1 + "-" + SerialCodeDialog.serialPart2 + "-" + SerialCodeDialog.serialPart3 + "-" + SerialCodeDialog.serialPart4).toUpperCase());
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SerialCodeDialog.this.requireActivity().finish();
            }
        }).create();
        this.dialog = alertDialogCreate;
        return alertDialogCreate;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Also set on the fragment because the DialogFragment's own flag controls whether its
        // dialog can be cancelled.
        setCancelable(false);
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    private class SerialTextWatcher implements TextWatcher {
        /**
         * The net number of characters the last edit removed, set in beforeTextChanged; deleting
         * one character gives 1, and typing one gives -1.
         */
        int removedCount = 0;
        private final EditText nextField;
        private final View root;

        SerialTextWatcher(View view, EditText editText) {
            this.root = view;
            this.nextField = editText;
        }

        // Keeps each field at five upper-case characters, moving overflow into the next field
        // and pulling characters back from it after a deletion.
        @Override
        public void afterTextChanged(Editable editable) {
            String overflow = null;
            String strSubstring = editable.toString();
            // For example, typing into "ABCDE" to get "ABCDEF" keeps "ABCDE" here and puts "F" in
            // front of the next field's text.
            if (strSubstring.length() > 5) {
                if (this.nextField != null) {
                    overflow = strSubstring.substring(5) + ((Object) this.nextField.getText());
                    // Focus moves on only when the next field was empty, so editing inside a full
                    // code does not jump.
                    if (this.nextField.getText().toString().isEmpty()) {
                        this.nextField.requestFocus();
                    }
                }
                strSubstring = strSubstring.substring(0, 5);
            } else if (this.removedCount > 0 && this.removedCount + strSubstring.length() == 5 && this.nextField != null) {
                String string = this.nextField.getText().toString();
                strSubstring = strSubstring + string.substring(0, Math.min(this.removedCount, string.length()));
                overflow = string.substring(Math.min(this.removedCount, string.length()));
            }
            String upperCase = strSubstring.toUpperCase();
            // Replacing only on a difference stops the loop, since replace runs this watcher
            // again.
            if (!upperCase.equals(editable.toString())) {
                editable.replace(0, editable.length(), upperCase);
            }
            if (overflow != null) {
                // setText runs the next field's watcher, so overflow longer than five moves on
                // again; past the last field the extra characters are dropped.
                this.nextField.setText(overflow);
                EditText editText = this.nextField;
                editText.setSelection(editText.getText().length());
            }
            String string2 = ((EditText) this.root.findViewById(R.id.serial1)).getText().toString();
            String string3 = ((EditText) this.root.findViewById(R.id.serial2)).getText().toString();
            String string4 = ((EditText) this.root.findViewById(R.id.serial3)).getText().toString();
            String string5 = ((EditText) this.root.findViewById(R.id.serial4)).getText().toString();
            // -1 is DialogInterface.BUTTON_POSITIVE; text changes from the user come after the
            // dialog is shown, when getButton returns the button.
            SerialCodeDialog.this.dialog.getButton(-1).setEnabled(string2.length() == 5 && string3.length() == 5 && string4.length() == 5 && string5.length() == 5);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Characters replaced minus characters inserted by the coming edit.
            this.removedCount = i2 - i3;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }
    }
}
