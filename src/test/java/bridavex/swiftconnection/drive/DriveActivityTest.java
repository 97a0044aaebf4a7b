/*
 * Runs DriveActivity through its whole flow under Robolectric. A sign-in request is answered by
 * hand, then an option dialog offers import on its negative button and export on its positive one.
 * Drive's create and open pickers are reached through intent-sender requests, and results are read
 * back from the Drive file and from the local list that DriveMan keeps. The local list, the Drive
 * files and the DriveId that ExportPreference remembers are shared by the activity and the test,
 * so several tests export first to make a file exist and be remembered. The helpers build on each
 * other: choose signs in, playCreatePicker answers the picker, and exportThroughPicker joins the
 * two.
 */
package bridavex.swiftconnection.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.OpenFileActivityOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bridavex.swiftconnection.BridaVexApplication;
import bridavex.swiftconnection.R;

@RunWith(RobolectricTestRunner.class)
public class DriveActivityTest {

    /**
     * The tests compare the activity's picker request codes against these two values.
     */
    private static final int REQUEST_CODE_CREATOR = 2;
    private static final int REQUEST_CODE_OPENER = 3;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Works on the same local list the activity uses, through the application context.
     */
    private final DriveMan driveMan = new DriveMan(context);

    /**
     * Every field derives from name and channels, so two calls with the same arguments give items
     * with the same text. For example, ("front", 4) gives port 9004 and uuid "uuid-front".
     */
    private static DVRItem dvr(String name, int channels) {
        DVRItem item = new DVRItem();
        item.name = name;
        item.host = "10.0.0." + channels;
        item.port = 9000 + channels;
        item.user = "admin";
        item.password = "secret";
        item.channels = channels;
        item.version = "1.2";
        item.uuid = "uuid-" + name;
        item.type = "Maya_Mobile";
        return item;
    }

    /**
     * Items are compared through toString, so lists match by content without relying on DVRItem
     * equality.
     */
    private static List<String> names(List<DVRItem> items) {
        List<String> strings = new ArrayList<>();
        for (DVRItem item : items)
            strings.add(item.toString());
        return strings;
    }

