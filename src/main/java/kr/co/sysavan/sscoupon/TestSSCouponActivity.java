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

import d.ah;
import d.l.b.ak;

import kr.co.sysavan.sspatcher.SSUDID;

@ah(a = 1, b = {1, 4, 0}, c = {1, 0, 3}, d = "\0:\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\b\n\u0002\u0018\u0002\n\u0002\b\u0011\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0010\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\u0018\u00002\u00020\u0001B\u0005\u00a2\u0006\u0002\u0010\u0002J\b\u0010*\u001a\u00020+H\u0002J\u0012\u0010,\u001a\u00020+2\b\u0010-\u001a\u0004\u0018\u00010.H\u0014R\u001a\u0010\u0003\u001a\u00020\u0004X\u0086.\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0005\u0010\u0006\"\u0004\b\u0007\u0010\bR\u001a\u0010\t\u001a\u00020\u0004X\u0086.\u00a2\u0006\u000e\n\0\u001a\u0004\b\n\u0010\u0006\"\u0004\b\u000b\u0010\bR\u001a\u0010\f\u001a\u00020\rX\u0086.\u00a2\u0006\u000e\n\0\u001a\u0004\b\u000e\u0010\u000f\"\u0004\b\u0010\u0010\u0011R\u001a\u0010\u0012\u001a\u00020\rX\u0086.\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0013\u0010\u000f\"\u0004\b\u0014\u0010\u0011R\u001a\u0010\u0015\u001a\u00020\rX\u0086.\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0016\u0010\u000f\"\u0004\b\u0017\u0010\u0011R\u001a\u0010\u0018\u001a\u00020\rX\u0086.\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0019\u0010\u000f\"\u0004\b\u001a\u0010\u0011R\u001a\u0010\u001b\u001a\u00020\rX\u0086.\u00a2\u0006\u000e\n\0\u001a\u0004\b\u001c\u0010\u000f\"\u0004\b\u001d\u0010\u0011R\u001a\u0010\u001e\u001a\u00020\u001fX\u0086.\u00a2\u0006\u000e\n\0\u001a\u0004\b \u0010!\"\u0004\b\"\u0010#R\u001a\u0010$\u001a\u00020%X\u0086.\u00a2\u0006\u000e\n\0\u001a\u0004\b&\u0010'\"\u0004\b(\u0010)\u00a8\u0006/", e = {"Lkr/co/sysavan/sscoupon/TestSSCouponActivity;", "Landroid/app/Activity;", "()V", "cbOverViewMode", "Landroid/widget/CheckBox;", "getCbOverViewMode", "()Landroid/widget/CheckBox;", "setCbOverViewMode", "(Landroid/widget/CheckBox;)V", "cbOverWriteUserAgent", "getCbOverWriteUserAgent", "setCbOverWriteUserAgent", "etAppId", "Landroid/widget/EditText;", "getEtAppId", "()Landroid/widget/EditText;", "setEtAppId", "(Landroid/widget/EditText;)V", "etCouponCode", "getEtCouponCode", "setEtCouponCode", "etDeviceId", "getEtDeviceId", "setEtDeviceId", "etPartner", "getEtPartner", "setEtPartner", "etURL", "getEtURL", "setEtURL", "preferences", "Landroid/content/SharedPreferences;", "getPreferences", "()Landroid/content/SharedPreferences;", "setPreferences", "(Landroid/content/SharedPreferences;)V", "spinAuto", "Landroid/widget/Spinner;", "getSpinAuto", "()Landroid/widget/Spinner;", "setSpinAuto", "(Landroid/widget/Spinner;)V", "commit", "", "onCreate", "savedInstanceState", "Landroid/os/Bundle;", "sscoupon_release"})
public final class TestSSCouponActivity extends Activity {
    public EditText etUrl;
    public EditText etAppId;
    public EditText etDeviceId;
    public EditText etPartner;
    public EditText etCouponCode;
    public Spinner spinAuto;
    public SharedPreferences preferences;
    public CheckBox cbOverViewMode;
    public CheckBox cbOverWriteUserAgent;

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
        setContentView(ResourceIds.layout.sscoupon_test_activity);
        View view = (View) this.findViewById(ResourceIds.id.et_url);
        ak.c(view, "findViewById(R.id.et_url)");
        this.etUrl = (EditText) view;
        view = (View) this.findViewById(ResourceIds.id.et_app_id);
        ak.c(view, "findViewById(R.id.et_app_id)");
        this.etAppId = (EditText) view;
        view = (View) this.findViewById(ResourceIds.id.et_device_id);
        ak.c(view, "findViewById(R.id.et_device_id)");
        this.etDeviceId = (EditText) view;
        view = (View) this.findViewById(ResourceIds.id.et_partner);
        ak.c(view, "findViewById(R.id.et_partner)");
        this.etPartner = (EditText) view;
        view = (View) this.findViewById(ResourceIds.id.et_coupon_code);
        ak.c(view, "findViewById(R.id.et_coupon_code)");
        this.etCouponCode = (EditText) view;
        view = (View) this.findViewById(ResourceIds.id.spin_view);
        ak.c(view, "findViewById(R.id.spin_view)");
        this.spinAuto = (Spinner) view;
        view = (View) this.findViewById(ResourceIds.id.cb_overviewmode);
        ak.c(view, "findViewById(R.id.cb_overviewmode)");
        this.cbOverViewMode = (CheckBox) view;
        view = (View) this.findViewById(ResourceIds.id.cb_overwriteuseragent);
        ak.c(view, "findViewById(R.id.cb_overwriteuseragent)");
        this.cbOverWriteUserAgent = (CheckBox) view;
        SharedPreferences prefs = this.getSharedPreferences("settings", 0);
        ak.c(prefs, "getSharedPreferences(\"settings\", 0)");
        this.preferences = prefs;
        this.etUrl.setText((CharSequence)this.preferences.getString("url", "https://coupon.service.example/webview/v1/"));
        this.etAppId.setText((CharSequence)this.preferences.getString("app_id", "YOUR_APP_ID"));

