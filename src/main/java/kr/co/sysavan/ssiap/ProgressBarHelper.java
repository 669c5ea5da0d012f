/*
 * Keeps one non-cancelable spinner dialog for an activity and lets it survive recreation. The
 * message in pbText doubles as the shown flag, so non-empty means a dialog should be visible. The
 * activity saves it in handleOnSaveInstanceState and passes the restored bundle to handleOnCreate,
 * which shows the dialog again; handleHideProgressBar clears the text so a later recreation shows
 * nothing.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

public final class ProgressBarHelper {
    private String pbText = "";
    private ProgressDialog pbVerify;

    public final void handleOnSaveInstanceState(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "outState");
        bundle.putString("mPbText", this.pbText);
    }

    public final void handleOnCreate(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "act");
        if (bundle != null) {
            String string = bundle.getString("mPbText");
            if (string != null) {
                this.pbText = string;
            }
            // Only a non-empty saved text means a dialog was up before recreation; an empty string
            // restores nothing.
            if (this.pbText.length() > 0) {
                handleShowProgressBar(activity, this.pbText);
            }
        }
    }

    public final void handleHideProgressBar() {
        ProgressDialog progressDialog = this.pbVerify;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Clearing the text is what marks the dialog hidden for handleIsShownProgressBar and for
        // state saving.
        this.pbText = "";
    }

    public final boolean handleIsShownProgressBar() {
        return this.pbText.length() > 0;
    }

    public final void handleShowProgressBar(Activity activity, String text) {
        Intrinsics.checkNotNullParameter(activity, "act");
        Intrinsics.checkNotNullParameter(text, "text");
        // Dismiss any earlier dialog first so that showing twice never stacks two spinners.
        ProgressDialog progressDialog = this.pbVerify;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        this.pbVerify = null;
        this.pbText = text;
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Non-cancelable, so the back key cannot close it; only handleHideProgressBar or another
        // show call does.
        dialog.setCancelable(false);
        dialog.setMessage(text);
        this.pbVerify = dialog;
        if (dialog != null) {
            dialog.show();
        }
    }

    public final ProgressDialog getPbVerify() {
        return this.pbVerify;
    }

    public final String getPbText() {
        return this.pbText;
    }

    public final void setPbText(String text) {
        Intrinsics.checkNotNullParameter(text, "<set-?>");
        this.pbText = text;
    }

    public final void setPbVerify(ProgressDialog progressDialog) {
        this.pbVerify = progressDialog;
    }
}
