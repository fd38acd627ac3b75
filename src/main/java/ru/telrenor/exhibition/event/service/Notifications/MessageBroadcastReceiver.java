/*
 * Reacts to notification broadcasts by reading a message id, a start-activity flag and a broadcast
 * type from the intent. An update broadcast drops the application's event info and restarts data
 * loading. Any other type first moves the message to the head of the shared MessageHolder queue.
 * If the start-activity flag is false, it then polls that head message off. Otherwise it picks one
 * of three actions from the current activity, its foreground state and the "mode" extra: start the
 * sliding menu screen of another package by explicit class name, show a popup on the current
 * SlidingMenuActivity, or update that activity's menu.
 */
package ru.telrenor.exhibition.event.service.Notifications;

import static ru.telrenor.exhibition.event.service.Notifications.ArgumentNames.BROADCAST_TYPE;
import static ru.telrenor.exhibition.event.service.Notifications.ArgumentNames.BROADCAST_TYPE_NOTIFICATION;
import static ru.telrenor.exhibition.event.service.Notifications.ArgumentNames.BROADCAST_TYPE_UPDATE;
import static ru.telrenor.exhibition.event.service.Notifications.ArgumentNames.MESSAGE_ID;
import static ru.telrenor.exhibition.event.service.Notifications.ArgumentNames.START_ACTIVITY;
import static ru.telrenor.exhibition.event.service.Notifications.ArgumentNames.TAG;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.ui.base.ForegroundCheckInterface;
import ru.telrenor.exhibition.event.ui.dataload.DataLoadActivity;
import ru.telrenor.exhibition.event.ui.landing.LandingActivity;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;

public class MessageBroadcastReceiver extends BroadcastReceiver {
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        Log.d(TAG, "AlertBroadcastReceiver");

        // Defaults to 0 when absent; moveToHead then changes nothing unless a message with id 0 is
        // queued.
        int messageId = intent.getIntExtra(MESSAGE_ID, 0);

        // A missing flag means the activity path, not a silent poll.
        boolean startActivity = intent.getBooleanExtra(START_ACTIVITY, true);

        String broadcastType;

        if (intent.hasExtra(BROADCAST_TYPE)) {
            broadcastType = intent.getStringExtra(BROADCAST_TYPE);
        } else {
            broadcastType = BROADCAST_TYPE_NOTIFICATION;
        }

        if (broadcastType.equals(BROADCAST_TYPE_UPDATE)) {
            updateHelper(context);
        } else {
            notificationHelper(context, intent, messageId, startActivity);
        }
    }

    /**
     * The intent needs NEW_TASK because a receiver's context is not an activity; CLEAR_TOP brings
     * an existing DataLoadActivity to the top instead of stacking another.
     */
    private void updateHelper(Context context) {
        EventApplication.getInstance().setEventInfo(null);
        Intent intent = new Intent(context, DataLoadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void notificationHelper(Context context, Intent intent, int messageId, boolean startActivity) {
        boolean needLauncher = true;
        // This runs before either branch, so a later poll removes this message. Example: queue
        // [5,7,9], id 9 gives [9,5,7], and a poll returns 9, leaving [5,7].
        MessageHolder.getInstance().moveToHead(messageId);

        if (startActivity) {
            Activity currentActivity = EventApplication.getInstance().getCurrentActivity();
            String mode = intent.getExtras().getString("mode");
            Log.d("SBE/BroadCast", "Act:" + currentActivity);



            String broadcastType;

            if (intent.hasExtra(BROADCAST_TYPE)) {
                broadcastType = intent.getStringExtra(BROADCAST_TYPE);
            } else {
                broadcastType = BROADCAST_TYPE_NOTIFICATION;
            }

            boolean fromNotification = BROADCAST_TYPE_NOTIFICATION.equals(broadcastType);
            boolean isFore = false;
            // isFore is true only when the current activity implements ForegroundCheckInterface
            // and reports itself in the foreground.
            if (currentActivity != null && currentActivity instanceof ForegroundCheckInterface
                    && ((ForegroundCheckInterface) currentActivity).isForeground()) {
                isFore = true;
            }

            // needLauncher is true only for a notification broadcast with no foreground activity.
            // For notifications it is therefore the inverse of isFore.
            if (fromNotification && !isFore) {
                needLauncher = true;
            } else {
                needLauncher = false;
            }


            // Here isFore is false, so something starts only for a notification. Example: a
            // "broadcast_type_activity" broadcast with no current activity gives needLauncher
            // false, and nothing is started.
            if (currentActivity == null) {
                startSlidingMenuActivity(context, intent.getExtras(), needLauncher, false);
                Log.d("SBE/Broad", "startSlidingMenuActivity(context, intent.getExtras(), needLauncher, false)");
            } else if (fromNotification) {
                startSlidingMenuActivity(context, intent.getExtras(), needLauncher, isFore);
            } else if(currentActivity instanceof LandingActivity && mode.equals("popup")){
                Log.d("SBE/Broad", "startSlidingMenuActivity(context, intent.getExtras(), needLauncher, isFore);");
                startSlidingMenuActivity(context, intent.getExtras(), needLauncher, isFore);
            }else if (currentActivity instanceof SlidingMenuActivity && mode.equals("popup")) {
                Log.d("SBE/Broad", "((SlidingMenuActivity) currentActivity).showPopup(intent.getExtras(), false);");
                ((SlidingMenuActivity) currentActivity).showPopup(intent.getExtras(), false);

                // When the menu activity is in the background, the popup alone would not be seen,
                // so a launcher-style start is forced.
                if(!isFore)
                    startSlidingMenuActivity(context, intent.getExtras(), true, false);
            } else if (currentActivity instanceof SlidingMenuActivity && mode.equals("silent")) {
                Log.d("SBE/Broad", "((SlidingMenuActivity) currentActivity).updateMenu(intent.getExtras());" + intent.getExtras());
                ((SlidingMenuActivity) currentActivity).updateMenu(intent.getExtras());
            }else{

                // Any other combination is only logged.
                Log.d("SBE/BroadcastReceiver", "Mode:" + mode + ":" + startActivity);
            }


        } else {
            // The returned entry is discarded; after moveToHead this removes the message just
            // received if it was queued, otherwise the oldest one.
            MessageHolder.getInstance().pollMessage();
        }
    }

    /**
     * The "ignoreDupes" extra is written into the caller's bundle before it is copied into the
     * intent. setFlags replaces rather than adds flags, so each branch sets its full set.
     */
    private void startSlidingMenuActivity(Context context, Bundle bundle, boolean needLauncher, boolean isFore) {

        Intent intent = new Intent();
        intent.setClassName("ru.telrenor.mea.medlab2018", "ru.telrenor.mea.medlab2018.ui.SlidingMenuActivity");
        bundle.putBoolean("ignoreDupes", false);

        intent.putExtras(bundle);

        // SINGLE_TOP lets an instance already on top receive the intent instead of a new one being
        // created.
        if (needLauncher) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.getApplicationContext()
                    .startActivity(intent);
        }

        // The foreground path starts from the given context without SINGLE_TOP.
        if (isFore) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

    }


}
