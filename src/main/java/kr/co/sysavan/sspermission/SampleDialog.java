/*
 * Demo screen that loads the permission lists through PermissionManager and shows a
 * PermissionDialog whose button only dismisses it; no permission is requested.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class SampleDialog extends Activity
{
    private PermissionDialog dialog;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.sspermission_activity_permission);

        PermissionManager.getInstance().setActivity(this);
        PermissionManager.getInstance().loadPermissionLists();

        dialog = new PermissionDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
