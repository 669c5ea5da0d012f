/*
 * Builds the permission explanation dialog in code. Both constructors collect a bulleted list of
 * permission labels and pass it to build, which lays out the title, the message, the list and the
 * confirm button. The older constructor reads its lists from PermissionManager and the newer one
 * from a PermissionRequest; they differ only in who closes the dialog.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Explanation dialog shown before permissions are requested: a message, the permissions asked
 * for, and one button. The older flow passes the button's listener and dismisses the dialog
 * itself; the newer flow passes the request and a block run once the dialog has closed.
 */
public class PermissionDialog extends Dialog {

    public PermissionDialog(Activity activity, View.OnClickListener onConfirm) {
        super(activity);
        // Either list may be null and is then skipped; required permissions are listed before
        // optional ones.
        List<String> required = PermissionManager.getInstance().getRequiredPermissions();
        List<String> optional = PermissionManager.getInstance().getOptionalPermissions();
        StringBuilder names = new StringBuilder();
        if (required != null) appendLabels(activity, required, names);
        if (optional != null) appendLabels(activity, optional, names);
        build(activity, names.toString(), onConfirm);
    }

    public PermissionDialog(PermissionRequest request, final Runnable onDone) {
        super(request.getActivity());
        StringBuilder names = new StringBuilder();
        // Required permissions come first, then the optional mutablePermissions, in the same
        // single list.
        appendLabels(request.getActivity(), request.getPermissions(), names);
        appendLabels(request.getActivity(), request.getMutablePermissions(), names);
        // dismiss is called before onDone, so by the time onDone runs the dialog has already been
        // asked to close.
        build(request.getActivity(), names.toString(), new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
                onDone.run();
            }
        });
    }

    private void build(Context context, String names, View.OnClickListener onConfirm) {
        setTitle(R.string.sspermission_dialog_title);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp is converted to pixels by the screen density; for example, a density of 2.0 gives
        // 32 px of padding on every side.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView message = new TextView(context);
        message.setText(R.string.sspermission_dialog_message);
        layout.addView(message);
        TextView list = new TextView(context);
        list.setText(names);
        layout.addView(list);
        Button confirm = new Button(context);
        // A fixed framework id lets the button be found by id without a layout resource.
        confirm.setId(android.R.id.button1);
        confirm.setText(R.string.sspermission_dialog_confirm);
        confirm.setOnClickListener(onConfirm);
        layout.addView(confirm);
        setContentView(layout);
    }

    private static void appendLabels(Context context, List<String> permissions, StringBuilder out) {
        PackageManager pm = context.getPackageManager();
        for (String permission : permissions) {
            CharSequence label = permission;
            try {
                // A permission the package manager does not know keeps its raw name as the label,
                // and the dialog is still shown.
                label = pm.getPermissionInfo(permission, 0).loadLabel(pm);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // Each permission becomes one bulleted line, so the text always ends with a newline
            // when any permission is listed.
            out.append("• ").append(label).append('\n');
        }
    }
}
