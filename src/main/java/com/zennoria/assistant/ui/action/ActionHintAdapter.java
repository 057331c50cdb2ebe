/*
 * Builds a fixed list of hint rows, one per assistant action, each pairing an icon, a title and
 * sample spoken phrases in the chosen language. init picks the text set by language tag, and add
 * inflates each row up front and stores a view holder as its tag. The BaseAdapter methods then
 * hand those same prebuilt views to the list. The constructor runs init with en-US, so rows exist
 * before any list asks for them, and calling init later swaps in a new set.
 */
package com.zennoria.assistant.ui.action;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zennoria.R;

import java.util.ArrayList;
import java.util.List;

public class ActionHintAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Prebuilt row views in display order; each init call replaces the whole list rather than
     * clearing it.
     */
    private List<View> actions;

    public ActionHintAdapter(Context context) {
        this.context = context;

        // en-US has no case of its own, so this falls to the default branch and yields the English
        // rows.
        init("en-US");
    }

    /**
     * Any tag other than de-DE, hu-HU or ro-RO, such as fr-FR, gets the English set, and a null
     * tag throws NullPointerException from the string switch. Every branch adds nine rows in the
     * same icon order, from music to news. Observers are not notified here.
     */
    public void init(String language) {
        // A fresh list, so rows from an earlier language never mix with the new ones.
        actions = new ArrayList<>();

        switch (language) {
            case "de-DE":
                add(R.drawable.ic_music, "Musikwiedergabe", "'Spiel das Lied I want to break free'");
                add(R.drawable.ic_video, "Video-Wiedergabe", "'Spiel Pewdiepie'");
                add(R.drawable.ic_call, "Anrufe", "'Ruf Robert an' \n 'Wer hat angerufen?'");
                add(R.drawable.ic_message, "Nachrichten", "'Sende eine Nachricht an Robert'\n 'Lese Nachrichten von Robert'");
                add(R.drawable.ic_directions, "Richtungen", "'Anfahrt nach Berlin'");
                add(R.drawable.ic_weather, "Das Wetter", "'Wie ist das Wetter ?'\n'Wetter am Samstag'");
                add(R.drawable.ic_time, "Aktuelle Uhrzeit", "'Wie spät ist es ?'");
                add(R.drawable.ic_date, "Datum", "'Welches Datum ist heute ?'");
                add(R.drawable.ic_news, "Heutige Nachrichten", "'Setze die WELT Nachrichten'");
                break;

            case "hu-HU":
                add(R.drawable.ic_music, "Zenelejátszás", "'Tedd fel a dalt I want to break free'");
                add(R.drawable.ic_video, "Video lejátszás", "'Tegyél Pewdiepie'");
                add(R.drawable.ic_call, "Hívás", "'Hívd fel Robert' \n 'Ki hívott?'");
                add(R.drawable.ic_message, "SMS üzenetek", "'Üzenet küldése Robertnek'\n 'Olvassa el Robert üzeneteit'");
                add(R.drawable.ic_directions, "Navigáció", "'Navigáció Brassóba'");
                add(R.drawable.ic_weather, "Az időjárás", "'Milyen az idő ?'\n'Szombati időjárás'");
                add(R.drawable.ic_time, "Óra", "'Mennyi az idő ?'");
                add(R.drawable.ic_date, "Dátum", "'Milyen dátum van ma ?'");
                add(R.drawable.ic_news, "Hírek", "'Tedd fel a PROTV híreit'");
                break;

            case "ro-RO":
                add(R.drawable.ic_music, "Redare de muzică", "'Pune melodia I want to break free'");
                add(R.drawable.ic_video, "Redare video", "'Pune una scurtă'");
                add(R.drawable.ic_call, "Apeluri", "'Apelează pe Robert' \n 'Cine a sunat ?'");
                add(R.drawable.ic_message, "Mesaje", "'Trimite mesaj lui Robert'\n 'Citește mesaje de la Robert'");
                add(R.drawable.ic_directions, "Direcții", "'Direcții către Brasov'");
                add(R.drawable.ic_weather, "Vremea", "'Cum e vremea ?'\n'Vremea sâmbătă'");
                add(R.drawable.ic_time, "Ora", "'Cât e ora ?'");
                add(R.drawable.ic_date, "Data", "'În ce dată suntem ?'");
                add(R.drawable.ic_news, "Știri", "'Pune știrile PROTV'");
                break;

            default:
                add(R.drawable.ic_music, "Play music", "'Play some music'");
                add(R.drawable.ic_video, "Play video", "'Play video of cat'");
                add(R.drawable.ic_call, "Calls", "'Call Robert' \n 'Who called ?'");
                add(R.drawable.ic_message, "Messaging", "'Message Robert'\n 'Read messages from Robert'");
                add(R.drawable.ic_directions, "Directions", "'Directions to Pennsylvania Avenue'\n" + "'Take me to Paris'");
                add(R.drawable.ic_weather, "Weather", "'How's the weather ?'\n'Weather on Sunday'");
                add(R.drawable.ic_time, "Current time", "'What time is it ?'");
                add(R.drawable.ic_date, "Current date", "'What date is it ?'");
                add(R.drawable.ic_news, "News", "'Play Fox News'");
                break;
        }
    }

    /**
     * Inflates and fills one row at once, so the whole list is built during init and each view is
     * created once per language switch.
     */
    private void add(int iconResId, String name, String phrases) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.layout_assistant_action, null);

        ActionHintViewHolder holder = new ActionHintViewHolder();
        holder.icon = rowView.findViewById(R.id.actionIcon);
        holder.name = rowView.findViewById(R.id.actionName);
        holder.phrasesText = rowView.findViewById(R.id.actionPhrasesText);

        holder.icon.setImageResource(iconResId);
        holder.name.setText(name);
        holder.phrasesText.setText(phrases);
        // The holder kept as the tag lets code holding the row reach its three child views without
        // new lookups.
        rowView.setTag(holder);

        actions.add(rowView);
    }

    @Override
    public int getCount() {
        return actions.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the row View itself; no separate data object stands behind a hint.
        return actions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, and stays stable only until init rebuilds the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and the stored row for that position is returned, so each hint
        // keeps the same view instance.
        return actions.get(position);
    }
}
