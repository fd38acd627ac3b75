package ru.telrenor.mea.medlab2018.ui;

/**
 * Declares no members and takes everything from the exhibition login RegistrationActivity.
 */
public class RegistrationActivity extends ru.telrenor.exhibition.event.ui.login.RegistrationActivity {

}
