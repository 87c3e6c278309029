/*
 * Shows the dialog_simple layout in a dialog styled with R.style.DialogTheme and does nothing
 * beyond inflating that layout on creation.
 */
package com.tortaren.boosterr;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialog;

public class SimpleDialog extends AppCompatDialog {

    public SimpleDialog(Context context) {
        super(context, R.style.DialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_simple);
    }

}
