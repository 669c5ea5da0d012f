/*
 * Test screen for composing and launching an SSCoupon request by hand. onCreate binds the form
 * views, fills them from the private "settings" preferences (falling back to sample defaults and
 * an SSUDID device id) and wires the test button. A click saves the form back, builds an
 * SSCouponRequestConfig from the launching intent's data URI and the form, and shows the resulting
 * URL string in an alert. Only that alert's "DO!" button calls
 * SSCouponManager.startSSCouponDialog. The fields are null until onCreate, and their getters throw
 * if read earlier.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import kotlin.jvm.internal.Intrinsics;

import kr.co.sysavan.sspatcher.SSUDID;

public final class TestSSCouponActivity extends Activity {
    /**
     * Every field here is assigned in onCreate. Until then they are null and the matching getters
     * throw UninitializedPropertyAccessException.
     */
    public EditText etUrl;
    public EditText etAppId;
    public EditText etDeviceId;
    public EditText etPartner;
    public EditText etCouponCode;
    public Spinner spinAuto;
    public SharedPreferences preferences;
    public CheckBox cbOverViewMode;
    public CheckBox cbOverWriteUserAgent;

    /**
     * Writes each form value under its own key so onCreate can restore it. It reads the fields
     * directly, so it must only run after onCreate has assigned them. The spinner is saved by
     * position, not text. apply() updates the in-memory preferences at once and writes to disk in
     * the background.
     */
    private final void persistSettings() {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("url", this.etUrl.getText().toString());
        editor.putString("app_id", this.etAppId.getText().toString());
        editor.putString("device_id", this.etDeviceId.getText().toString());
        editor.putString("partner", this.etPartner.getText().toString());
        editor.putString("coupon_code", this.etCouponCode.getText().toString());
        editor.putInt("auto", this.spinAuto.getSelectedItemPosition());
        editor.putBoolean("overviewmode", this.cbOverViewMode.isChecked());
        editor.putBoolean("overwriteuseragent", this.cbOverWriteUserAgent.isChecked());
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.sscoupon_test_activity);
        // Each lookup goes through checkNotNullExpressionValue, which throws with the quoted
        // expression as its message if the id is absent from sscoupon_test_activity. A layout
        // mismatch therefore fails here rather than at first use.
        View view = (View) this.findViewById(R.id.et_url);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.et_url)");
        this.etUrl = (EditText) view;
        view = (View) this.findViewById(R.id.et_app_id);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.et_app_id)");
        this.etAppId = (EditText) view;
        view = (View) this.findViewById(R.id.et_device_id);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.et_device_id)");
        this.etDeviceId = (EditText) view;
        view = (View) this.findViewById(R.id.et_partner);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.et_partner)");
        this.etPartner = (EditText) view;
        view = (View) this.findViewById(R.id.et_coupon_code);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.et_coupon_code)");
        this.etCouponCode = (EditText) view;
        view = (View) this.findViewById(R.id.spin_view);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.spin_view)");
        this.spinAuto = (Spinner) view;
        view = (View) this.findViewById(R.id.cb_overviewmode);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.cb_overviewmode)");
        this.cbOverViewMode = (CheckBox) view;
        view = (View) this.findViewById(R.id.cb_overwriteuseragent);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.cb_overwriteuseragent)");
        this.cbOverWriteUserAgent = (CheckBox) view;
        // Mode 0 is MODE_PRIVATE. This is the same "settings" file that persistSettings writes to.
        SharedPreferences prefs = this.getSharedPreferences("settings", 0);
        Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(\"settings\", 0)");
        this.preferences = prefs;
        // A stored value always wins; the literal defaults only appear when a key has never been
        // saved.
        this.etUrl.setText((CharSequence)this.preferences.getString("url", "https://coupon.service.example/webview/v1/"));
        this.etAppId.setText((CharSequence)this.preferences.getString("app_id", "YOUR_APP_ID"));

        // Java evaluates the default argument first, so SSUDID.getSSUDID runs on every onCreate
        // even when a saved device_id exists.
        this.etDeviceId.setText((CharSequence) this.preferences.getString("device_id", SSUDID.INSTANCE.getSSUDID((Context)this)));

        this.etPartner.setText((CharSequence)this.preferences.getString("partner", "examplepartner"));
        this.etCouponCode.setText((CharSequence)this.preferences.getString("coupon_code", "A234B223C322D111"));


        // Restored by index, matching how persistSettings saves it. Reordering the spinner's
        // entries changes which entry a saved index selects.
        this.spinAuto.setSelection(this.preferences.getInt("auto", 0));
        this.cbOverViewMode.setChecked(this.preferences.getBoolean("overviewmode", false));
        this.cbOverWriteUserAgent.setChecked(this.preferences.getBoolean("overwriteuseragent", false));
        this.findViewById(R.id.btn_test).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Saving first means the values about to be tested are the ones restored on the
                // next launch, even if the request is never confirmed.
                TestSSCouponActivity.this.persistSettings();
                final SSCouponRequestConfig config = new SSCouponRequestConfig();
                Intent dataIntent = TestSSCouponActivity.this.getIntent();
                // When the activity was opened with a data URI, its query parameters go into the
                // config before any form value is set.
                if(dataIntent != null && dataIntent.getData() != null){
                    Uri qr = dataIntent.getData();
                    config.putQueryParameters(qr);
                }
                    config.setUrl(TestSSCouponActivity.this.getEtUrl().getText().toString())
                    .setAppId(TestSSCouponActivity.this.getEtAppId().getText().toString())
                    .setDeviceId(TestSSCouponActivity.this.getEtDeviceId().getText().toString())
                    .setPublisher(TestSSCouponActivity.this.getEtPartner().getText().toString());
                // An empty coupon field adds no coupon_code entry at all, rather than an empty
                // one.
                String temp = TestSSCouponActivity.this.getEtCouponCode().getText().toString();
                if (temp.length() > 0) {
                    config.put("coupon_code", temp);
                }

                // The request carries the spinner's displayed text, whereas the preferences keep
                // its position. With no entries, getSelectedItem returns null and toString throws.
                config.put("auto", TestSSCouponActivity.this.getSpinAuto().getSelectedItem().toString());
                // Each check box becomes the literal string "true" or "false".
                config.put("overview", TestSSCouponActivity.this.getCbOverViewMode().isChecked() ? "true" : "false");
                config.put("overwriteuseragent", TestSSCouponActivity.this.getCbOverWriteUserAgent().isChecked() ? "true" : "false");
                // The parameter string is built only to be shown for confirmation. config is final
                // so the listener can capture this same object and hand it to startSSCouponDialog
                // when "DO!" is pressed. Dismissing the alert any other way starts nothing.
                String urlString = config.makeURLParameters((Context)TestSSCouponActivity.this);
                (new AlertDialog.Builder((Context)TestSSCouponActivity.this)).setMessage((CharSequence)urlString).setPositiveButton((CharSequence)"DO!", (DialogInterface.OnClickListener)(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        SSCouponManager.startSSCouponDialog((Context)TestSSCouponActivity.this, config);
                    }
                })).show();
            }
        }));
    }

    /**
     * Like each getter below, returns the field, or throws UninitializedPropertyAccessException
     * when onCreate has not yet assigned it.
     */
    public final EditText getEtUrl() {
        EditText etUrl = this.etUrl;
        if (etUrl == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etURL");
        }

        return etUrl;
    }

    /**
     * Like each setter here, rejects null through checkNotNullParameter before replacing the
     * field. Later persistSettings calls write through the new preferences object.
     */
    public final void setPreferences(SharedPreferences preferences) {
        Intrinsics.checkNotNullParameter(preferences, "<set-?>");
        this.preferences = preferences;
    }

    public final void setCbOverViewMode(CheckBox cbOverViewMode) {
        Intrinsics.checkNotNullParameter(cbOverViewMode, "<set-?>");
        this.cbOverViewMode = cbOverViewMode;
    }

    public final void setEtUrl(EditText etUrl) {
        Intrinsics.checkNotNullParameter(etUrl, "<set-?>");
        this.etUrl = etUrl;
    }

    public final void setSpinAuto(Spinner spinAuto) {
        Intrinsics.checkNotNullParameter(spinAuto, "<set-?>");
        this.spinAuto = spinAuto;
    }

    public final EditText getEtAppId() {
        EditText etAppId = this.etAppId;
        if (etAppId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etAppId");
        }

        return etAppId;
    }

    public final void setCbOverWriteUserAgent(CheckBox cbOverWriteUserAgent) {
        Intrinsics.checkNotNullParameter(cbOverWriteUserAgent, "<set-?>");
        this.cbOverWriteUserAgent = cbOverWriteUserAgent;
    }

    public final void setEtAppId(EditText etAppId) {
        Intrinsics.checkNotNullParameter(etAppId, "<set-?>");
        this.etAppId = etAppId;
    }

    public final EditText getEtDeviceId() {
        EditText etDeviceId = this.etDeviceId;
        if (etDeviceId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etDeviceId");
        }

        return etDeviceId;
    }

    public final void setEtDeviceId(EditText etDeviceId) {
        Intrinsics.checkNotNullParameter(etDeviceId, "<set-?>");
        this.etDeviceId = etDeviceId;
    }

    public final EditText getEtPartner() {
        EditText etPartner = this.etPartner;
        if (etPartner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etPartner");
        }

        return etPartner;
    }

    public final void setEtPartner(EditText etPartner) {
        Intrinsics.checkNotNullParameter(etPartner, "<set-?>");
        this.etPartner = etPartner;
    }

    /**
     * Read at click time, so edits made after onCreate are what get sent.
     */
    public final EditText getEtCouponCode() {
        EditText etCouponCode = this.etCouponCode;
        if (etCouponCode == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etCouponCode");
        }

        return etCouponCode;
    }

    public final void setEtCouponCode(EditText etCouponCode) {
        Intrinsics.checkNotNullParameter(etCouponCode, "<set-?>");
        this.etCouponCode = etCouponCode;
    }

    /**
     * Used by the click handler only for the selected item's text, sent as "auto".
     */
    public final Spinner getSpinAuto() {
        Spinner spinAuto = this.spinAuto;
        if (spinAuto == null) {
            Intrinsics.throwUninitializedPropertyAccessException("spinAuto");
        }

        return spinAuto;
    }

    public final SharedPreferences getPreferences() {
        SharedPreferences preferences = this.preferences;
        if (preferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("preferences");
        }

        return preferences;
    }

    /**
     * Read in the click handler to set the "overview" parameter, while its state is saved under
     * the different key "overviewmode".
     */
    public final CheckBox getCbOverViewMode() {
        CheckBox cbOverViewMode = this.cbOverViewMode;
        if (cbOverViewMode == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbOverViewMode");
        }

        return cbOverViewMode;
    }

    /**
     * Read in the click handler for "overwriteuseragent", which is also its preference key, unlike
     * the overview box.
     */
    public final CheckBox getCbOverWriteUserAgent() {
        CheckBox cbOverWriteUserAgent = this.cbOverWriteUserAgent;
        if (cbOverWriteUserAgent == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbOverWriteUserAgent");
        }

        return cbOverWriteUserAgent;
    }
}
