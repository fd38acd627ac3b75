/*
 * Empty subclass; all behaviour comes from the exhibition event MessageBroadcastReceiver.
 */
package ru.telrenor.mea.medlab2018.service;

public class MessageBroadcastReceiver extends ru.telrenor.exhibition.event.service.Notifications.MessageBroadcastReceiver {

}
