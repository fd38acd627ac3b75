/*
 * No members of its own; behaviour is inherited from the exhibition NotificationsService.
 */
package ru.telrenor.mea.medlab2018.service;

public class NotificationsService extends ru.telrenor.exhibition.event.service.Notifications.NotificationsService {

}
