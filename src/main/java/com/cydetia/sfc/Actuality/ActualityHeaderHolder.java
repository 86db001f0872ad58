/*
 * Binds the header of one section of the actuality list, choosing the title from the kind of
 * object it receives and showing the footer view only for notifications. A list argument is a
 * wrapped section whose first element decides the title. Objects of any other kind leave the title
 * and footer as they were.
 */
package com.cydetia.sfc.Actuality;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cydetia.sfc.Activity.ParseActivity;
import com.cydetia.sfc.Event.Event;
import com.cydetia.sfc.Event.EventApplication;
import com.cydetia.sfc.Event.EventInvite;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.R;

import java.util.ArrayList;

public class ActualityHeaderHolder extends SNViewHolder<Object> {
    TextView headerTitle;
    View footerView;

    public ActualityHeaderHolder(View itemView) {
        super(itemView);
        headerTitle = (TextView)itemView.findViewById(R.id.headerTitle);
        footerView = itemView.findViewById(R.id.footerView);
    }

    @Override
    public void onBindViewHolder(Context context, Object object) {
        // Without a title view in the inflated layout, nothing is bound at all.
        if (headerTitle != null) {
            // A list gets the suggestions title only when its element 0 is an Event, so the list
            // must hold at least one element. Other lists keep the previous title but still hide
            // the footer.
            if (object instanceof ArrayList) {
                LBParseObject lbParseObject = ((ArrayList<LBParseObject>) object).get(0);
                if (lbParseObject instanceof Event) {
                    headerTitle.setText(R.string.editorial_home_section_title_suggestions);
                }
                footerView.setVisibility(View.GONE);
            }
            else if (object instanceof ParseActivity) {
                footerView.setVisibility(View.VISIBLE);
                headerTitle.setText(R.string.editorial_home_section_title_notifications);
            }
            else if (object instanceof EventInvite) {
                footerView.setVisibility(View.GONE);
                headerTitle.setText(R.string.event_detail_invitations);
            }
            else if (object instanceof EventApplication) {
                footerView.setVisibility(View.GONE);
                headerTitle.setText(R.string.editorial_home_applications_title);
            }
        }
    }
}
