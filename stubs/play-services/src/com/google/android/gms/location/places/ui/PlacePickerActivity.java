/* Stand-in for Google Play services (not available on these machines): only the members the app calls. */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The stand-in for the Places picker and autocomplete screens: the user types a place's name,
 * address, latitude and longitude; "OK" returns them, back cancels.
 */
public class PlacePickerActivity extends Activity {
    static final String EXTRA_NAME = "place_name";
    static final String EXTRA_ADDRESS = "place_address";
    static final String EXTRA_LATITUDE = "place_latitude";
    static final String EXTRA_LONGITUDE = "place_longitude";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText name = field(layout, "Name", InputType.TYPE_CLASS_TEXT);
        final EditText address = field(layout, "Address", InputType.TYPE_CLASS_TEXT);
        final EditText latitude = field(layout, "Latitude", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        final EditText longitude = field(layout, "Longitude", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double lat, lng;
                // Unlike the Play services picker, the place comes from typed fields rather than a
                // map or search; if either coordinate fails to parse, only the latitude field is
                // flagged and the screen stays open.
                try {
                    lat = Double.parseDouble(latitude.getText().toString().trim());
                    lng = Double.parseDouble(longitude.getText().toString().trim());
                } catch (NumberFormatException e) {
                    latitude.setError("?");
                    return;
                }
                String n = name.getText().toString().trim();
                String a = address.getText().toString().trim();
                // A blank address falls back to the name.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_NAME, n).putExtra(EXTRA_ADDRESS, a.isEmpty() ? n : a)
                        .putExtra(EXTRA_LATITUDE, lat).putExtra(EXTRA_LONGITUDE, lng));
                finish();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }

    private EditText field(LinearLayout layout, String hint, int type) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(type);
        e.setContentDescription(hint);
        layout.addView(e);
        return e;
    }
}
