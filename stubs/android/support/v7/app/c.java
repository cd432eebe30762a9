/*
 * Stand-in for the support library's AlertDialog under its obfuscated name, which no published
 * library holds: just the members this app calls, on top of the framework's AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    /** The builder. */
    public static class a {
        /** The dialog's parameters: a is the context, f the title. */
        public static class Params {
            public Context a;
            public CharSequence f;
            CharSequence message;
            View view;
            DialogInterface.OnClickListener positive;
            DialogInterface.OnClickListener negative;
            DialogInterface.OnCancelListener cancel;
        }

        public final Params a = new Params();

        public a(Context context) {
            a.a = context;
        }

        /** The message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** The OK button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positive = listener;
            return this;
        }

        /** The Cancel button's listener. */
        public a b(DialogInterface.OnClickListener listener) {
            a.negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancel = listener;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            c dialog = new c(a.a);
            dialog.setTitle(a.f);
            if (a.message != null) dialog.setMessage(a.message);
            if (a.view != null) dialog.setView(a.view);
            if (a.positive != null) dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positive);
            if (a.negative != null) dialog.setButton(BUTTON_NEGATIVE, a.a.getText(android.R.string.cancel), a.negative);
            dialog.setOnCancelListener(a.cancel);
            return dialog;
        }
    }
}
