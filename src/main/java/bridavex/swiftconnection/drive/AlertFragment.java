/*
 * Shows a titled message with one OK button. Both OK and cancelling the dialog finish the hosting
 * activity, so the alert is always the last thing on that screen.
 */
package bridavex.swiftconnection.drive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import bridavex.swiftconnection.R;

public class AlertFragment extends DialogFragment {

    private static final String S_TITLE = "title";
    private static final String S_MESSAGE = "message";


    /**
     * Title and message are kept in the arguments bundle rather than in fields, so a fragment that
     * is recreated can still read them back in onCreateDialog.
     */
    public static AlertFragment newInstance(String title, String message){
        AlertFragment alertFragment = new AlertFragment();
        Bundle arg = new Bundle();
        arg.putString(S_TITLE, title);
        arg.putString(S_MESSAGE, message);
        alertFragment.setArguments(arg);

        return alertFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(S_TITLE);
        String message = getArguments().getString(S_MESSAGE);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK ends the hosting activity, not only the dialog.
                        getActivity().finish();
                    }
                })
                .create();
    }

    /**
     * Dismissing with back or by touching outside the dialog ends the activity the same way OK
     * does.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getActivity().finish();
    }
}
