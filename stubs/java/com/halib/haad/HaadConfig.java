// Stand-in for the HaAd ad SDK's settings holder (com.halib.haad.HaadConfig), which is not served
// anywhere: it keeps the values the app puts and nothing reads them.
package com.halib.haad;

import java.util.HashMap;
import java.util.Map;

public class HaadConfig {
    private static final HaadConfig instance = new HaadConfig();
    private final Map<String, Object> values = new HashMap<>();

    public static HaadConfig getInstance() {
        return instance;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
