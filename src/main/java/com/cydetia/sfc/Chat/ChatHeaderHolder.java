package com.cydetia.sfc.Chat;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.R;

/** The day header above the messages of one day, bound with a message of that day. */
public class ChatHeaderHolder extends SNViewHolder<Chat> {

    private final TextView mTitle;

    public ChatHeaderHolder(View view) {
        super(view);
        mTitle = (TextView) view.findViewById(R.id.title);
    }

    @Override
    public void onBindViewHolder(Context context, Chat chat) {
        mTitle.setText(chat == null ? "" : chat.dateDescription(context));
    }
}
