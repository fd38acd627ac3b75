package ru.telrenor.exhibition.event.ui.slidingmenu.content.program;

/**
 * Общие настройки программы
 * 
 */
public final class ProgramSettings {
	/**
	 * Номер категории, с которой начинается меню (считая с нуля)
	 */
	public static final int START_ITEM = 0;
	/**
	 * Общее количество категорий меню
	 */
	public static final int ITEMS_TOTAL_NUMBER = 1;
}
