/*
 * Shows the presentation materials of one report, picked by the "report_id" argument, as rows
 * built by an inner adapter and added straight into a layout, and opens a material by downloading
 * it. Tapping a row runs downloadFile, which takes a file name and MIME type from the URL and
 * starts a DownloadTask behind a cancelable progress dialog. When the download finishes, the file
 * goes to a viewer app, or the URL goes to a browser when no app can open the file. Checkbox
 * clicks collect ids in mChecked, which sendCheckedMaterials posts to the API together with the
 * report id.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.PresentationInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.service.DownloadFileFromURL;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.MaterialsFragment;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class FragmentReportMaterials extends BaseFragmentWithHeader implements OnClickListener {

	private static int mItemName = R.string.report;
	
	private ReportInfo mReport;
	/**
	 * Shared with DownloadTask, which dismisses it when the download ends; each downloadFile call
	 * replaces it with a new dialog.
	 */
	ProgressDialog mProgressDialog;

	
	public FragmentReportMaterials() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_report_materials, null);
		
		TextView textViewNoMaterials = (TextView)view.findViewById(R.id.textViewNoMeterials);
		View materialsHintView = view.findViewById(R.id.materials_hint);
		Button send = (Button) view.findViewById(R.id.send);
		
		// report
		int report_id = getArguments().getInt("report_id");
		// The report is looked up once here and kept in mReport; the adapter below reads its
		// presentation list.
		mReport = EventApplication.getInstance().getEventInfo().findReportById(report_id);
		
		if (getEventInfo().isPresentationAvailable(report_id)) {
			// send the checked materials
			view.findViewById(R.id.send).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							sendCheckedMaterials();
						}
					});
			
			// fill materials on screen
			ViewGroup listViewMaterials = (ViewGroup)view.findViewById(R.id.listViewMaterials);
			// Rows are built by calling getView directly with no convert view and no parent, so
			// each presentation gets its own freshly inflated row, added to the container once.
			MaterialAdapter mAdapter = new MaterialAdapter(mReport.presentation);
			for (int i=0; i<mReport.presentation.size(); i++) {
				View v = mAdapter.getView(i, null, null);
				listViewMaterials.addView(v);
			}
			
			textViewNoMaterials.setVisibility(View.GONE);
			send.setVisibility(View.VISIBLE);
		} else {
			textViewNoMaterials.setVisibility(View.VISIBLE);
			materialsHintView.setVisibility(View.GONE);
			send.setVisibility(View.GONE);
		}
		
		materialsHintView.setVisibility(View.GONE);
		send.setVisibility(View.GONE);
		
		return view;

	}
	

	private class MaterialAdapter extends ArrayAdapter<PresentationInfo> {

		public MaterialAdapter(List<PresentationInfo> presentationInfos) {
			super(getActivity(), R.layout.list_item_presentation, presentationInfos);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// In this file getView is only called with a null convertView, so each call inflates a
			// new row from list_item_presentation.
			View view = (convertView != null) ? convertView : View.inflate(getContext(),
					R.layout.list_item_presentation, null);
			
			final PresentationInfo presentation = getItem(position);
			// The speaker comes from the event contacts by speaker_id and shows their full name;
			// the presentation title goes into report_title while presentation_title is hidden.
			final ContactInfo speaker = getEventInfo().findContactById(presentation.speaker_id);
				
			((TextView)view.findViewById(R.id.presentation_speaker)).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.presentation_speaker)).setText(speaker.getFullName());
			((TextView) view.findViewById(R.id.report_title)).setText(presentation.title);
			((TextView) view.findViewById(R.id.presentation_title)).setVisibility(View.GONE);
			
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					downloadFile(presentation.url);
				}
				
			});
			
			ImageView fileIcon = (ImageView) view.findViewById(R.id.file_icon);
			// The file icon is chosen from the presentation type by
			// MaterialsFragment.getIconByType.
			fileIcon.setImageResource(MaterialsFragment.getIconByType(presentation.type));
			
			return view;
		}

	}
	

	/**
	 * Ids of checked materials; being a set, checking the same item twice keeps one id.
	 */
	private Set<Integer> mChecked = new HashSet<Integer>();

	/**
	 * Copies the set into a list and sends it with a one-element list holding this report's id;
	 * with nothing checked, no request is made and no toast is shown.
	 */
	private void sendCheckedMaterials() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		
		for (Integer material : mChecked) {
			ids.add(material);
		}
		
		ArrayList<Integer> reportIds = new ArrayList<Integer>();
		reportIds.add(getArguments().getInt("report_id"));
		
		if (ids.size() > 0) {
			getApiService().postEmailReports(reportIds, ids);
			ViewUtils.createToastDialog(getActivity(), getString(R.string.report_materials_sent), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		// Expects a CheckBox whose tag is an Integer material id; a checked box adds the id to
		// mChecked, an unchecked one removes it.
		CheckBox view = (CheckBox)v;
		if (view.isChecked()) {
			mChecked.add((Integer)view.getTag());
		} else {
			mChecked.remove((Integer)view.getTag());
		}
	}
	
	private void downloadFile(String url) {
		final DownloadFileFromURL downloadTask = new DownloadTask(getActivity());
		
		// For example, a URL ending in /slides.pdf gives the file name slides.pdf and, from the
		// .pdf extension, the MIME type application/pdf; an extension that is not recognised
		// yields a null type, which is then also shown in the message.
		String fname = URLUtil.guessFileName(url, null, null);
		downloadTask.setFilePrefix(fname);
		String mime = URLConnection.guessContentTypeFromName(url);
		downloadTask.setFileType(mime);
		
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage("Загрузка " + mime + "\n" + fname);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(true);
		// The dialog is handed to the task; since it is cancelable, cancelling it cancels the task
		// with interruption allowed.
		downloadTask.setProgressDialog(mProgressDialog);
		
	    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) {
	        	downloadTask.cancel(true);
	        }
	    });
		
		downloadTask.execute(url);
	}

	/**
	 * Opens the downloaded file once the base download task finishes, using the MIME type and URL
	 * the base task holds.
	 */
	class DownloadTask extends DownloadFileFromURL {

		public  DownloadTask(Context context) {
			super(context);
		}

		@Override
		protected void onPostExecute(String filePath) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			
			// A null path means the download did not produce a file, and then nothing is opened;
			// neither is anything once the user has left the screen.
			if (filePath != null && getActivity() != null) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(new File(filePath)), fileType);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				PackageManager pm = getActivity().getPackageManager();
				// resolveActivity returns null when no installed app handles this data and type;
				// then a toast is shown and the original URL is opened with a plain view intent
				// instead.
				if (i.resolveActivity(pm) != null) {
					startActivity(i);
				} else {
					// нет возможности открыть файл - отправим в броузер
					ViewUtils.createToastDialog(getActivity(), "Нет приложения для открытия файла", Toast.LENGTH_LONG).show();
					Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(originalUrl));
					startActivity(urlIntent);
				}
			}
		}
	};
	
}
