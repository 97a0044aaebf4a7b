/*
 * Shows the import or export choice for Drive and passes the tapped button to a
 * DriveOptionListener. Cancelling the dialog finishes the hosting activity.
 */
package bridavex.swiftconnection.drive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import bridavex.swiftconnection.R;

public class DriveOptionFragment extends DialogFragment {

    /**
     * Package-private; DriveActivity implements it, and onCreateDialog casts the activity to it
     * when the field is empty.
     */
    interface DriveOptionListener{
        void onImportFromDrive(DriveOptionFragment dialog);
        void onExportToDrive(DriveOptionFragment dialog);
    }

    private DriveOptionListener m_listener;

    /**
     * The title is a string resource id kept in the arguments. The listener is held only in a
     * field, so it does not survive the fragment being recreated.
     */
    public static DriveOptionFragment newInstance(int title, DriveOptionListener listener) {
        DriveOptionFragment frag = new DriveOptionFragment();
        frag.m_listener = listener;
        Bundle args = new Bundle();
        args.putInt("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated after a rotation, the fragment has lost the listener: its activity listens.
        if (m_listener == null)
            m_listener = (DriveOptionListener) getActivity();

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setNegativeButton(R.string.importgdrive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface v, int which) {
                        m_listener.onImportFromDrive(DriveOptionFragment.this);
                    }
                })
                .setPositiveButton(R.string.exportgdrive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface v, int which) {
                        m_listener.onExportToDrive(DriveOptionFragment.this);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling closes the hosting activity, so it is not left open with no dialog.
        getActivity().finish();
    }

}
