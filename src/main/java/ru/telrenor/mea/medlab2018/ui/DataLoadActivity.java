package ru.telrenor.mea.medlab2018.ui;

/**
 * Empty subclass; everything comes from the exhibition dataload package's DataLoadActivity.
 */
public class DataLoadActivity extends ru.telrenor.exhibition.event.ui.dataload.DataLoadActivity {

}
