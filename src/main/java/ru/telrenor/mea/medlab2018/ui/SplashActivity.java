package ru.telrenor.mea.medlab2018.ui;

/**
 * No members of its own; behaviour comes from the exhibition ui SplashActivity.
 */
public class SplashActivity extends ru.telrenor.exhibition.event.ui.SplashActivity {

}
