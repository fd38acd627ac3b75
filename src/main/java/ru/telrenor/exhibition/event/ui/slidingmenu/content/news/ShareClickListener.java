/*
 * Shares the fragment's current news item: it builds an ACTION_SEND chooser with the title as
 * subject and the item's full HTML, converted to styled text, as the body.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.news;

import android.content.Intent;
import android.text.Html;
import android.view.View;

import ru.telrenor.mea.medlab2018.R;

class ShareClickListener implements View.OnClickListener{
    final NewsDatailFragment fragment;

    ShareClickListener(NewsDatailFragment f){ fragment=f; }

    @Override
    public void onClick(View v) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, fragment.mNews.getTitle());
        // Html.fromHtml turns the markup into styled text before it is placed in EXTRA_TEXT.
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(fragment.mNews.fullHtml()));
        sendIntent.setType("text/html");
        fragment.startActivity(Intent.createChooser(sendIntent, fragment.getString(R.string.news_share)));
    }
}
