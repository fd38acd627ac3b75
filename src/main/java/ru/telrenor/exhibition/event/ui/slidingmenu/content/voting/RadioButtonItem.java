package ru.telrenor.exhibition.event.ui.slidingmenu.content.voting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A RadioButton that keeps its row and column in a matrix.
 */
public class RadioButtonItem extends RadioButton {

	private int mRow;
	private int mColumn;
	
	public RadioButtonItem(Context context){
		super(context, null);
	}
	
	/**
	 * Passes the standard radio button style so that inflating from XML gives the platform radio
	 * look.
	 */
	public RadioButtonItem(Context context, AttributeSet attrs) {
		 super(context, attrs, android.R.attr.radioButtonStyle);
	}
	
	public RadioButtonItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	/**
	 * @param row The row in the matrix.
	 */
	public void setRow(int row) { mRow = row; }
	
	/**
	 * @param column The column in the matrix.
	 */
	public void setColumn(int column) { mColumn = column; }
	
	/**
	 * @return row Return the row of the matrix.
	 */
	public int getRow() { return mRow; }
	
	/**
	 * @return column Return the column of the matrix.
	 */
	public int getColumn() { return mColumn; }
	
}
