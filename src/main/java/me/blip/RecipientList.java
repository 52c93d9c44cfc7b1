/*
 * Shows selected recipients as a row of buttons inside a horizontal scroll view and maps each
 * caller-supplied id to its button so it can be removed later. Each button's tag holds the
 * contact's list position for the shared click listener.
 */
package me.blip;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;

import java.util.HashMap;

public class RecipientList {

    /**
     * Milliseconds to wait before scrolling, giving a just-added button time to be laid out.
     */
    private static int DELAY_BEFORE_SCROLL = 50;

    private Context context;
    private ViewGroup viewGroup;
    private HorizontalScrollView horizontalScrollView;
    private HashMap<String, View> uniqueIdToView;

    public RecipientList(Context context, HorizontalScrollView horizontalScrollView) {
        this.context = context;
        this.horizontalScrollView = horizontalScrollView;
        viewGroup = (ViewGroup) horizontalScrollView.findViewById(R.id.recipient_list);
        uniqueIdToView = new HashMap<String, View>();
    }

    /**
     * If an id is added twice, the map keeps only the newer button, while both stay in the row.
     */
    public void addItem(String uniqueId, ContactInfo contactInfo, View.OnClickListener listener) {
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Button button = (Button)
                layoutInflater.inflate(R.layout.recipient_list_item, viewGroup, false);
        button.setText(contactInfo.name);
        button.setTag(contactInfo.contactListPosition);
        button.setOnClickListener(listener);
        uniqueIdToView.put(uniqueId, button);
        viewGroup.addView(button);
    }

    /**
     * The scroll is posted with a delay so that fullScroll measures the row after new buttons are
     * included.
     */
    public void scrollToEnd() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                horizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        }, DELAY_BEFORE_SCROLL);
    }

    public void removeItem(String uniqueId) {
        View view = uniqueIdToView.get(uniqueId);
        viewGroup.removeView(view);
    }

    /**
     * Empties both the map and the row, so later removeItem calls find nothing.
     */
    public void clear() {
        uniqueIdToView.clear();
        viewGroup.removeAllViews();
    }
}
