/*
 * Runs when Firebase issues a new registration token: reads the current token, stores it in
 * GlobalVar for the rest of the app, and logs the event without the token value.
 */
package ezek.fcm;

import android.util.Log;

import com.sellavel.cpamibe.pubVar.GlobalVar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Update Firebase Cloud Message Registration Token
 */

public class EzekFirebaseInstanceIDService extends FirebaseInstanceIdService {
	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		GlobalVar.getInstance().setFcmToken(refreshedToken);
		Log.e("FCM", "Token refreshed");
	}
}
