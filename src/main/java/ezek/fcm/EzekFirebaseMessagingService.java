package ezek.fcm;

import com.sellavel.cpamibe.pubVar.GlobalVar;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Reads the current Firebase Cloud Messaging registration token.
 */
public class EzekFirebaseMessagingService {

  /**
   * 取得目前的 FCM Token 並存入 GlobalVar，尚未核發時存入 null
   */
  public static void getFCMToken() {
    String token = FirebaseInstanceId.getInstance().getToken();
    GlobalVar.getInstance().setFcmToken(token);
  }
}
