/*
 * Dialog button handler that passes its stored key to the activity's view model onConfirmed,
 * whatever button was pressed, since the which argument is ignored.
 */
package app.dialog;

import android.content.DialogInterface;

import org.dorbezo.acid.main_screen.view.MainActivity;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String key;

    public DialogConfirmListener(MainActivity activity,
                                 String key) {
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.getViewModel().onConfirmed(this.key);
    }
}
