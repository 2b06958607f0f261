/*
 * Shows a payment web page inside a full-screen WebView, then checks the payment result by polling
 * a server. Builder.create builds the page URL from the order details, OpenFeint user and app data
 * and the device IMEI. It also builds a JSON validation string holding a generated order id and
 * the total price. The page's script calls back through a JavaScript bridge. Those calls store an
 * RSA public key, encrypt the validation data and lead to confirm(), whose background thread posts
 * results to the main handler. showDialog then reports success, failure or cancel to the
 * PayListener. The flags finished, canceled, waiting, confirm and candismiss are shared by the UI
 * and polling threads and decide which prompts may still appear.
 */
package com.welsatix.of.pay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.openfeint.api.OpenFeint;
import com.openfeint.internal.OpenFeintInternal;
import com.welsatix.of.pay.utils.DeviceInfo;
import com.welsatix.of.pay.utils.MD5;
import com.welsatix.of.pay.utils.RSAUtil;
import com.welsatix.of.pay.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("SetJavaScriptEnabled")
public class The9PayDialog extends Dialog {
	private final static boolean DEBUG = false;
	/**
	 * Matched as a substring of each URL in WebClient to decide which pages stay in the WebView
	 * and which are handed to an external viewer.
	 */
	private final static String HOST = "pay-gateway.example";

	private Context context;
	private WebView webView;
	private Handler handler;

	private ProgressDialog pd;
	/**
	 * Set only when the dialog really closes; after that showDialog returns at once, so results
	 * that arrive late from the polling thread show nothing.
	 */
	private boolean finished;
	/**
	 * Set by the Cancel prompt's confirm button; the polling thread checks it after each response
	 * and stops without posting any result.
	 */
	private boolean canceled;
	private AlertDialog myDialog;

	private String url;
	private String order_id;
	/**
	 * Starts as plain JSON from Builder and is replaced by its RSA-encrypted form once the page
	 * supplies a key; confirm() posts it as the "data" form field.
	 */
	private String validateData;
	private String publicKey;
	private PayListener payListener;
	/**
	 * Loop condition of the polling thread; cleared on a successful result or on cancel.
	 */
	private boolean waiting = true;
	
	/**
	 * Set when the page calls confirm; from then on the back key no longer opens the cancel prompt
	 * and falls through to the default Dialog handling.
	 */
	private boolean clickOK = false;
	/**
	 * Records that polling has started, so choosing the second button on the Cancel prompt returns
	 * to the progress dialog instead of the Waiting prompt.
	 */
	private boolean confirm = false;
	/**
	 * Gate for the dismiss override; only the final buttons (Success, Failure, Cancel confirm,
	 * cancel prompt confirm) set it before closing.
	 */
	private boolean candismiss = false;

	private final static String FINISHED = "FINISHED";
	private final static String ALREADY_PAID = "ALREADY_PAID";
	private final static String NOT_PAID = "NOT_PAID";
	private final static String DATA_INVALID = "DATA_INVALID";
	private final static String NOT_EXIST = "NOT_EXIST";

	/**
	 * Each constant carries the icon, title and message of the AlertDialog; showDialog chooses the
	 * buttons for each constant.
	 */
	enum State {
		Success(android.R.drawable.ic_dialog_info, "支付成功", "点击确认返回游戏！"),
		Failure(android.R.drawable.ic_dialog_alert, "支付失败", "对不起，支付失败。请确认您已经完成支付流程。"),
		Waiting(android.R.drawable.ic_dialog_info, "支付中", "正在进行支付流程。完成支付后，请点击“完成支付”，以获取物品。"),
		PaidBefore(android.R.drawable.ic_dialog_info,
				"提示！",
				"如果您确实已经支付过而没有得到商品，请点击下面的”完成支付“进行验证，\n要放弃支付，请点击“放弃支付”。"),
		Cancel(
				android.R.drawable.ic_dialog_alert,
				"确认退出",
				"确认要退出支付流程吗？\n（如果在确认支付后非正常退出，可能造成支付了费用却得不到所购买的产品！）");

		int icon;
		String title;
		String message;

