package ru.telrenor.mea.medlab2018.ui;

/**
 * Declares nothing; all behaviour is inherited from the exhibition event EventApplication.
 */
public class EventApplication extends ru.telrenor.exhibition.event.application.EventApplication {

}
