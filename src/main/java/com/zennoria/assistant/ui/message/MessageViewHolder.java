/*
 * Holds a message row's name, avatar and body views together.
 */
package com.zennoria.assistant.ui.message;

import android.view.View;
import android.widget.TextView;

class MessageViewHolder {
    public TextView name;
    public View avatar;
    public TextView messageBody;
}
