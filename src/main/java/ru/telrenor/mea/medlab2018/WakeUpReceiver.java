/*
 * Receiver that, for any broadcast it gets, ignores the intent and calls MqttService.actionStart
 * with the receiving context.
 */
package ru.telrenor.mea.medlab2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.telrenor.exhibition.event.service.Notifications.MqttService;

public class WakeUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MqttService.actionStart(context);
    }
}
