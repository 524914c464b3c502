package com.daldatec.Util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class DateMask implements TextWatcher {
    private final EditText editText;
    private boolean apagando;

    public DateMask(EditText editText){
        this.editText = editText;
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // A change that takes out more than it puts in is the user erasing.
        apagando = after < count;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        String result = editable.toString();
        // Appends a slash after 2 and 5 characters typed, so "12" becomes "12/" and "12/05" becomes
        // "12/05/". Erasing the slash leaves "12" or "12/05", so the user can erase past it.
        if(!apagando && (result.length() == 2 || result.length() == 5)){
            result += "/";

            // setText runs this watcher again, but the length is then 3 or 6, so it does not loop.
            editText.setText(result);
            editText.setSelection(result.length());
        }
    }
}
