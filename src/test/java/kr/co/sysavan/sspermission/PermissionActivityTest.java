/*
 * Drives PermissionActivity through the notification-permission flow under Robolectric.
 * Robolectric records permission requests without showing a prompt, so each test first sets the
 * permission in the shadow application and then calls onRequestPermissionsResult itself. The
 * Korean-locale test sees an explanation dialog, clicks its positive button, and only then finds
 * the request. The default-locale test finds the request right after checkPermissions. Both read
 * the PermissionManager singleton's isShowPermissionDialog state at the end.
 */
package kr.co.sysavan.sspermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The older flow: explanation dialog (Korean), one request per permission, result or settings dialog. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String POST = Manifest.permission.POST_NOTIFICATIONS;

    @Test
    @Config(qualifiers = "ko")
    public void koreanFlowExplainsThenRequestsAndReportsSuccessOnGrant() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        activity.checkPermissions();

        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation instanceof PermissionDialog);
        // button1 is the dialog's positive button, and clicking it produces the permission request
        // read next.
        explanation.findViewById(android.R.id.button1).performClick();

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(POST, asked.requestedPermissions[0]);
        // Granting in the shadow first keeps the app's permission state matching the GRANTED
        // result passed to the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertFalse(explanation.isShowing());
        // After a grant, the manager no longer reports the permission dialog as shown, and the
        // activity stays open.
        assertFalse(PermissionManager.getInstance().isShowPermissionDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedForGoodLeadsToSettingsDialogWhoseQuitEndsTheActivity() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // finishOnFail is set so that declining the settings dialog is expected to finish the
        // activity.
        PermissionManager.getInstance().setFinishOnFail(true);
        activity.checkPermissions();

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(POST, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(POST);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // asked once already and no rationale left: the settings dialog replaces a second request
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(settings);
        assertTrue(settings.isShowing());
        settings.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main-thread work left by the click before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // Unlike the granted case, the flag stays set after the permission is denied for good.
        assertTrue(PermissionManager.getInstance().isShowPermissionDialog());
    }
}
