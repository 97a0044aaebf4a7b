/*
 * Signs the user in to Google with Drive file access, then offers import or export of the local
 * DVR list. Export writes the list as text into a Drive file, and import reads such a file back
 * and replaces the local list with it. The Drive id of the file in use is saved in
 * ExportPreference, so later runs go straight to that file instead of showing a picker. Results
 * from sign-in and from both pickers arrive in onActivityResult, keyed by request code. The
 * progress bar is shown on every start and is hidden on each result and on each failure path.
 */
package bridavex.swiftconnection.drive;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.drive.CreateFileActivityOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import bridavex.swiftconnection.R;

/**
 * Implements the option dialog's listener, so its import and export buttons call onImportFromDrive
 * and onExportToDrive here.
 */
public class DriveActivity extends FragmentActivity implements DriveOptionFragment.DriveOptionListener {

    private static final String TAG = "__DriveActivity__";

    /**
     * Request code for google sign-in
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;

    /**
     * Request code for the Drive picker to create file
     */
    private static final int REQUEST_CODE_CREATOR = 2;

    /**
     * Request code for the Drive picker to open a file
     */
    private static final int REQUEST_CODE_OPENER = 3;

    /**
     * Google Sign-in Client
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Google Drive Client for checking in drive
     */
    private DriveClient mDriveClient;

    /**
     * Handle access to Drive resources/files
     */
    private DriveResourceClient mDriveResourceClient;

    /**
     * Visible while sign-in, a picker or a Drive task is under way; every result and failure path
     * sets it to INVISIBLE.
     */
    private View m_progressBar;

    /**
     * Drive File ID
     */
    private DriveId m_driveId;

    /**
     * Drive Manager for operation
     */
    private DriveMan m_driveMan;

