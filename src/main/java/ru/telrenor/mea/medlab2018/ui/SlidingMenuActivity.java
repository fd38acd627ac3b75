package ru.telrenor.mea.medlab2018.ui;

/**
 * Empty subclass inheriting all behaviour from the exhibition sliding-menu SlidingMenuActivity.
 */
public class SlidingMenuActivity extends ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity {

}
