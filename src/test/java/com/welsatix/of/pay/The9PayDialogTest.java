/*
 * Drives The9PayDialog under Robolectric the way a game and its payment page would. Each test
 * builds the dialog on a test activity whose phone service reports a fixed IMEI. It then plays the
 * page's callbacks, the back key and alert-button presses, and checks the loaded URL, the title of
 * the newest alert and which PayListener call arrives. A local PayGateway answers the dialog's
 * confirm posts and lets a test decide whether an order counts as paid. The tests read its request
 * counter to see how often the dialog asked.
 */
package com.welsatix.of.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.openfeint.api.OpenFeint;
import com.openfeint.internal.OpenFeintInternal;
import com.welsatix.of.pay.utils.RSAUtil;

import example.paygateway.PayGateway;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class The9PayDialogTest {
    /**
     * Checked against the udid parameter and folded into the expected md5, so it must match what
     * setUp gives the phone service.
     */
    private static final String IMEI = "356938035643809";
    /**
     * Static so that one server on port 80 serves every test, because binding the port again while
     * it is held would fail. A test that stops it must set this to null so that the next setUp
     * starts a fresh one.
     */
    private static PayGateway gateway;

    /**
     * Each listener call is recorded as "kind orderId", so a test can check both which outcome
     * came and that it came exactly once.
     */
    private final List<String> calls = new ArrayList<String>();
    private final PayListener listener = new PayListener() {
        public void success(String orderId) {
            calls.add("success " + orderId);
        }

        public void failure(String orderId) {
            calls.add("failure " + orderId);
        }

        public void cancel(String orderId) {
            calls.add("cancel " + orderId);
        }
    };
    private Activity activity;
    private The9PayDialog dialog;

    @Before
    public void setUp() throws Exception {
        if (gateway == null) {
            gateway = new PayGateway(80);
        }
        // Re-initialising before every test clears any logged-in user. It also undoes the shutdown
        // done in createRefusesBadOrdersAndAnUninitialisedOpenFeint.
        OpenFeint.initialize("app-42");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
    }

    private void open() {
        dialog = new The9PayDialog.Builder(activity).create("Gold coins x100", "100 coins",
                "game-1", 0.5f, 3, listener);
        dialog.show();
        idle();
    }

    private WebView webView() {
        // The WebView is expected to be the first child of the dialog's content view.
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private The9PayDialog.JavascriptInterface page() {
        // Fetches the object registered under "The9Payment", so tests can call it just as the
        // page's script would.
        return (The9PayDialog.JavascriptInterface) shadowOf(webView())
                .getJavascriptInterface("The9Payment");
    }

    private Map<String, String> loadedParams() {
        Map<String, String> params = new HashMap<String, String>();
        String url = shadowOf(webView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://pay-gateway.example/payment/pass9/new?"));
        // Keys such as "[payment][title]" become "title". The split limit of 2 keeps any '='
        // inside a value, and values stay exactly as written in the URL, with no decoding.
        for (String param : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] pair = param.split("=", 2);
            params.put(pair[0].replace("[payment][", "").replace("]", ""), pair[1]);
        }
        return params;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so that posted UI work has happened before a
        // test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shown() {
        // String.valueOf turns a missing title into "null", so the comparison and the failure
        // message never throw.
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static void awaitShown(String title) throws InterruptedException {
        // The gateway answers on its own server thread, so the test polls for up to 40 s, idling
        // the looper on each turn, instead of idling once.
        long deadline = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (title.equals(shown())) {
                return;
            }
            Thread.sleep(50);
        }
        fail("never shown: " + title + ", last: " + shown());
    }

    private void confirmOnPage(String publicKey) {
        page().confirm(publicKey);
        idle();
        assertEquals("支付中", shown());
        // Confirming must hide the page and show the 支付中 (paying) alert.
        assertEquals(View.INVISIBLE, webView().getVisibility());
    }

    @Test
    public void createLoadsThePaymentPageWithTheOrdersParameters() throws Exception {
        OpenFeint.login("user-7");
        open();
        Map<String, String> params = loadedParams();
        // The expected md5 is taken over description, unit price, quantity and IMEI joined with no
        // separator: "100 coins" + "0.5" + "3" + "356938035643809". %032x keeps any leading zero
        // digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("100 coins" + "0.5" + "3" + IMEI).getBytes());
        assertEquals("user-7", params.get("user_id"));
        // With no consumer set, the dialog is expected to write the text "null" here.
        assertEquals("null", params.get("consumer_id"));
        // The title given to create was "Gold coins x100", so the " x100" part must be dropped.
        assertEquals("Gold coins", params.get("title"));
        assertEquals("3", params.get("quantity"));
        assertEquals("0.5", params.get("unit_price"));
        // Price is unit price times quantity: 0.5 × 3 = 1.5.
        assertEquals("1.5", params.get("price"));
        assertEquals(OpenFeintInternal.appStore, params.get("chanel_id"));
        assertEquals("app-42", params.get("game_id"));
        assertEquals("100 coins", params.get("description"));
        assertEquals(IMEI, params.get("udid"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), params.get("md5"));
        assertTrue(params.get("sp_order_id").matches("\\d+"));
        assertEquals("game-1", params.get("order_id"));

        // Re-initialising logs the user out again, so the second page load must carry "null" as
        // user_id.
        OpenFeint.initialize("app-42");
        open();
        assertEquals("null", loadedParams().get("user_id"));
    }

    @Test
    public void createRefusesBadOrdersAndAnUninitialisedOpenFeint() {
        final The9PayDialog.Builder builder = new The9PayDialog.Builder(activity);
        assertThrows(NullPointerException.class,
                () -> builder.create("t", "d", "game-1", 0.5f, 3, null));
        RuntimeException zero = assertThrows(RuntimeException.class,
                () -> builder.create("t", "d", "game-1", 0.5f, 0, listener));
        assertTrue(zero.getMessage().contains("unit_price * quantity == 0"));
        OpenFeint.shutdown();
        RuntimeException uninitialised = assertThrows(RuntimeException.class,
                () -> builder.create("t", "d", "game-1", 0.5f, 3, listener));
        assertEquals("please initialize OpenFeint.", uninitialised.getMessage());
    }

    @Test
    public void pagesCancelAndBackKeyAskBeforeGivingUp() {
        open();
        page().cancel();
        idle();
        assertEquals("确认放弃", shown());
        // The negative button keeps the dialog open, and no listener call is made.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dialog.isShowing());

        // Both a down and an up event are sent, as a real key press would send them. This must
        // raise the same give-up question as the page's cancel.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("确认放弃", shown());
        assertTrue(calls.isEmpty());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("cancel game-1"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void givingUpWhilePayingAsksToLeave() {
        open();
        confirmOnPage(gateway.publicKey());
        // On the paying alert, the negative button asks whether to leave. Declining returns to the
        // paying alert, and accepting cancels the order.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("确认退出", shown());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("支付中", shown());
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("cancel game-1"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void urlsOffTheGatewayOpenInTheBrowser() {
        open();
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), "http://elsewhere.example/help", null);
        // getNextStartedActivity takes the intent off the queue, so the null check below proves
        // the gateway URL started nothing new.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://elsewhere.example/help", intent.getDataString());

        shadowOf(webView()).getWebViewClient().onPageStarted(webView(),
                "http://pay-gateway.example/payment/pass9/new?", null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void paidOrderIsVerifiedAsSuccess() throws Exception {
        open();
        // The sp_order_id in the URL is the id that the gateway looks up when deciding whether an
        // order is paid.
        String spOrderId = loadedParams().get("sp_order_id");
        confirmOnPage(gateway.publicKey());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("验证支付", shown());
        // The order is marked paid only after verification has begun, so early polls may answer
        // NOT_PAID before FINISHED arrives.
        gateway.markPaid(spOrderId);
        awaitShown("支付成功");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("success game-1"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void keyTheGatewayCannotReadFailsThePayment() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        open();
        // A freshly made key whose private half the gateway lacks makes the gateway's decrypt
        // fail. It then answers DATA_INVALID, which must end in failure.
        confirmOnPage(RSAUtil.getKeyString(generator.generateKeyPair().getPublic()));
        press(DialogInterface.BUTTON_POSITIVE);
        awaitShown("支付失败");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("failure game-1"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unpaidOrderFailsAfterFivePolls() throws Exception {
        open();
        confirmOnPage(gateway.publicKey());
        // The gateway and its counter are shared across tests, so only the difference from this
        // starting count is checked.
        int before = gateway.confirmRequests();
        press(DialogInterface.BUTTON_POSITIVE);
        awaitShown("支付失败");
        assertEquals(5, gateway.confirmRequests() - before);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("failure game-1"), calls);
    }

    @Test
    public void unreachableGatewayFailsThePayment() throws Exception {
        open();
        confirmOnPage(gateway.publicKey());
        gateway.stop();
        // Clearing the field makes the next setUp start a new server, because this one will not
        // answer again.
        gateway = null;
        press(DialogInterface.BUTTON_POSITIVE);
        awaitShown("支付失败");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("failure game-1"), calls);
    }

    @Test
    public void paidBeforeGoesStraightToVerification() throws Exception {
        // The gateway id is marked paid first, so the page's paidBefore with id, price and key
        // goes to verification without the confirm step and succeeds.
        gateway.markPaid("gateway-77");
        open();
        page().paidBefore("gateway-77", "1.5", gateway.publicKey());
        awaitShown("支付成功");
        assertEquals(View.INVISIBLE, webView().getVisibility());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("success game-1"), calls);
    }

    @Test
    public void givingUpWhileVerifyingStopsThePolling() throws Exception {
        open();
        confirmOnPage(gateway.publicKey());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("验证支付", shown());
        // A positive press on the verifying alert asks whether to leave, and declining returns to
        // verification.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("确认退出", shown());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("验证支付", shown());
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("cancel game-1"), calls);
        assertFalse(dialog.isShowing());

        int polls = gateway.confirmRequests();
        // After the cancel, any poll that was still scheduled would raise the request count or add
        // a second listener call within this wait.
        Thread.sleep(6000);
        idle();
        assertEquals(polls, gateway.confirmRequests());
        assertEquals(Arrays.asList("cancel game-1"), calls);
    }
}
