package com.drabeza.android.potsdam.mqtt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;

/**
 * Host side of Paho's MqttAndroidClient under Robolectric: Android would start Paho's MqttService
 * and hand its binder to bindService; this builds the service with Robolectric and makes
 * bindService of the application deliver that binder.
 */
public final class MqttServiceHost {

    private MqttServiceHost() {
    }

    public static MqttService bind(Application application) {
        MqttService service = Robolectric.setupService(MqttService.class);
        Intent intent = new Intent(application, MqttService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        return service;
    }
}
