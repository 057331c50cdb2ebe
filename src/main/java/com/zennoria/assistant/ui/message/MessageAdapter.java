/*
 * Shows a chat log in which each Message becomes a row whose layout and name depend on who sent
 * it. getView reads the shared list by position and builds the row fresh, while add appends and
 * triggers a redraw.
 */
package com.zennoria.assistant.ui.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zennoria.R;
import com.zennoria.settings.AppSettings;

import java.util.List;

/**
 * Keeps the caller's list itself. add notifies the list view; changes made to the list elsewhere
 * appear only after notifyDataSetChanged.
 */
public class MessageAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The same list instance the caller passed in; getMessages hands it back, so both sides see
     * one list.
     */
    private final List<Message> messages;

    public MessageAdapter(Context context, List<Message> messages) {
        this.context = context;
        this.messages = messages;
    }

    /**
     * Appends to the shared list and notifies the list view.
     */
    public void add(Message message) {
        this.messages.add(message);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // A new holder and a newly inflated row are made on every call, and convertView is never
        // reused, so no state carries over between rows.
        MessageViewHolder holder = new MessageViewHolder();
        LayoutInflater messageInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        Message message = messages.get(i);

        View rowView;

        // User rows use message_user and the nickname; all others use message_assistant and the
        // assistant string resource.
        if (message.isFromUser()) {
            rowView = messageInflater.inflate(R.layout.message_user, null);

            holder.name = rowView.findViewById(R.id.name);
            holder.messageBody = rowView.findViewById(R.id.message_body);

            rowView.setTag(holder);

            holder.messageBody.setText(message.getText());
            // The nickname is read at bind time, so a changed setting shows on rows drawn after
            // the change.
            holder.name.setText(AppSettings.Nickname);
        }
        else {
            rowView = messageInflater.inflate(R.layout.message_assistant, null);

            holder.name = rowView.findViewById(R.id.name);
            holder.messageBody = rowView.findViewById(R.id.message_body);

            rowView.setTag(holder);

            holder.name.setText(R.string.assistant);
            holder.messageBody.setText(message.getText());
        }

        return rowView;
    }

    public List<Message> getMessages() {
        return messages;
    }
}
