/*
 * Declares no members and inherits everything from the exhibition event MqttService.
 */
package ru.telrenor.mea.medlab2018.service;

public class MqttService extends ru.telrenor.exhibition.event.service.Notifications.MqttService {

}
