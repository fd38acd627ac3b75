/*
 * Empty subclass taking all behaviour from the exhibition alerts MyScheduledReceiver.
 */
package ru.telrenor.mea.medlab2018.service;

public class MyScheduledReceiver extends ru.telrenor.exhibition.event.ui.alerts.MyScheduledReceiver {

}