        this.etDeviceId.setText((CharSequence) this.preferences.getString("device_id", SSUDID.INSTANCE.getSSUDID((Context)this)));

        this.etPartner.setText((CharSequence)this.preferences.getString("partner", "examplepartner"));
        this.etCouponCode.setText((CharSequence)this.preferences.getString("coupon_code", "A234B223C322D111"));


        this.spinAuto.setSelection(this.preferences.getInt("auto", 0));
        this.cbOverViewMode.setChecked(this.preferences.getBoolean("overviewmode", false));
        this.cbOverWriteUserAgent.setChecked(this.preferences.getBoolean("overwriteuseragent", false));
        this.findViewById(ResourceIds.id.btn_test).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                TestSSCouponActivity.this.persistSettings();
                final SSCouponRequestConfig config = new SSCouponRequestConfig();
                Intent dataIntent = TestSSCouponActivity.this.getIntent();
                if(dataIntent != null && dataIntent.getData() != null){
                    Uri qr = dataIntent.getData();
                    config.putQueryParameters(qr);
                }
                    config.setUrl(TestSSCouponActivity.this.getEtUrl().getText().toString())
                    .setAppId(TestSSCouponActivity.this.getEtAppId().getText().toString())
                    .setDeviceId(TestSSCouponActivity.this.getEtDeviceId().getText().toString())
                    .setPublisher(TestSSCouponActivity.this.getEtPartner().getText().toString());
                String temp = TestSSCouponActivity.this.getEtCouponCode().getText().toString();
                if (temp.length() > 0) {
                    config.put("coupon_code", temp);
                }

                config.put("auto", TestSSCouponActivity.this.getSpinAuto().getSelectedItem().toString());
                config.put("overview", TestSSCouponActivity.this.getCbOverViewMode().isChecked() ? "true" : "false");
                config.put("overwriteuseragent", TestSSCouponActivity.this.getCbOverWriteUserAgent().isChecked() ? "true" : "false");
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

    public final EditText getEtUrl() {
        EditText etUrl = this.etUrl;
        if (etUrl == null) {
            ak.d("etURL");
        }

        return etUrl;
    }

    public final void setPreferences(SharedPreferences preferences) {
        ak.g(preferences, "<set-?>");
        this.preferences = preferences;
    }

    public final void setCbOverViewMode(CheckBox cbOverViewMode) {
        ak.g(cbOverViewMode, "<set-?>");
        this.cbOverViewMode = cbOverViewMode;
    }

    public final void setEtUrl(EditText etUrl) {
        ak.g(etUrl, "<set-?>");
        this.etUrl = etUrl;
    }

    public final void setSpinAuto(Spinner spinAuto) {
        ak.g(spinAuto, "<set-?>");
        this.spinAuto = spinAuto;
    }

    public final EditText getEtAppId() {
        EditText etAppId = this.etAppId;
        if (etAppId == null) {
            ak.d("etAppId");
        }

        return etAppId;
    }

    public final void setCbOverWriteUserAgent(CheckBox cbOverWriteUserAgent) {
        ak.g(cbOverWriteUserAgent, "<set-?>");
        this.cbOverWriteUserAgent = cbOverWriteUserAgent;
    }

    public final void setEtAppId(EditText etAppId) {
        ak.g(etAppId, "<set-?>");
        this.etAppId = etAppId;
    }

    public final EditText getEtDeviceId() {
        EditText etDeviceId = this.etDeviceId;
        if (etDeviceId == null) {
            ak.d("etDeviceId");
        }

        return etDeviceId;
    }

    public final void setEtDeviceId(EditText etDeviceId) {
        ak.g(etDeviceId, "<set-?>");
        this.etDeviceId = etDeviceId;
    }

    public final EditText getEtPartner() {
        EditText etPartner = this.etPartner;
        if (etPartner == null) {
            ak.d("etPartner");
        }

        return etPartner;
    }

    public final void setEtPartner(EditText etPartner) {
        ak.g(etPartner, "<set-?>");
        this.etPartner = etPartner;
    }

    public final EditText getEtCouponCode() {
        EditText etCouponCode = this.etCouponCode;
        if (etCouponCode == null) {
            ak.d("etCouponCode");
        }

        return etCouponCode;
    }

    public final void setEtCouponCode(EditText etCouponCode) {
        ak.g(etCouponCode, "<set-?>");
        this.etCouponCode = etCouponCode;
    }

    public final Spinner getSpinAuto() {
        Spinner spinAuto = this.spinAuto;
        if (spinAuto == null) {
            ak.d("spinAuto");
        }

        return spinAuto;
    }

    public final SharedPreferences getPreferences() {
        SharedPreferences preferences = this.preferences;
        if (preferences == null) {
            ak.d("preferences");
        }

        return preferences;
    }

    public final CheckBox getCbOverViewMode() {
        CheckBox cbOverViewMode = this.cbOverViewMode;
        if (cbOverViewMode == null) {
            ak.d("cbOverViewMode");
        }

        return cbOverViewMode;
    }

    public final CheckBox getCbOverWriteUserAgent() {
        CheckBox cbOverWriteUserAgent = this.cbOverWriteUserAgent;
        if (cbOverWriteUserAgent == null) {
            ak.d("cbOverWriteUserAgent");
        }

        return cbOverWriteUserAgent;
    }
}
