/*
 * Drives the runtime permission flow for the app's required and optional permissions. onCreate
 * loads both lists from PermissionManager and drops permissions already granted; checkPermissions
 * then either shows an intro dialog or starts requesting at once. Requests go one permission at a
 * time, with the list index as request code, and onRequestPermissionsResult chains to the next
 * index. After the last index a round ends and the check restarts, with a round counter limiting
 * repeats. The outcome comes from which permissions are still denied and goes to handleResult,
 * which dismisses the dialog or finishes the activity.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity
{
    /**
     * SUCCESS_ALL means nothing is left to grant, SUCCESS_REQUIRED means only optional permissions
     * remain, FAIL means a required one is still denied, and FAIL_FINISH means the user chose to
     * quit from the denied dialog.
     */
    public enum PermissionResult
    {
        SUCCESS_ALL,
        SUCCESS_REQUIRED,
        FAIL,
        FAIL_FINISH
    }

    /**
     * Number of full request rounds tried before the flow stops asking and reports what is still
     * missing.
     */
    private static final int MAX_REQUEST_ROUNDS = 3;

    /**
     * Rounds completed so far. It is raised in onRequestPermissionsResult, and reset to 0 on
     * finishing and when the required list empties while the intro dialog is showing.
     */
    private int attemptCount = 0;
    private PermissionDialog permissionDialog;

    private List<String> requiredPermissions;
    private List<String> optionalPermissions;
    /**
     * Permissions asked for in the current round, rebuilt at the start of each round; request
     * codes index into this list.
     */
    private List<String> pendingPermissions;

    /**
     * Filters the list in place, so any holder of the same list object sees the result; an empty
     * list stays empty.
     */
    private void removeGrantedPermissions(List<String> permissions)
    {
        // keep only the permissions that are not granted yet
        List<String> tempList = new ArrayList<>();
        for(String permission : permissions){
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                tempList.add(permission);
        }
        permissions.clear();
        permissions.addAll(tempList);
    }

    /**
     * Asks for the single permission at index; the request code equals the index so
     * onRequestPermissionsResult knows where the sequence stands.
     */
    private void requestPermission(List<String> permissions, int index)
    {
        if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions.get(index))){
            // No rationale: either the first request or the user chose not to be asked again.
            // A stored flag tells the two apart; in the second case the settings dialog is shown.
            if(PermissionManager.getInstance().getBooleanPref(permissions.get(index), false)){
                showDeniedDialog();
                // Returning without a request stops the sequence here: no result callback arrives,
                // so the round does not advance.
                return;
            }
            // The flag is stored per permission before its first request, so a later lack of
            // rationale is read as a permanent denial.
            PermissionManager.getInstance().putBooleanPref(permissions.get(index), true);
        }
        ActivityCompat.requestPermissions(this, new String[]{permissions.get(index)}, index);
    }

    /**
     * handleOptionalRequest is true only on the path started from the intro dialog; together with
     * the stored request-once setting, it decides whether optional permissions join this round.
     */
    private void checkAndRequestPermissions(boolean handleOptionalRequest)
    {
        if(PermissionManager.getInstance().isRuntimePermissionSupported()) {
            // Example: once attemptCount reaches 3, the else branch only refreshes the lists, and
            // the result is computed from what is still denied.
            if(this.attemptCount < MAX_REQUEST_ROUNDS){
                pendingPermissions = new ArrayList<>();
                removeGrantedPermissions(requiredPermissions);
                removeGrantedPermissions(optionalPermissions);

                // True only on the dialog-started path with the request-once setting on; when
                // true, optional permissions are requested even alongside required ones.
                boolean skipOptionalOnce = handleOptionalRequest && PermissionManager.getInstance().isRequestOptionalOnce();
                if(requiredPermissions.size() > 0){
                    pendingPermissions.addAll(requiredPermissions);
                    if(skipOptionalOnce){
                        pendingPermissions.addAll(optionalPermissions);
                    }
                } else {
                    // All required permissions are granted, so the intro dialog is closed if
                    // showing, and in that case the round counter starts over.
                    if(permissionDialog != null && permissionDialog.isShowing()){
                        permissionDialog.dismiss();
                        attemptCount = 0;
                    }
                    // Optional permissions are asked unless the stored skip setting is on, which
                    // is its default; the request-once path overrides that setting.
                    if(!PermissionManager.getInstance().isSkipOptionalRequest() || skipOptionalOnce){
                        pendingPermissions.addAll(optionalPermissions);
                    }
                }
                // Only the first permission is requested here; the rest follow from
                // onRequestPermissionsResult, and the return keeps a result from being reported
                // mid-round.
                if(pendingPermissions.size() > 0){
                    requestPermission(pendingPermissions, 0);
                    return;
                }
            } else {
                // Refreshes the lists so the reported result reflects grants made in the last
                // round.
                removeGrantedPermissions(requiredPermissions);
                removeGrantedPermissions(optionalPermissions);
            }
        }
        // Reached on pre-M devices, when nothing is pending, or after the round limit.
        finishPermissionCheck();
    }

    /**
     * Must run before any check. addAll copies the manager's lists, so the filtering done here
     * never changes the manager's own lists.
     */
    private void loadPermissions()
    {
        PermissionManager.getInstance().setActivity(this);
        PermissionManager.getInstance().loadPermissionLists();

        requiredPermissions = new ArrayList<>();
        optionalPermissions = new ArrayList<>();

        // Before Android 6.0 both lists stay empty, so any later check reports SUCCESS_ALL.
        if(!PermissionManager.getInstance().isRuntimePermissionSupported()) {
            return;
        }

        requiredPermissions.addAll(PermissionManager.getInstance().getRequiredPermissions());
        optionalPermissions.addAll(PermissionManager.getInstance().getOptionalPermissions());
        removeGrantedPermissions(requiredPermissions);
        removeGrantedPermissions(optionalPermissions);
    }

    /**
     * Shown for a permission that gets no rationale after it was asked once; the settings button
     * lets the user grant it by hand.
     */
    private void showDeniedDialog()
    {
        String msg = getString(R.string.sspermission_denied_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(msg)
                .setPositiveButton(R.string.sspermission_denied_go_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            // Fallback when no activity handles the per-app details screen: opens
                            // the general application settings list instead.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivity(intent);
                        }
                    }
                });
        // The quit button appears only while required permissions are missing; it reports
        // FAIL_FINISH when the manager's finishOnFail is set, otherwise FAIL.
        if(requiredPermissions.size() > 0){
            builder.setNegativeButton(R.string.sspermission_denied_finish, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleResult(PermissionManager.getInstance().isFinishOnFail() ? PermissionResult.FAIL_FINISH : PermissionResult.FAIL);
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Example: required [] and optional [CAMERA] gives SUCCESS_REQUIRED; a non-empty required list
     * gives FAIL whatever the optional list holds.
     */
    private void finishPermissionCheck()
    {
        this.attemptCount = 0;
        PermissionResult result;
        if (requiredPermissions.size() == 0 && optionalPermissions.size() == 0){
            result = PermissionResult.SUCCESS_ALL;
        } else if (requiredPermissions.size() == 0){
            result = PermissionResult.SUCCESS_REQUIRED;
        } else {
            result = PermissionResult.FAIL;
        }

        handleResult(result);
    }

    /**
     * Entry point for the check, to be called after onCreate has loaded the lists.
     */
    public void checkPermissions()
    {
        // The intro dialog appears only for a supported device language and while the stored
        // show-dialog setting is on, which it is by default.
        if(PermissionManager.getInstance().isSupportedLanguage() && PermissionManager.getInstance().isShowPermissionDialog()){
            permissionDialog = new PermissionDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tests the manager's unfiltered lists, so an already granted required
                    // permission still leads into checkAndRequestPermissions, where the filtered
                    // lists decide.
                    if(PermissionManager.getInstance().isRuntimePermissionSupported() &&
                            (PermissionManager.getInstance().getRequiredPermissions().size() > 0 || (PermissionManager.getInstance().isRequestOptionalOnce() && PermissionManager.getInstance().getOptionalPermissions().size() > 0))) {
                        checkAndRequestPermissions(true);
                    } else {
                        finishPermissionCheck();
                    }
                }
            });
            permissionDialog.setCancelable(false);
            permissionDialog.show();
        } else {
            // An unsupported language skips the dialog but still requests permissions; a supported
            // language with the dialog turned off reports at once.
            if(!PermissionManager.getInstance().isSupportedLanguage()) {
                continueRequests();
            } else {
                finishPermissionCheck();
            }
        }
    }

    /**
     * Both success results clear the show-dialog setting, which also resets skip-optional, so the
     * intro dialog is not offered on later checks. FAIL changes nothing and leaves the activity
     * open.
     */
    public void handleResult(PermissionResult result)
    {
        if(PermissionResult.SUCCESS_ALL == result){
            PermissionManager.getInstance().setShowPermissionDialog(false);
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
        } else if(PermissionResult.SUCCESS_REQUIRED == result) {
            PermissionManager.getInstance().setShowPermissionDialog(false);
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
        } else if(PermissionResult.FAIL_FINISH == result){
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
            finish();
        } else if(PermissionResult.FAIL == result) {

        }
    }

    public void continueRequests()
    {
        checkAndRequestPermissions(false);
    }

    /**
     * Informational dialog whose confirm button does nothing beyond the dialog's own dismissal.
     */
    public void showAllowMessage()
    {
        String message = getString(R.string.sspermission_allow_message);

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setMessage(message)
            .setPositiveButton(R.string.sspermission_allow_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);

        setContentView(R.layout.sspermission_activity_permission);

        loadPermissions();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back key (KeyEvent.KEYCODE_BACK): sends the task to the background, finishes the
        // activity and kills the app's own process instead of returning to a previous screen.
        if(keyCode == 4) {
            moveTaskToBack(true);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid() );
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        // Applies fade animations to the transition away from this screen.
        overridePendingTransition(R.anim.sspermission_activity_fade_in, R.anim.sspermission_activity_fade_out);

        super.onPause();

        // The screen is kept awake only while this activity is in the foreground: onResume sets
        // the flag and onPause clears it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // the request code is the index of the permission just asked for
        if(requestCode+1 < pendingPermissions.size()){
            // Example: for pending [A, B], the result for code 0 requests B with code 1; for code
            // 1 the test 2 < 2 fails and the round ends.
            requestPermission(pendingPermissions, requestCode+1);
        } else {
            // grantResults are not read, because the next round re-checks each permission itself;
            // this only counts the finished round and restarts.
            this.attemptCount++;
            continueRequests();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
