package ru.telrenor.mea.medlab2018.ui;

/**
 * Empty subclass; all behaviour is inherited from the exhibition alerts MessageBox.
 */
public class MessageBox extends ru.telrenor.exhibition.event.ui.alerts.MessageBox {

}