		State(int icon, String title, String message) {
			this.icon = icon;
			this.title = title;
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	private void confirm() {
		confirm = true;
		// Polls the server up to five times until the payment state is known.
		new Thread() {

			@Override
			public void run() {
				// Counts rounds. Each round posts validateData and reads the whole reply. If
				// decryption with publicKey fails, the raw text is kept. FINISHED or ALREADY_PAID
				// shows Success, DATA_INVALID or NOT_EXIST shows Failure, and any other text
				// counts a round and waits 5 seconds.
				int count = 0;
				while (waiting && count < 5) {
					HttpPost request = new HttpPost("http://pay-gateway.example/payment/pass9/confirm");
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("data", validateData));
					try {
						request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
					} catch (UnsupportedEncodingException e2) {
						e2.printStackTrace();
					}
					HttpClient hc = new DefaultHttpClient();
					try {
						HttpResponse response = hc.execute(request);
						InputStream is = response.getEntity().getContent();
						byte[] all = new byte[64 * 1024];
						byte[] cache = new byte[1024];
						int off = 0;
						int length;
						while (true) {
							// Appends each chunk at offset off, so off ends as the total length;
							// an 8-byte reply "FINISHED" gives received of length 8.
							if ((length = is.read(cache)) != -1) {
								System.arraycopy(cache, 0, all, off, length);
								off += length;
							} else {
								break;
							}
						}
						byte[] received = new byte[off];
						System.arraycopy(all, 0, received, 0, off);
						String data = new String(received, "utf-8");
						try {
							data = RSAUtil.decryptPublic(publicKey, data);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						// Checked after the request returns, so a cancel made while the request
						// was in flight suppresses its result.
						if (canceled) {
							waiting = false;
							return;
						}
						if (FINISHED.equals(data)
								|| ALREADY_PAID.equals(data)) {
							waiting = false;
							handler.post(new Runnable() {
								@Override
								public void run() {
									showDialog(The9PayDialog.State.Success);
								}
							});
							return;
						} else if (DATA_INVALID.equals(data)
								|| NOT_EXIST.equals(data)) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showDialog(The9PayDialog.State.Failure);
								}
							});
							return;
						}
						count++;
						// Only a reply with an unknown status, or an I/O failure, counts a round;
						// an interrupted sleep does not, so that round is retried.
						Thread.sleep(5000);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						count++;
					} catch (IOException e) {
						e.printStackTrace();
						count++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Reached after five counted rounds or once waiting is cleared. After a cancel
				// this Failure is dropped by showDialog, because the cancel already set finished.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showDialog(The9PayDialog.State.Failure);
					}
				});
			}

		}.start();
	}
	

	/**
	 * Installed into the AlertDialog's internal controller by reflection. It only forwards button
	 * clicks to their listeners, holding the dialog weakly, so each listener decides itself
	 * whether the alert closes.
	 */
	class ButtonHandler extends Handler {
		private WeakReference<DialogInterface> mDialog;

		public ButtonHandler(DialogInterface dialog) {
			mDialog = new WeakReference<DialogInterface>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEGATIVE:
			case DialogInterface.BUTTON_NEUTRAL:
				((DialogInterface.OnClickListener) msg.obj).onClick(
						mDialog.get(), msg.what);
				break;
			}
		}
	}

	/**
	 * Does nothing once finished; otherwise closes any visible progress or alert dialog and builds
	 * a new alert for state. Success and Failure end everything and notify the listener. Waiting
	 * and PaidBefore offer to start verification or open Cancel. Cancel either ends with the
	 * cancel callback or goes back to the progress dialog or the Waiting prompt.
	 */
	private void showDialog(final State state) {
		if (finished) {
			return;
		} else {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			if (myDialog != null && myDialog.isShowing()) {
				myDialog.dismiss();
			}
			myDialog = new AlertDialog.Builder(context).create();
			ButtonHandler buttonHandler = new ButtonHandler(myDialog);
			// Swap the dialog's internal button handler so button clicks do not dismiss it automatically.
			try {
				Field field = myDialog.getClass().getDeclaredField("mAlert");
				field.setAccessible(true);
				Object obj = field.get(myDialog);
				field = obj.getClass().getDeclaredField("mHandler");
				field.setAccessible(true);
				field.set(obj, buttonHandler);
			} catch (Exception e) {
			}
			myDialog.setIcon(state.icon);
			myDialog.setTitle(state.title);
			myDialog.setMessage(state.message);
			
			switch (state) {
			case Success: {
				myDialog.setButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						// candismiss must be set before dismiss, otherwise the override ignores
						// the call and the payment dialog stays open.
						candismiss = true;
						dialogInterface.dismiss();
						The9PayDialog.this.dismiss();
						payListener.success(order_id);
					}
				});
			}
				break;
			case Failure: {
				myDialog.setButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						candismiss = true;
						dialogInterface.dismiss();
						The9PayDialog.this.dismiss();
						payListener.failure(order_id);
					}
				});
			}
				break;
			case Waiting:
			case PaidBefore: {
				myDialog.setButton("完成支付",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int i) {
								// Starts polling, then replaces this alert with the progress
								// dialog; the alert is closed there because ButtonHandler does not
								// close it.
								confirm();
								showProgressDialog();
							}
						});
				myDialog.setButton2("放弃支付",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int i) {
								showDialog(State.Cancel);
							}
						});
			}
				break;
			case Cancel: {
				myDialog.setButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						candismiss = true;
						canceled = true;
						waiting = false;
						dialogInterface.dismiss();
						The9PayDialog.this.dismiss();
						payListener.cancel(order_id);
					}
				});
				myDialog.setButton2("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int i) {
								if (confirm) {
									showProgressDialog();
								} else {
									showDialog(State.Waiting);
								}
							}
						});
			}
				break;
			}
			// Swallows the back key; together with setCancelable(false) the user can leave only
			// through the buttons.
			myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
			myDialog.setCancelable(false);
			myDialog.show();
		}
	}

	/**
	 * Replaces any visible alert or progress dialog with a progress dialog that can't be
	 * cancelled; its button opens the Cancel prompt while polling goes on in the background.
	 */
	private void showProgressDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		if (myDialog != null && myDialog.isShowing()) {
			myDialog.dismiss();
		}
		pd = new ProgressDialog(context);
		pd.setTitle("验证支付");
		pd.setMessage("正在验证支付结果，请稍候。");
		pd.setIcon(android.R.drawable.ic_dialog_info);
		pd.setCancelable(false);
		pd.setButton("放弃支付", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				showDialog(State.Cancel);
			}
		});
		pd.show();
	}
	
	/**
	 * Used when the page calls cancel and for the back key before the page confirms; unlike
	 * State.Cancel it leaves canceled and waiting unchanged, and its second button just closes the
	 * prompt and returns to the page.
	 */
	private void showCancelDialog() {
		AlertDialog ad = new AlertDialog.Builder(context).create();
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle("确认放弃");
		ad.setMessage("您真的要放弃本次支付吗？");
		ad.setButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				candismiss = true;
				dialogInterface.dismiss();
				The9PayDialog.this.dismiss();
				payListener.cancel(order_id);
			}
		});
		ad.setButton2("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		ad.show();
	}

	protected The9PayDialog(Context context, int theme) {
		super(context, theme);
	}

	protected The9PayDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * Stores the order data; the WebView and handler are created later in onCreate.
	 */
	protected The9PayDialog(Context context, String url, String order_id,
			String validateData, PayListener payListener) {
		super(context, android.R.style.Widget_WebView);
		this.context = context;
		this.url = url;
		this.order_id = order_id;
		this.payListener = payListener;
		this.validateData = validateData;
	}

	public static class Builder {

		private final String URL = "http://pay-gateway.example/payment/pass9/new?";
		private Context context;
		private String url = URL;

		/**
		 * Read by index in create; getParam wraps each key into a query entry.
		 */
		private final String[] paramsKey = new String[] { "user_id",
				"consumer_id", "title", "quantity", "unit_price", "price",
				"chanel_id", "game_id", "description", "udid", "md5",
				"sp_order_id", "order_id" };

		/**
		 * For example, getParam("quantity", "2") gives "[payment][quantity]=2".
		 */
		private String getParam(String key, String value) {
			return "[payment][" + key + "]=" + value;
		}

		/**
		 * For example, order id "abc" and price "3.0" give {"id":"abc","price":"3.0"}.
		 */
		private String getValidateData(String orderId, String price) {
			return "{\"id\":\"" + orderId + "\",\"price\":\"" + price + "\"}";
		}

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Requires a listener, a nonzero total and an initialized OpenFeint, and turns null text
		 * arguments into empty strings. Values are appended to the url field as they are, without
		 * URL encoding; afterwards only the last path segment is encoded.
		 */
		public The9PayDialog create(String title_, String description,
				String order_id, float unit_price, int quantity,
				PayListener payListener) {
			if (payListener == null) {
				throw new NullPointerException("payListener is null!");
			}
			// The total is a float product; quantity 2 and unit_price 1.5f give 3.0 and the text
			// "3.0". A zero total is rejected, while negative values pass.
			if (quantity * unit_price == 0) {
				throw new RuntimeException(
						"unit_price * quantity == 0 ... please check parameters.");
			}

			if (title_ == null) {
				title_ = "";
			}
			if (description == null) {
				description = "";
			}
			if (order_id == null) {
				order_id = "";
			}

			if (OpenFeintInternal.getInstance() == null) {
				throw new RuntimeException("please initialize OpenFeint.");
			}
			String orderId = StringUtils.getUUID();
			if (OpenFeint.isUserLoggedIn()) {
				url += getParam(paramsKey[0], OpenFeint.getCurrentUser()
						.userID());
			} else {
				url += getParam(paramsKey[0], "null");
			}
			url += "&" + getParam(paramsKey[1], "null");

			if (title_ == null) {
				title_ = "";
			}
			// Keeps at most the first 10 characters of the title.
			title_ = title_.length() > 10 ? title_.substring(0, 10) : title_;
			url += "&" + getParam(paramsKey[2], title_);
			url += "&" + getParam(paramsKey[3], quantity + "");
			url += "&" + getParam(paramsKey[4], unit_price + "");
			url += "&" + getParam(paramsKey[5], quantity * unit_price + "");
			url += "&" + getParam(paramsKey[6], OpenFeintInternal.appStore);
			url += "&" + getParam(paramsKey[7], OpenFeintInternal
					.getInstance().getAppID());

			url += "&" + getParam(paramsKey[8], description);
			url += "&" + getParam(paramsKey[9], DeviceInfo.getIMEI(context));

			// Hashes description, unit_price, quantity and IMEI joined without separators; "gem",
			// 1.5f and 2 give "gem1.52" followed by the IMEI.
			String md5 = MD5.encrypt((description + unit_price
					+ quantity + DeviceInfo.getIMEI(context)).getBytes(), "");
			url += "&" + getParam(paramsKey[10], md5);

			url += "&" + getParam(paramsKey[11], orderId);
			url += "&" + getParam(paramsKey[12], order_id);

			// Takes the text after the last '/' in the whole URL, up to the first '?' and the
			// first '.'. It is URL-encoded with spaces as %20 and every occurrence is replaced.
			// With the base URL and no '/' in any value, the snippet is "new" and stays unchanged.
			int index = url.lastIndexOf('/');
			String snippet = url.substring(index + 1, url.length());
			snippet = snippet.split("\\?")[0].split("\\.")[0];
			String encoded;
			try {
				encoded = URLEncoder.encode(snippet, "utf-8");
			} catch (UnsupportedEncodingException e) {
				encoded = "DATA_INVALID";
				Log.e("The9Pay", e.getMessage());
				e.printStackTrace();
			}
			encoded = encoded.replace("+", "%20");
			url = url.replace(snippet, encoded);

			The9PayDialog d = new The9PayDialog(context, url, order_id,
					getValidateData(orderId, (quantity * unit_price) + ""),
					payListener);
			// Resets the accumulated url field so the same Builder can create another dialog.
			url = URL;
			return d;
		}
	}

	/**
	 * Pages whose URL lacks HOST are opened with an ACTION_VIEW intent and the WebView stops
	 * loading them; load errors are ignored.
	 */
	class WebClient extends WebViewClient {

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.contains(HOST)) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				context.startActivity(intent);
				view.stopLoading();
			} else {
				super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Resources load when they come from HOST or when the API level is above ECLAIR_MR1.
			if (url.contains(HOST) || Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				super.onLoadResource(view, url);
			}
		}

	}

	/**
	 * Methods called by page scripts; each hands its work to handler so dialogs and the WebView
	 * are touched on the thread that created handler in onCreate.
	 */
	class JavascriptInterface {
		
		/**
		 * Builds the same JSON as Builder.getValidateData but encrypted with publicKey; returns
		 * null if encryption throws.
		 */
		private String getValidateData(String orderId, String price) {
			String data = "{\"id\":\"" + orderId + "\",\"price\":\"" + price + "\"}";
			String encrypted = null;
            try {
            	encrypted = RSAUtil.encryptPuclic(publicKey, data);
            } catch (Exception e) {
            	e.printStackTrace();
            }
            return encrypted;
        }
		
		@android.webkit.JavascriptInterface
		public void cancel() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showCancelDialog();
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void confirm(final String publicKey) {
			clickOK = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					The9PayDialog.this.publicKey = publicKey;
					try {
						validateData = RSAUtil.encryptPuclic(publicKey, validateData);
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
					webView.setVisibility(View.INVISIBLE);
					showDialog(State.Waiting);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void paidBefore(final String order_id, final String price, final String publicKey) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					webView.setVisibility(View.INVISIBLE);
					The9PayDialog.this.publicKey = publicKey;
					validateData = getValidateData(order_id, price);
					The9PayDialog.this.confirm();
					showProgressDialog();
				}
			});
		}
	}

	@Override
	public void dismiss() {
		if (candismiss) {
			finished = true;
			super.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		webView = new WebView(context);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(
				WebSettings.LOAD_NO_CACHE);
		webView.addJavascriptInterface(new JavascriptInterface(),
				"The9Payment");
		setContentView(webView, params);
		webView.loadUrl(url);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		if (keyCode == KeyEvent.KEYCODE_BACK && !clickOK) {
			showCancelDialog();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