    /**
     * Sets the local list before a test through DriveMan.importDVRItems.
     */
    private void setLocalList(DVRItem... items) {
        driveMan.importDVRItems(Arrays.asList(items));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts DriveActivity and plays Google's sign-in screen with the given result. */
    private static Activity startAndSignIn(int result) {
        Activity activity = Robolectric.buildActivity(DriveActivity.class).setup().get();
        // Sign-in is the first activity DriveActivity starts for a result; receiving the result
        // here plays the user's answer to it.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(signIn);
        shadowOf(activity).receiveResult(signIn.intent, result, null);
        idle();
        return activity;
    }

    /** Signs in and presses Import (negative) or Export (positive) on the option dialog. */
    private static Activity choose(int button) {
        Activity activity = startAndSignIn(Activity.RESULT_OK);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        return activity;
    }

    /** The intent of the Drive screen that the activity asked the host to show. */
    private static Intent pickerIntent(ShadowActivity.IntentSenderRequest request) {
        // The picker is reached through an IntentSender; unwrapping Robolectric's sender to its
        // PendingIntent gives back the intent that was saved in it.
        return shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
    }

    /** Plays Drive's create picker: the user keeps the file the picker made. */
    private static DriveId playCreatePicker(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(REQUEST_CODE_CREATOR, request.requestCode);
        // The picker intent already carries the id of the file it created. Answering with that id
        // plays the user keeping the file.
        DriveId created = pickerIntent(request)
                .getParcelableExtra(DriveClient.EXTRA_CREATED_DRIVE_ID);
        shadowOf(activity).callOnActivityResult(REQUEST_CODE_CREATOR, Activity.RESULT_OK,
                new Intent().putExtra(OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID, created));
        idle();
        return created;
    }

    private DriveId exportThroughPicker() {
        Activity activity = choose(AlertDialog.BUTTON_POSITIVE);
        DriveId created = playCreatePicker(activity);
        // An export that succeeds ends the activity.
        assertTrue(activity.isFinishing());
        return created;
    }

    private List<DVRItem> driveFile(DriveId id) throws Exception {
        DriveResourceClient client = Drive.getDriveResourceClient(context, null);
        // getResult reads the task's outcome directly; the text is then parsed back into items by
        // parseExportedContent.
        DriveContents contents = client.openFile(id.asDriveFile(), DriveFile.MODE_READ_ONLY).getResult();
        return driveMan.parseExportedContent(Utils.readFromInputStream(contents.getInputStream()));
    }

    private static String alertMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reads the text of the latest dialog's message view, where the error alerts put their
        // message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void exportWithNoRememberedFileCreatesTheFileAndRemembersIt() throws Exception {
        setLocalList(dvr("front", 4), dvr("back", 16));

        DriveId created = exportThroughPicker();

        // The file holds both items in the order they were stored.
        assertEquals(Arrays.asList(dvr("front", 4).toString(), dvr("back", 16).toString()),
                names(driveFile(created)));
        // The picked file is remembered for later exports and imports.
        assertEquals(created, new ExportPreference(context).getExportDriveId());
        assertEquals(context.getString(R.string.successupdatelist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondExportWritesTheRememberedFileWithNoPicker() throws Exception {
        setLocalList(dvr("front", 4));
        DriveId created = exportThroughPicker();
        setLocalList(dvr("front", 4), dvr("garage", 8));

        Activity activity = choose(AlertDialog.BUTTON_POSITIVE);

        // No intent-sender request means no picker was shown, so the remembered file was written
        // directly.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(activity.isFinishing());
        // The remembered file now holds the two items of the new local list.
        assertEquals(2, driveFile(created).size());
    }

    @Test
    public void importWithRememberedFileReplacesTheLocalList() {
        setLocalList(dvr("front", 4), dvr("back", 16));
        exportThroughPicker();
        setLocalList(dvr("other", 1));

        Activity activity = choose(AlertDialog.BUTTON_NEGATIVE);

        // The single "other" item is gone, and the local list now equals what was exported.
        assertEquals(Arrays.asList(dvr("front", 4).toString(), dvr("back", 16).toString()),
                names(driveMan.exportDVRItems()));
        assertEquals(4, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void importWithNoRememberedFileOpensThePickerAndRemembersTheChoice() {
        setLocalList(dvr("front", 4), dvr("back", 16));
        DriveId created = exportThroughPicker();
        // Clearing the "export" preferences forgets the remembered file; the last assertion shows
        // it remembered again after the pick.
        context.getSharedPreferences("export", Context.MODE_PRIVATE).edit().clear().commit();
        setLocalList(dvr("other", 1));

        Activity activity = choose(AlertDialog.BUTTON_NEGATIVE);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(REQUEST_CODE_OPENER, request.requestCode);
        // The open picker is offered exactly the file that was exported before.
        ArrayList<DriveId> offered = pickerIntent(request)
                .getParcelableArrayListExtra(DriveClient.EXTRA_OFFERED_DRIVE_IDS);
        assertEquals(Arrays.asList(created), offered);
        // Plays the user choosing the offered file.
        shadowOf(activity).callOnActivityResult(REQUEST_CODE_OPENER, Activity.RESULT_OK,
                new Intent().putExtra(OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID, offered.get(0)));
        idle();

        // The two exported items replaced the single local one.
        assertEquals(2, driveMan.exportDVRItems().size());
        assertEquals(4, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(created, new ExportPreference(context).getExportDriveId());
    }

    @Test
    public void exportOfAnEmptyListShowsTheNoDvrAlertWhoseOkFinishes() {
        // Nothing is stored first, so the export has no items to write.
        Activity activity = choose(AlertDialog.BUTTON_POSITIVE);
        playCreatePicker(activity);

        assertEquals(context.getString(R.string.exporterr_nodvr), alertMessage());
        // The alert keeps the activity open until its OK button is pressed.
        assertFalse(activity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void importOfAFileNotInTheFormatShowsTheImportError() throws Exception {
        setLocalList(dvr("front", 4));
        DriveId created = exportThroughPicker();
        DriveResourceClient client = Drive.getDriveResourceClient(context, null);
        // Overwrites the exported file in Drive with text that is not in the exported list format.
        DriveContents contents = client.openFile(created.asDriveFile(), DriveFile.MODE_WRITE_ONLY).getResult();
        contents.getOutputStream().write("not a dvr list".getBytes());
        client.commitContents(contents, null).getResult();

        choose(AlertDialog.BUTTON_NEGATIVE);

        assertEquals(context.getString(R.string.importerr), alertMessage());
        // The failed import leaves the local list of one item untouched.
        assertEquals(1, driveMan.exportDVRItems().size());
    }

    @Test
    public void importOfARememberedFileThatDriveNoLongerHoldsShowsTheImportError() {
        // Remembers an id for which Drive holds no file, so the import fails when it opens it.
        new ExportPreference(context).setExportDriveId(DriveId.decodeFromString("DriveId:gone"));

        choose(AlertDialog.BUTTON_NEGATIVE);

        assertEquals(context.getString(R.string.importerr), alertMessage());
    }

    @Test
    public void aRotationOrAPickerSignsInNoMoreAndTheOptionsStillExport() throws Exception {
        setLocalList(dvr("front", 4));
        ActivityController<DriveActivity> controller = Robolectric.buildActivity(DriveActivity.class).setup();
        // Answers the first sign-in request by hand, as startAndSignIn does.
        shadowOf(controller.get()).receiveResult(
                shadowOf(controller.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        // Google's sign-in screen keeps the account it signed in (zzp is sign-in's own store of it).
        zzp.zzd(context).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, GoogleSignInAccount.createDefault());

        // Recreation plays a rotation. The new instance must start no second sign-in and must show
        // the option dialog again.
        controller.recreate();
        idle();
        Activity activity = controller.get();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Pressing Export shows up as a request started with the creator code.
        assertEquals(REQUEST_CODE_CREATOR, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Going to the background and back, as when the picker covers the screen, must start no
        // further request.
        controller.pause().stop().restart().start().resume();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The picker's result still reaches the activity and exports the one stored item.
        DriveId created = playCreatePicker(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList(dvr("front", 4).toString()), names(driveFile(created)));
    }

    @Test
    public void cancelledSignInFinishes() {
        Activity activity = startAndSignIn(Activity.RESULT_CANCELED);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void providerDeletesByIdOnly() {
        setLocalList(dvr("front", 4), dvr("back", 16));
        ContentResolver resolver = context.getContentResolver();
        BridaVexApplication app = (BridaVexApplication) context;
        try {
            // A delete with no selection targets the whole list, and the provider must refuse it
            // with IllegalArgumentException.
            resolver.delete(app.getURI(), null, null);
            // Reached only if the delete returned; the catch below does not catch AssertionError.
            throw new AssertionError("a delete of the whole list went through");
        } catch (IllegalArgumentException expected) {
            // Both items are still stored after the refused delete.
            assertEquals(2, driveMan.exportDVRItems().size());
        }
    }
}
