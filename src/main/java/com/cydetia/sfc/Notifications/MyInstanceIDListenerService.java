package com.cydetia.sfc.Notifications;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.parse.ParseUser;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

/**
 * A service that extends InstanceIDListenerService to handle token refreshes on
 * a regular basis, or whenever tokens are no longer valid.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {
	@Override
	public void onTokenRefresh() {
		super.onTokenRefresh();

		// After a token refresh, the logged-in user is identified with Mixpanel again; nothing
		// happens when logged out.
		if (ParseUser.getCurrentUser() != null) {
			MixpanelExtension.identify(ParseUser.getCurrentUser().getObjectId());
		}
	}
}
