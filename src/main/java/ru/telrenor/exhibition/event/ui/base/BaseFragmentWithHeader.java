/*
 * Fills a report header from a ReportInfo (title, time range with date, place and an optional
 * description) and makes fragment transitions instant; subclasses turn the description on by
 * overriding showDescription.
 */
package ru.telrenor.exhibition.event.ui.base;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.medlab2018.R;

public class BaseFragmentWithHeader extends BaseItemFragment{
	
	public boolean showDescription()
	{
		return false;
	}

	protected void initHeader(View view, ReportInfo report) {
		try {
			TextView textViewTitle = (TextView) view
					.findViewById(R.id.textViewTitle);
			TextView textViewTimeAndDate = (TextView) view
					.findViewById(R.id.textViewTimeAndDate);
			View timeAndDateView = (View) view
					.findViewById(R.id.textViewTimeAndDate);
			TextView textViewPlace = (TextView) view
					.findViewById(R.id.textViewPlace);
	
			TextView textViewDescription = (TextView) view
					.findViewById(R.id.textViewDescription);
	
			textViewTitle.setText(report.title);
			String formattedDate = Utils.formatDateHumanEnNoYear(Utils.parseDate(report.date));
			// The time text appears only when start, end and formatted date are all non-empty,
			// e.g. "10:00", "11:30" and date D give "10:00-11:30 | D"; otherwise the view is
			// hidden but keeps its space.
			if (!report.start_time.isEmpty() && !report.end_time.isEmpty()
					&& !formattedDate.isEmpty()) {
			
				String timeAndDate = String.format("%s-%s | %s",
						report.start_time, report.end_time, formattedDate);
				
				textViewTimeAndDate.setText(timeAndDate);
			} else {
				timeAndDateView.setVisibility(View.INVISIBLE);
			}
			// A place made only of whitespace counts as empty.
			if (!(report.place.trim().isEmpty())) {
				textViewPlace.setText(report.place);
			} else {
				textViewPlace.setVisibility(View.INVISIBLE);
			}
			
			// When the description is not shown it is set to GONE, so unlike time and place it
			// takes no space.
			if(!report.description.isEmpty() && showDescription()){
				textViewDescription.setText(report.description);
				textViewDescription.setVisibility(View.VISIBLE);
			}else{
				textViewDescription.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A zero-length anonymous animation makes every transition of this fragment instant.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = new Animation() {
		};
		anim.setDuration(0);
		return anim;
	}
}
