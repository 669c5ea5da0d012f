/*
 * Keeps one lazily created instance that holds a Context and starts a Firebase Remote Config
 * fetch. fetchRemoteConfig sets a one-hour minimum fetch interval, installs defaults from an XML
 * resource, then fetches and activates. The remoteConfig field is only assigned inside
 * fetchRemoteConfig.
 */
package kr.co.sysavan.bodlebookiap.remoteconfig;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import kr.co.sysavan.bodlebookiap.R;

public class RemoteConfigManager {

	private static final String TAG = "a";
	/**
	 * Null until setContext is called; getContext returns whatever was last set.
	 */
	private Context context;
	private static RemoteConfigManager instance;
	private FirebaseRemoteConfig remoteConfig;

	public static RemoteConfigManager getInstance() {

		// 인스턴스가 없으면 생성한다.
		if(instance == null) {
			instance = new RemoteConfigManager();
		}

		return instance ;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void fetchRemoteConfig() {
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.setMinimumFetchIntervalInSeconds(3600) // 1시간
				.build();
		remoteConfig = FirebaseRemoteConfig.getInstance();
		remoteConfig.setConfigSettingsAsync(configSettings);
		remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
		remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
			@Override
			public void onComplete(Task<Boolean> task) {
				// Only a successful task leads to activate; a failed fetch leaves the defaults or
				// the values already active in place.
				if (task.isSuccessful()) {
					remoteConfig.activate();
				}

			}
		});

	}




	public Context getContext() {
		return context;
	}
}
