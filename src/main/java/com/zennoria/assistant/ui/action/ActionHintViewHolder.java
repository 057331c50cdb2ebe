/*
 * Groups the three child views of one action hint row.
 */
package com.zennoria.assistant.ui.action;

import android.widget.ImageView;
import android.widget.TextView;

class ActionHintViewHolder {
    public ImageView icon;
    public TextView name;
    public TextView phrasesText;
}
