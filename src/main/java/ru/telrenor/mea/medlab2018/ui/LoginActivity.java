package ru.telrenor.mea.medlab2018.ui;

/**
 * No members; behaviour comes entirely from the exhibition login package's LoginActivity.
 */
public class LoginActivity extends ru.telrenor.exhibition.event.ui.login.LoginActivity {

}
