package app.util;

import android.content.Context;

import java.util.UUID;

public class DeviceInfo {

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    // A random UUID made on first use and kept in the preferences, so it stays the same for this install.
    public UUID getDeviceUuid() {
        synchronized (DeviceInfo.class) {
            String uuid = AppUtil.GetSharedPreferences(context, "device_uuid");
            if ("".equals(uuid)) {
                uuid = UUID.randomUUID().toString();
                AppUtil.SetSharedPreferences(context, "device_uuid", uuid);
            }
            return UUID.fromString(uuid);
        }
    }
}
