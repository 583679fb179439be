package com.veltevio.view.textinput;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The game's text entry: a dialog with one edit box. The keyboard's return action hands the text
 * to the game and closes the panel.
 *
 * Return types (the game's numbering): 0 default, 1 done, 2 send, 3 search, 4 go.
 * Input types: 0 any, 1 e-mail, 2 numeric, 3 phone number, 4 URL, 5 decimal, 6 single line.
 */
public class TextInputPanel extends Dialog {

    public static class TextInputAttribute {
        public final String text;
        public final String hint;
        public final int maxLen;
        public final boolean multiline;

        public TextInputAttribute(String text, String hint, int maxLen, boolean multiline) {
            this.text = text;
            this.hint = hint;
            this.maxLen = maxLen;
            this.multiline = multiline;
        }
    }

    private final TextInputAttribute mAttribute;
    private final EditText mEditText;
    /**
     * 0 maps to IME_ACTION_DONE through imeAction's default branch.
     */
    private int mReturnType = 0;

    public TextInputPanel(Context context, TextInputAttribute attribute) {
        super(context);
        mAttribute = attribute;

        mEditText = new EditText(context);
        mEditText.setText(attribute.text);
        mEditText.setHint(attribute.hint);
        // A maxLen of 0 or less means no length limit.
        if (attribute.maxLen > 0) {
            mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(attribute.maxLen) });
        }
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        // setInputType resets the line settings, so applyLineMode must follow every input type
        // change.
        applyLineMode();
        mEditText.setImeOptions(imeAction(mReturnType));
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware enter comes as IME_NULL with its key event: only its press counts.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    // The key release is consumed without a second call to finishInput.
                    return true;
                }
                finishInput();
                return true;
            }
        });

        setContentView(mEditText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The keyboard opens as soon as the dialog appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void finishInput() {
        nativeTextInputFinished(mEditText.getText().toString());
        dismiss();
    }

    private static native void nativeTextInputFinished(String text);

    public void setKeyBoardReturnType(int type) {
        mReturnType = type;
        mEditText.setImeOptions(imeAction(type));
        // Restarting input makes an already open keyboard show the new action key.
        restartInput();
    }

    public int getKeyBoardReturnType() {
        return mReturnType;
    }

    public void setKeyBoardInputType(int type) {
        int inputType;
        // 6 (single line) and unknown values fall through to plain text.
        switch (type) {
        case 1:
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            break;
        case 2:
            // The signed flag allows a leading minus sign.
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
            break;
        case 3:
            inputType = InputType.TYPE_CLASS_PHONE;
            break;
        case 4:
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            break;
        case 5:
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED;
            break;
        default:
            inputType = InputType.TYPE_CLASS_TEXT;
            break;
        }
        mEditText.setInputType(inputType);
        applyLineMode();
        restartInput();
    }

    /**
     * The input type never has the multi-line flag, so the return key stays the action key; a
     * multi-line panel wraps its text over up to five lines instead of scrolling sideways.
     */
    private void applyLineMode() {
        if (mAttribute.multiline) {
            mEditText.setHorizontallyScrolling(false);
            // Text beyond five lines scrolls vertically inside the box.
            mEditText.setMaxLines(5);
        }
    }

    /**
     * The edit box (the player types here).
     */
    public EditText getEditText() {
        return mEditText;
    }

    /**
     * Return types 0 and 1, and any unknown value, give Done.
     */
    private static int imeAction(int returnType) {
        switch (returnType) {
        case 2:
            return EditorInfo.IME_ACTION_SEND;
        case 3:
            return EditorInfo.IME_ACTION_SEARCH;
        case 4:
            return EditorInfo.IME_ACTION_GO;
        default:
            return EditorInfo.IME_ACTION_DONE;
        }
    }

    private void restartInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard rereads the current input type and action from the edit box.
        imm.restartInput(mEditText);
    }
}
