/*
 * A dialog in the shared dialog style with no title bar, built from the alert_dialog layout with a
 * title, a message and two buttons. Both constructors run init, which wires each button to dismiss
 * the dialog, so a button does something even when no listener is given. setNegativeButton and
 * setPositiveButton then set the label and may replace that dismissal. setTitle and setMessage
 * take string resource ids and write them into the views found by init.
 */
package com.garravia.edt.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garravia.edt.R;

public class AlertDialog extends Dialog {
    private TextView title, message;
    private Button negativeButton, positiveButton;

    public AlertDialog(Context context) {
        super(context, R.style.dialog);
        init();
    }

    public AlertDialog(Context context, int theme) {
        super(context, R.style.dialog);
        init();
    }

    /**
     * Must run before any setter, since the setters use the view fields it fills;
     * requestWindowFeature has to come before setContentView, which Android requires.
     */
    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.alert_dialog);

        title = findViewById(R.id.title);
        message = findViewById(R.id.message);
        negativeButton = findViewById(R.id.negative_button);
        positiveButton = findViewById(R.id.positive_button);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void setTitle(int title) {
        this.title.setText(title);
    }

    public void setMessage(int message) {
        this.message.setText(message);
    }

    public void setNegativeButton(int text, View.OnClickListener onClickListener) {
        negativeButton.setText(text);
        // A null listener keeps the default one, which only dismisses. A listener that is passed
        // replaces it, so the dialog then stays open unless that listener dismisses it.
        if (onClickListener != null)
            negativeButton.setOnClickListener(onClickListener);
    }

    public void setPositiveButton(int text, View.OnClickListener onClickListener) {
        positiveButton.setText(text);
        if (onClickListener != null)
            positiveButton.setOnClickListener(onClickListener);
    }
}
