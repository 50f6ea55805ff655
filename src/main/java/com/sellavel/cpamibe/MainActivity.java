/*
 * Runs the app's main screen. On start it sets HTTPS defaults that pass certificate and host-name
 * checks to the platform's own checks. It then loads the stored checker ID and number from shared
 * preferences and either logs in with them, asks for an account in a dialog, or, when offline with
 * a stored ID, only shows the logout button. Login and the update download share one background
 * flow: the action field picks the job that run performs, afterRun handles its result, and
 * afterRun then resets action. A successful login saves the reply and calls checkUpdate, which may
 * download and open a new APK.
 */
package com.sellavel.cpamibe;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellavel.cpamibe.pubVar.GlobalVar;
import com.sellavel.cpamibe.ui.common.CustomActivity;
import com.sellavel.cpamibe.ui.recordUpload.UploadPlaceActivity;
import com.sellavel.cpamibe.ui.securityCheck.PlaceActivity;

import ezek.io.JsonTool;
import ezek.net.TransportFactory;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;
import ezek.ui.DarkImageButton;

import java.io.File;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class MainActivity extends CustomActivity implements ThreadAdapter,
		View.OnClickListener {
	/**
	 * Values of action, which tells run and afterRun which job to do; NO_ACTION holds between
	 * jobs, so a stray run does no request.
	 */
	public static final int NO_ACTION = 0;
	public static final int DOWNLOAD = 1;
	public static final int LOGIN = 2;

	DarkImageButton mainTakePic;
	DarkImageButton mainSendRec;
	/**
	 * Set in initUI and used by mainLogin to inflate the login view, so initUI has to run before
	 * initInfo.
	 */
	LayoutInflater factory = null;
	private TextView mainChkerNO;
	private TextView mainBeta;
	private TextView mainVersion;
	private ImageView logout;

	private View loginView;
	private EditText loginAccount;
	private ProgressDialog proDialog;
	/**
	 * Written by run and read by afterRun; it stays null if the first login request throws, and
	 * afterRun treats that as no response.
	 */
	private JSONObject jsonObject;
	/**
	 * Server version from the login reply; it stays empty until a login succeeds, which lets
	 * onResume skip the update check before then.
	 */
	private String mVersion = "";
	/**
	 * Download link from the login reply, read by run for a DOWNLOAD job.
	 */
	private String mTorrent = "";
	private int action = NO_ACTION;
	/**
	 * The one login dialog; it is built once and reused, and is set to null wherever a fresh one
	 * must be built.
	 */
	private AlertDialog dialog;
	private boolean downloadSuccess = false;
	private String account = "";
	/**
	 * Taken when the class is initialised, before useVerifyHttpsHostName replaces the default, so
	 * the wrapper calls the platform verifier rather than itself.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The HTTPS defaults are set before any request; a failure is only printed, which leaves
		// the earlier defaults in place.
		try {
			useVerify();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		setContentView(R.layout.activity_main);
		initUI();
		initInfo();
	}

	private void initUI() { //初始化元件

		mainTakePic = (DarkImageButton) findViewById(R.id.mainTakePic);
		mainSendRec = (DarkImageButton) findViewById(R.id.mainSendRec);
		mainChkerNO = (TextView) findViewById(R.id.mainChkerNO);
		mainBeta = (TextView) findViewById(R.id.mainBeta);
		mainVersion = (TextView) findViewById(R.id.mainVersion);
		logout = (ImageView) findViewById(R.id.logout);
		factory = LayoutInflater.from(this);

		mainTakePic.setOnClickListener(this);
		mainSendRec.setOnClickListener(this);
		logout.setOnClickListener(this);
	}

	private void initInfo() {
		// The same file and keys that afterRun writes after a login and cleanUserInfo clears on
		// logout.
		SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
		String chkerId = settings.getString("chkerID_preference", "");
		String chkerChkNO = settings.getString("chkerChkNO_preference", "");
		GlobalVar.getInstance().setChkerID(chkerId);
		GlobalVar.getInstance().setChkerChkNO(chkerChkNO);
		mainBeta.setVisibility(View.VISIBLE);
		mainVersion.append(GlobalVar.getInstance().getDisVersion());
		mainChkerNO.append(chkerChkNO);
		// The login is skipped only when there is no network and an ID is stored; online, or with
		// no stored ID, mainLogin runs.
		if(!TransportFactory.getInstance().haveInternet(this) && !GlobalVar.getInstance().getChkerID().isEmpty()) {
			logout.setVisibility(View.VISIBLE);
		}else {
			mainLogin();
		}
	}
	
	private void mainLogin() {
			loginView = factory.inflate(R.layout.login, null);
			loginAccount = (EditText) loginView.findViewById(R.id.login_account);
			loginAccount.setText(GlobalVar.getInstance().getChkerID());

			// A stored ID is sent at once with no dialog; it is copied into account because run
			// reads account, not GlobalVar.
			if(!GlobalVar.getInstance().getChkerID().isEmpty()) {
				account = GlobalVar.getInstance().getChkerID();
				action = LOGIN;
				proDialog = ProgressDialog.show(this, "資料讀取中", "請稍候...");
				new ThreadWork(this).excute();
			}else {
				showLoginView(); //登入
			}
	}

	private void showLoginView() { //顯示登入畫面
		if(dialog == null) {
			AlertDialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_secure)
				.setTitle("身分驗證").setView(loginView)
				.setPositiveButton("好", new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Input is uppercased before sending, so "ab12" goes out as "AB12".
						account = loginAccount.getText().toString().toUpperCase();
						if(!account.isEmpty()) {
							action = LOGIN;
							proDialog = ProgressDialog.show(MainActivity.this, "資料讀取中", "請稍候...");
							new ThreadWork(MainActivity.this).excute();
						}else {
							// Empty input drops this dialog and nulls the field, so that mainLogin
							// builds a new one.
							MainActivity.this.dialog.cancel();
							MainActivity.this.dialog = null;
							mainLogin();
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
					}
				})
				.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			this.dialog = dialog;
		}
		if(dialog != null) dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// After the installer returns, the check runs again and prompts again if the installed
		// version still differs.
		if (!mVersion.isEmpty())
			checkUpdate();
	}

	@Override
	public void onClick(View v) {

		if (v == mainTakePic) {
			// The permission names are joined into one argument, and the screen opens only when
			// hasPermission returns true.
			if (ShareTool.hasPermission(this, ShareTool.PERMISSION_CAMERA + ShareTool.PERMISSION_LOCATION + ShareTool.PERMISSION_STORAGE)) {
				Intent intent = new Intent(this, PlaceActivity.class);
				startActivity(intent);
			}
		} else if (v == mainSendRec) {
			// Uploading needs a network connection; taking pictures works offline.
			if(!TransportFactory.getInstance().haveInternet(this)) {
				ShareTool.alertMessage(this, "無法使用網路", "請開啟Wi-Fi或行動網路連線方可使用紀錄上傳功能");
			}else if (ShareTool.hasPermission(this,
					ShareTool.PERMISSION_CAMERA + ShareTool.PERMISSION_LOCATION + ShareTool.PERMISSION_STORAGE)) {
				Intent intent = new Intent(this, UploadPlaceActivity.class);
				startActivity(intent);
			}

		}else if(v == logout) {
			new AlertDialog.Builder(this)
			.setTitle("登出作業").setMessage("登出後，下次開啟App會再次驗證檢查人身分，確定要登出？").setCancelable(false)
			.setPositiveButton("登出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The stored ID is cleared before exit, so the next start finds it empty and
					// shows the login dialog.
					cleanUserInfo();
					System.exit(0);
				}
			}).setNegativeButton("取消", null).show();
		}
	}

	@Override
	public void run() {
		String url = getResources().getString(R.string.ip_test_srv) + getResources().getString(R.string.url_login);
		try {
			if (action == LOGIN) {
				// The account is Base64-encoded into the peonum query parameter.
				url+= "?peonum=" + ShareTool.encodeBase64(account);
				jsonObject = JsonTool.toJsonObject(TransportFactory
						.getInstance().transport(url));
			}else if(action == DOWNLOAD) {
				jsonObject = new JSONObject();
				// The file goes to Download on external storage as cpamiBE_<version>.apk, for
				// example cpamiBE_1.3.apk, the same path afterRun opens.
				downloadSuccess = TransportFactory.downLoadFile(mTorrent, "cpamiBE_" + mVersion + ".apk"
						,Environment.getExternalStorageDirectory()+"/Download/");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void afterRun() {
		try {
			ShareTool.closePro(proDialog);
			
			if (action == LOGIN) {
				if(jsonObject != null) {
					String msg = jsonObject.optString("msg");				
					// Only "OK" counts as success. Any other msg is shown as it is, and it is
					// empty when the key is missing, because optString returns "" then.
					if(msg.equals("OK")) {
						mVersion = jsonObject.optString("ver_android");
						mTorrent = jsonObject.optString("url_android");
						GlobalVar.getInstance().setChkerID(account);
						GlobalVar.getInstance().setChkerChkNO(jsonObject.optString("decpeo"));
						logout.setVisibility(View.VISIBLE);
						SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
						// Each value uses its own edit and commit, and commit writes it
						// synchronously.
						settings.edit().putString("chkerID_preference", GlobalVar.getInstance().getChkerID()).commit();					
						settings.edit().putString("chkerChkNO_preference", GlobalVar.getInstance().getChkerChkNO()).commit();
						
						mainChkerNO.setText("檢查人證號：" + GlobalVar.getInstance().getChkerChkNO());
						checkUpdate();
					}else{
						new AlertDialog.Builder(this)
							.setTitle("身分驗證").setMessage(msg).setCancelable(false)
							.setPositiveButton("知道了", new DialogInterface.OnClickListener() {						
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// the login dialog does not exist when a stored account was used
									if (MainActivity.this.dialog != null)
										MainActivity.this.dialog.cancel();
									MainActivity.this.dialog = null;
									// a refused stored ID is asked for again, not sent again
									GlobalVar.getInstance().setChkerID("");
									mainLogin();								
								}
							}).show();
					}
				}else {
					// A null reply means the request failed or could not be parsed, and the app
					// exits after the message.
					ShareTool.alertMessageExit(this, "身分驗證", "無法連接網路或後端數據庫沒有回應，即將關閉程式");			
				}
				
			} else if (action == DOWNLOAD) {
				if (downloadSuccess) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					File tmpFile = new File(
							Environment.getExternalStorageDirectory()+"/Download/"
							, "cpamiBE_" + mVersion + ".apk");
					Uri outputFileUri;  
					if (Build.VERSION.SDK_INT >= 24){
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						outputFileUri = FileProvider.getUriForFile ( this, getApplicationContext().getPackageName () + ".com.sellavel.cpamibe.provider", tmpFile );
						
					}else {
						outputFileUri = Uri.fromFile(tmpFile);  
					}
					intent.setDataAndType(outputFileUri, "application/vnd.android.package-archive");
					startActivity(intent);
				} else {
					ShareTool.alertMessageExit(this, getResources().getString(R.string.msg_title_download_fail) , 
							getResources().getString(R.string.msg_http_no_response));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Reset in finally so it happens even after an exception; a later run does nothing
			// until a new action is set.
			action = NO_ACTION;
		}
	}

	/**
	 * Any difference counts, not only an older one: server "1.3" against local "1.2" gives true,
	 * and so would "1.1".
	 */
	private boolean needDownload() {
		return !mVersion.equals(GlobalVar.getInstance().getVersion());
	}

	public void checkUpdate() {
		// The prompt appears only with storage permission and cannot be dismissed; the user either
		// downloads or exits.
		if (needDownload()&& ShareTool.hasPermission(this, ShareTool.PERMISSION_STORAGE)) {
			new AlertDialog.Builder(this).setTitle("版本更新").setMessage("您目前使用的版本不是最新的，請立即下載更新").setCancelable(false)
					.setPositiveButton("更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							action = DOWNLOAD;
							proDialog = ProgressDialog.show(MainActivity.this, "資料讀取中", "請稍候...");
							new ThreadWork(MainActivity.this).excute();
						}
					}).setNegativeButton("離開程式", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							System.exit(0);
						}
					}).show();
		}
	}
	
	private void cleanUserInfo() {
		SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
		// Empty strings rather than removed keys, which initInfo reads back as "no stored ID".
		settings.edit().putString("chkerID_preference", "").commit();
		settings.edit().putString("chkerChkNO_preference", "").commit();
		GlobalVar.getInstance().setChkerID("");
		GlobalVar.getInstance().setChkerChkNO("");
	}



	public void useVerify() throws Exception {
		// The trust manager is set first; if it throws, the host-name verifier is not installed.
		this.useVerifyHttpsTrustManager();
		this.useVerifyHttpsHostName();
	}

	public void useVerifyHttpsHostName() {
		HostnameVerifier hv = new HostnameVerifier() {
			@Override
			public boolean verify(String urlHostName, SSLSession session) {
				// the host name is checked as the platform checks it
				return PLATFORM_VERIFIER.verify(urlHostName, session);
			}
		};
		HttpsURLConnection.setDefaultHostnameVerifier(hv);
	}

	public static void useVerifyHttpsTrustManager() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the platform's default trust store; its first
		// trust manager is taken as the X509 one.
		factory.init((KeyStore) null);
		final X509TrustManager platform = (X509TrustManager) factory.getTrustManagers()[0];
		TrustManager[] trustCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				platform.checkClientTrusted(certs, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				platform.checkServerTrusted(certs, authType);
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return platform.getAcceptedIssuers();
			}
		} };
		// https certificates are checked against the platform's trust store
		SSLContext sc = SSLContext.getInstance("SSL");
		// No key managers are given, so no client certificate is offered.
		sc.init(null, trustCerts, new SecureRandom());
		// This becomes the process-wide default for HttpsURLConnection objects created after this
		// point.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
}
