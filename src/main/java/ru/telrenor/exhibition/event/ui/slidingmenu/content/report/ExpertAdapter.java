/*
 * Binds ContactInfo entries to rows of the list_item_report_expert layout, setting name, job title
 * and company text and a photo. A row passed in as convertView is reused, so each call first
 * resets the photo to the placeholder and then, if the contact has a usable URL, loads the remote
 * image through the shared ImageLoader.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.mea.medlab2018.R;

class ExpertAdapter extends ArrayAdapter<ContactInfo> {

    /**
     * Fetched once from the application singleton when the adapter is built, and used for every
     * row this adapter binds.
     */
    ImageLoader imgLoader = EventApplication.getInstance().getImageLoader();

    public ExpertAdapter(Context context, ArrayList<ContactInfo> list) {
        super(context, R.layout.list_item_report_expert, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            view = View.inflate(getContext(), R.layout.list_item_report_expert, null);
        }

        ContactInfo contact = getItem(position);

        ((TextView) view.findViewById(R.id.fullName)).setText(contact.getFullName());
        ((TextView) view.findViewById(R.id.job_title)).setText(contact.job_title);
        ((TextView) view.findViewById(R.id.company)).setText(contact.company_name);

        ImageView image = (ImageView) view.findViewById(R.id.photo);
        // Clearing the tag and showing the placeholder first keeps a reused row from still showing
        // the previous contact's photo when this contact has none.
        image.setTag(null);
        image.setImageResource(R.drawable.ic_profile_no_photo);

        // Only URLs beginning with "http" are loaded. A null or other value leaves the placeholder
        // in place, and the URL is set as the view tag before the load starts.
        if(contact.photo_url != null && contact.photo_url.startsWith("http")) {
            image.setTag(contact.photo_url);
            imgLoader.DisplayImage(contact.photo_url, R.drawable.ic_profile_no_photo, image);
        }

        return view;
    }
}
