package ru.telrenor.mea.medlab2018.ui;

/**
 * Empty subclass inheriting all behaviour from the exhibition landing LandingActivity.
 */
public class LandingActivity extends ru.telrenor.exhibition.event.ui.landing.LandingActivity {

}
