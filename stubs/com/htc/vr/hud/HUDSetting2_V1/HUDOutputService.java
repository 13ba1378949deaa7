// Stand-in for the HUD app's output service (com.htc.vr.hud.HUDSetting2_V1/.HUDOutputService):
// prints and keeps every IHUDSetting.doFunction bundle it receives. register() installs it with the
// Robolectric host as the HUD app.
package com.htc.vr.hud.HUDSetting2_V1;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.htc.vr.hud.IHUDSetting;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class HUDOutputService extends Service {
    public static Output current;

    @Override
    public IBinder onBind(Intent intent) {
        return current;
    }

    public static class Output extends IHUDSetting.Stub {
        public final List<Bundle> received = new ArrayList<>();

        @Override
        public void doFunction(Bundle b) {
            StringBuilder text = new StringBuilder("[HUD] doFunction");
            for (String key : b.keySet()) {
                Object value = b.get(key);
                text.append(' ').append(key).append('=').append(value instanceof byte[] ? ((byte[]) value).length + " bytes" : value);
            }
            System.out.println(text);
            received.add(b);
        }

        public void register(Application application) {
            current = this;
            Intent intent = new Intent().setClassName("com.htc.vr.hud.HUDSetting2_V1", HUDOutputService.class.getName());
            IBinder binder = Robolectric.buildService(HUDOutputService.class, intent).create().get().onBind(intent);
            Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        }
    }
}
