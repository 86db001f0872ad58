/*
 * Credentials page content for the login pager: inflates its layout and makes the terms text open
 * the configured terms page in an outside app.
 */
package com.cydetia.sfc.Login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ui.Config;
import com.cydetia.sfc.R;

public class LoginCredentialFragment extends Fragment {

    private boolean mAlreadyClicked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_login_credential, container, false);

        TextView cgu = (TextView) rootView.findViewById(R.id.cgu);
        // Taps are ignored while mAlreadyClicked is set; it is cleared 1000 ms later whether or
        // not a viewer was found.
        cgu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mAlreadyClicked) {
                    mAlreadyClicked = true;
                    Uri webpage;
                    // Uses the CGUURL text from the about config when present, and otherwise a
                    // fixed fallback address.
                    if (Config.getTextFromConfigForAbout("CGUURL") != null)
                    {
                        webpage = Uri.parse(Config.getTextFromConfigForAbout("CGUURL"));
                    }
                    else
                    {
                        webpage = Uri.parse("http://www.app-maker.example");
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    // Starting only when some app resolves the view intent avoids an
                    // ActivityNotFoundException on devices with no app for that address.
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(intent);
                    }

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAlreadyClicked = false;
                        }
                    }, 1000);
                }

            }
        });

        return rootView;
    }
}