    /**
     * Export Preference for saving export data preference
     */
    private ExportPreference m_exportPreference;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drive);

        m_progressBar = findViewById(R.id.progressBar);

        // Both helpers are built on this activity's context; DriveMan reaches the content provider
        // through it.
        m_driveMan = new DriveMan(this);
        m_exportPreference = new ExportPreference(this);

        // The client must exist before signIn asks it for the sign-in intent.
        mGoogleSignInClient = buildGoogleSignInClient();

        // Sign in once: not again on coming back from a picker, nor when recreated on a rotation,
        // where the account signed in already is the one to use.
        if (savedInstanceState == null)
            signIn();
        else if (GoogleSignIn.getLastSignedInAccount(this) != null) {
            // Fields are lost when the activity is recreated, so the Drive clients are rebuilt
            // from the account already signed in. With no such account they stay null, and
            // newFileToDrive and writeToDrive then log and return.
            mDriveClient = Drive.getDriveClient(this, GoogleSignIn.getLastSignedInAccount(this));
            mDriveResourceClient = Drive.getDriveResourceClient(this, GoogleSignIn.getLastSignedInAccount(this));
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        // Also runs when coming back from sign-in or a picker; onActivityResult is delivered after
        // onStart and hides the bar again.
        m_progressBar.setVisibility(View.VISIBLE);
    }

    private void signIn(){
        Log.i(TAG, "[signIn]" );
        // The outcome arrives in onActivityResult under REQUEST_CODE_SIGN_IN.
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    private GoogleSignInClient buildGoogleSignInClient(){
        // DEFAULT_SIGN_IN plus Drive.SCOPE_FILE, which limits access to files this app creates or
        // that the user opens with it.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(Drive.SCOPE_FILE).build();
        return GoogleSignIn.getClient(this, signInOptions);
    }

    /**
     * Chooses among three messages. A network ApiException gets networkerr, any other ApiException
     * gets exporterr, and a non-API exception gets exporterr_nodvr. The "no dvr to export"
     * RuntimeException thrown in writeToDrive takes that last branch.
     */
    private void showExportError(Exception e){

        m_progressBar.setVisibility(View.INVISIBLE);
        if (e instanceof ApiException) {
            ApiException apiExcept = (ApiException) e;
            int statusCode = apiExcept.getStatusCode();

            Log.e(TAG, "[showExportError] " + apiExcept.getStatusCode() +", "+ apiExcept.getMessage());

            if(statusCode == CommonStatusCodes.NETWORK_ERROR)
                showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.networkerr));
            else
                showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.exporterr));

        }else{
            // not api error
            showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.exporterr_nodvr));
        }
    }

    /**
     * Only a network ApiException gets its own message; every other failure falls through to the
     * generic importerr alert.
     */
    private void showImportError(Exception e){

        m_progressBar.setVisibility(View.INVISIBLE);
        if (e instanceof ApiException) {
            ApiException apiExcept = (ApiException) e;
            int statusCode = apiExcept.getStatusCode();

            Log.e(TAG, "[showImportError] " + apiExcept.getStatusCode() +", "+ apiExcept.getMessage());

            if(statusCode == CommonStatusCodes.NETWORK_ERROR) {
                showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.networkerr));
                return;
            }
        }

        showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.importerr));
    }

    /**
     * Creates empty contents and then opens the Drive create-file picker with them. The new file's
     * id comes back under REQUEST_CODE_CREATOR, and onActivityResult then calls writeToDrive to
     * fill it.
     */
    private void newFileToDrive(){
        if(mDriveResourceClient == null){
            Log.e(TAG, "[newFileToDrive] mDriveResourceClient null" );
            return;
        }

        Log.d(TAG, "[newFileToDrive]" );

        final Task<DriveContents> driveContentsTask = mDriveResourceClient.createContents();

        driveContentsTask.continueWithTask(new Continuation<DriveContents, Task<Void>>() {
            @Override
            public Task<Void> then(@NonNull Task<DriveContents> task) throws Exception {
                // task.getResult throws if createContents failed, which fails this chain and
                // reaches the failure listener below.
                return createFileIntentSender(task.getResult());
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w(TAG, "[newFileToDrive] Failed to create new contents.", e);
                // Catches failures both from createContents and from building or launching the
                // create-file picker.
                showExportError(e);
            }
        });
    }

    private void writeToDrive(){
        // With no saved file id, export falls back to creating a new file through the picker.
        if(m_driveId == null){
            Log.w(TAG, "[writeToDrive] drive id is NULL, make user create new");
            newFileToDrive();
            return;
        }

        if(mDriveResourceClient == null){
            Log.e(TAG, "[writeToDrive] mDriveResourceClient is NULL");
            return;
        }

        // Opens the saved file write-only. The continuation fills it with the export text and
        // returns the commit task, so the listeners below see the commit's outcome.
        mDriveResourceClient.openFile(m_driveId.asDriveFile(), DriveFile.MODE_WRITE_ONLY)
        .continueWithTask(new Continuation<DriveContents, Task<Void>>() {
            @Override
            public Task<Void> then(@NonNull Task<DriveContents> task) throws Exception {
                Log.d(TAG, "[writeToDrive] " + task.getResult().getDriveId().asDriveFile().toString());
                List<DVRItem> list = m_driveMan.exportDVRItems();

                // With no local items, the opened contents are discarded and the chain is failed.
                // Because the exception is not an ApiException, the failure listener shows
                // exporterr_nodvr.
                if(list.size() == 0) {
                    mDriveResourceClient.discardContents(task.getResult());
                    throw new RuntimeException("no dvr to export");
                }

                String export_data = m_driveMan.convertToExportedString(list);

                DriveContents contents = task.getResult();
                OutputStream outStream = contents.getOutputStream();
                // String.getBytes encodes with the platform default charset.
                outStream.write(export_data.getBytes());

                // The listeners below fire only after this commit task completes.
                return mDriveResourceClient.commitContents(contents, null);
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                showExportError(e);
            }
        })
        .addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.d(TAG, "[writeToDrive] ^_^");
                // Success hides the progress bar, shows a toast and closes the activity.
                m_progressBar.setVisibility(View.INVISIBLE);

                Toast.makeText(DriveActivity.this,getResources().getString(R.string.successupdatelist), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void openAndChooseDriveFile(){
        Log.i(TAG, "[openAndChooseDriveFile]");
        // Limits the picker to text/plain files. The chosen file's id comes back under
        // REQUEST_CODE_OPENER.
        OpenFileActivityOptions openOptions = new OpenFileActivityOptions.Builder()
                .setMimeType(Collections.singletonList("text/plain"))
                .build();

        mDriveClient.newOpenFileActivityIntentSender(openOptions)
                .addOnSuccessListener(new OnSuccessListener<IntentSender>() {
                    @Override
                    public void onSuccess(IntentSender intentSender) {
                        try {
                            startIntentSenderForResult(
                                    intentSender, REQUEST_CODE_OPENER, null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            // A failed send is only logged: no alert is shown and the progress bar
                            // keeps its state.
                            Log.w(TAG, "[openAndChooseDriveFile] Unable to send intent.", e);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "[openAndChooseDriveFile] Unable to create OpenFileActivityIntent.", e);
                        // Failure to build the picker intent goes through the import error
                        // messages.
                        showImportError(e);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<IntentSender>() {
                    @Override
                    public void onSuccess(IntentSender s) {
                        // This second success listener only logs; the first one launches the
                        // picker.
                        Log.e(TAG, "open ^_^");
                    }
                });
    }

    /**
     * Sets up the create-file picker with a text/plain type, the title from driveExportFileName
     * and the given contents. The returned task completes once the picker has been launched, not
     * once the file exists; the file id arrives later in onActivityResult.
     */
    private Task<Void> createFileIntentSender(DriveContents driveContents){
        Log.i(TAG, "[createFileIntentSender]");

        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setMimeType("text/plain")
                .setTitle(getResources().getString(R.string.driveExportFileName))
                .build();

        CreateFileActivityOptions cfao = new CreateFileActivityOptions.Builder()
                .setInitialMetadata(changeSet)
                .setInitialDriveContents(driveContents)
                .build();

        return mDriveClient.newCreateFileActivityIntentSender(cfao)
                .continueWith(new Continuation<IntentSender, Void>() {
                    @Override
                    public Void then(@NonNull Task<IntentSender> task) throws Exception {
                        startIntentSenderForResult(task.getResult(), REQUEST_CODE_CREATOR, null, 0, 0, 0);
                        return null;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hidden for every request code, because each outcome either ends the activity, shows an
        // alert or starts a step that shows the bar again.
        m_progressBar.setVisibility(View.INVISIBLE);
        switch (requestCode){
            case REQUEST_CODE_SIGN_IN:{
                if(resultCode == RESULT_OK){
                    Log.i(TAG, "[onActivityResult] signed in successfully.");
                    // Both Drive clients are built from the account that has just signed in; the
                    // option dialog needs them to be ready.
                    mDriveClient = Drive.getDriveClient(this, GoogleSignIn.getLastSignedInAccount(this));
                    mDriveResourceClient = Drive.getDriveResourceClient(this, GoogleSignIn.getLastSignedInAccount(this));
                    showDriveOptionFragment();
                } else if(resultCode == RESULT_CANCELED){
                    // Cancelling sign-in closes the activity. Any other non-OK code is only
                    // logged, which leaves the activity open with no dialog.
                    finish();
                }
                else{
                    Log.e(TAG, "[onActivityResult] signed in error, resultCode= " + resultCode);
                }
            }
            break;
            case REQUEST_CODE_CREATOR:{
                if(resultCode == RESULT_OK){
                    // The picker returns the new file's id in the OpenFileActivityOptions response
                    // extra.
                    m_driveId = data.getParcelableExtra(OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID);
                    Log.d(TAG, "[onActivityResult] create file ok, driveId= " + m_driveId.encodeToString());
                    // Saved before writing, so later exports and imports reuse this file without a
                    // picker.
                    m_exportPreference.setExportDriveId(m_driveId);
                    // m_driveId is now set, so writeToDrive opens the file instead of falling back
                    // to newFileToDrive.
                    writeToDrive();
                }
                else if(resultCode == RESULT_CANCELED){
                    finish();
                }
                else{
                    Log.e(TAG, "[onActivityResult] create file error");
                    showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.exporterr));
                }
            }
            break;
            case REQUEST_CODE_OPENER:{

                if(resultCode == RESULT_OK){
                    Log.d(TAG, "[onActivityResult] open file ok");
                    m_driveId = data.getParcelableExtra(OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID);
                    // The picked id is saved to the preference only after loadFile has imported it
                    // successfully.
                    loadFile(m_driveId.asDriveFile());
                }
                else if(resultCode == RESULT_CANCELED){
                    finish();
                }
                else{
                    showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.retrieveerr));
                }
            }
            break;
        }
    }

    private void showDriveOptionFragment(){
        // Passes this activity as the listener; the fragment falls back to casting its activity
        // after it is recreated.
        DriveOptionFragment.newInstance(R.string.app_name, this)
                .show(getSupportFragmentManager(), DriveOptionFragment.class.getSimpleName());
    }

    private void showAlertFragment(String title, String message){
        AlertFragment.newInstance(title, message).show(getSupportFragmentManager(), AlertFragment.class.getSimpleName());
    }

    /**
     * Reads the file whose id is already saved, without a metadata check. Lines are rejoined with
     * "\n" and the result is trimmed before parsing. For example, a file holding "A@@" followed by
     * a newline becomes "A@@\n", then "A@@" after trim.
     */
    private void readFile(){
        Log.d(TAG, "[readFile]");
        mDriveResourceClient.openFile(m_driveId.asDriveFile(), DriveFile.MODE_READ_ONLY)
        .continueWith(new Continuation<DriveContents, List<DVRItem>>() {
            @Override
            public List<DVRItem> then(@NonNull Task<DriveContents> task) throws Exception {
                DriveContents contents = task.getResult();
                BufferedReader reader = new BufferedReader(new InputStreamReader(contents.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                    builder.append("\n");
                }
                reader.close();
                // Read-only contents have nothing to commit, so they are discarded once read.
                mDriveResourceClient.discardContents(contents);
                Log.d(TAG, "[readFile] " + builder.length());
                return m_driveMan.parseExportedContent(builder.toString().trim());
            }
        })
        .addOnSuccessListener(new OnSuccessListener<List<DVRItem>>() {
            @Override
            public void onSuccess(List<DVRItem> dvrItems) {
                Log.d(TAG, "[readFile] onSuccess: " + dvrItems.size());
                Toast.makeText(DriveActivity.this,getResources().getString(R.string.importgdrive), Toast.LENGTH_LONG).show();
                // Replaces every local DVR row with the parsed items before closing the activity
                // with result code 4.
                m_driveMan.importDVRItems(dvrItems);
                setResult(4);
                finish();
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Open, read and parse failures all end here; a malformed record in
                // parseExportedContent fails the chain in the same way.
                Log.e(TAG, "[readFile] onFailure: " + e.getMessage());
                m_progressBar.setVisibility(View.INVISIBLE);
                showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.importerr));
            }
        });
    }

    /**
     * Runs three stages in order: fetch the metadata, open read-only, then read and parse.
     * Fetching the metadata first makes a missing or inaccessible file fail before any open. Any
     * stage's exception reaches the single failure listener.
     */
    private void loadFile(final DriveFile file){
        Log.d(TAG, "[loadFile] " + m_driveId.asDriveFile().toString());
        m_progressBar.setVisibility(View.VISIBLE);
        mDriveResourceClient.getMetadata(file)
                .continueWithTask(new Continuation<Metadata, Task<DriveContents>>() {
                    @Override
                    public Task<DriveContents> then(@NonNull Task<Metadata> task) throws Exception {
                        if (task.isSuccessful()) {
                            return mDriveResourceClient.openFile(file, DriveFile.MODE_READ_ONLY);
                        } else {
                            // Tasks.forException carries the metadata failure down the chain, so
                            // the next stage's getResult throws it.
                            return Tasks.forException(task.getException());
                        }
                    }
                })
                .continueWith(new Continuation<DriveContents, List<DVRItem>>() {
                    @Override
                    public List<DVRItem> then(@NonNull Task<DriveContents> task) throws Exception {
                        DriveContents contents = task.getResult();
                        InputStream inputStream = contents.getInputStream();
                        // Reads the whole stream into one string, which is parsed without the trim
                        // that readFile applies.
                        String export_data = Utils.readFromInputStream(inputStream);
                        mDriveResourceClient.discardContents(contents);
                        Log.d(TAG, "[loadFile]  ^_^: " + export_data.length());
                        return m_driveMan.parseExportedContent(export_data);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<List<DVRItem>>() {
                    @Override
                    public void onSuccess(List<DVRItem> dvrItems) {
                        Log.d(TAG, "[loadFile]  ^_^: " + dvrItems.size());
                        m_driveMan.importDVRItems(dvrItems);
                        // Saved only after a successful import, so a file picked here becomes the
                        // default for later imports and exports.
                        m_exportPreference.setExportDriveId(m_driveId);
                        setResult(4);
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "[loadFile] Unable to retrieve file metadata and contents", e);
                        m_progressBar.setVisibility(View.INVISIBLE);
                        showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.importerr));
                    }
                });
    }

    @Override
    public void onImportFromDrive(DriveOptionFragment dialog) {
        Log.d(TAG, "[onImportFormDrive]");

        m_progressBar.setVisibility(View.VISIBLE);

        // A saved id means the file is read directly; otherwise the user picks one.
        m_driveId = m_exportPreference.getExportDriveId();

        if(m_driveId == null){
            Log.w(TAG,"[onImportFormDrive] no reference of export file");
            openAndChooseDriveFile();
        } else {
            readFile();
        }
    }

    @Override
    public void onExportToDrive(DriveOptionFragment dialog) {
        Log.d(TAG, "[onExportToDrive]");

        m_progressBar.setVisibility(View.VISIBLE);

        // A saved id means that file is overwritten; otherwise the user creates a new one through
        // the picker.
        m_driveId = m_exportPreference.getExportDriveId();

        if(m_driveId == null)
            newFileToDrive();
        else
            writeToDrive();
    }
}
