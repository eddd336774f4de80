/*
 * Runs the WeChat login, WeChat pay and Apple sign-in flows through the React host. Each flow is
 * answered by building the activity that receives the outside reply while the React screen is
 * paused. The tests check request validation, state matching, one login at a time, and the
 * timeouts that reject a promise when no answer arrives after the app resumes.
 */
package com.elnolor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.elnolor.korean.wxapi.WXEntryActivity;
import com.elnolor.korean.wxapi.WXPayEntryActivity;
import com.facebook.react.bridge.PromiseImpl;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInJobsTest extends AppTest {
  /**
   * LOGIN takes the state, ORDER takes the packageValue plus extra members such as sign, and APPLE
   * takes the state.
   */
  private static final String LOGIN = "\"YOUR_WECHAT_APP_ID\", \"%s\", \"snsapi_userinfo\"";
  private static final String ORDER = "{\"appId\":\"YOUR_WECHAT_APP_ID\",\"partnerId\":\"1900000109\",\"prepayId\":\"wx1\",\"packageValue\":\"%s\",\"nonceStr\":\"n\",\"timeStamp\":\"1412000000\"%s}";
  private static final String APPLE = "\"https://appleid.apple.com/auth/authorize?client_id=com.elnolor.korean\", \"%s\"";

  /**
   * Runs the looper once and requires the promise to still be pending, since these flows settle
   * only on an answer or a timeout.
   */
  private PromiseImpl begin(String module, String method, String arguments) throws Exception {
    PromiseImpl promise = host.call(module, method, "[" + arguments + "]");
    pass(0);
    assertEquals("pending", promise.toString());
    return promise;
  }

  private void answer(Class<? extends Activity> activity, Intent intent) {
    // Pausing and resuming around the entry activity mirrors leaving for the other app and coming
    // back.
    react.pause();
    Robolectric.buildActivity(activity, intent.setClass(app, activity)).setup();
    react.resume();
    pass(0);
  }

  private void installWeChat() {
    PackageInfo weChat = new PackageInfo();
    // The tests treat WeChat as installed once this package exists.
    weChat.packageName = "com.tencent.mm";
    shadowOf(app.getPackageManager()).installPackage(weChat);
  }

  @Test
  public void weChatLoginResolvesWithWeChatsAnswerAndRejectsWhatIsNotIt() throws Exception {
    assertTrue(call("WeChatAuth", "authorize", String.format(LOGIN, "s1")).startsWith("rejected E_WECHAT_NOT_INSTALLED"));
    installWeChat();
    // Once WeChat is installed, a different app id and the snsapi_base scope are both refused
    // before anything launches.
    assertTrue(call("WeChatAuth", "authorize", "\"other\", \"s1\", \"snsapi_userinfo\"").startsWith("rejected E_WECHAT_APP_MISMATCH"));
    assertTrue(call("WeChatAuth", "authorize", "\"YOUR_WECHAT_APP_ID\", \"s1\", \"snsapi_base\"").startsWith("rejected E_WECHAT_INVALID_REQUEST"));
    PromiseImpl login = begin("WeChatAuth", "authorize", String.format(LOGIN, "s1"));
    assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getPackage());
    // A second login while one is still pending is refused.
    assertTrue(call("WeChatAuth", "authorize", String.format(LOGIN, "s2")).startsWith("rejected E_WECHAT_IN_PROGRESS"));
    answer(WXEntryActivity.class, new Intent().putExtra("wechat.command", "auth").putExtra("wechat.errCode", 0).putExtra("wechat.code", "C1").putExtra("wechat.state", "s1"));
    assertEquals("resolved {\"errCode\":0,\"errStr\":null,\"code\":\"C1\",\"state\":\"s1\"}", login.toString());

    login = begin("WeChatAuth", "authorize", String.format(LOGIN, "s3"));
    // A reply whose state differs from the request's is rejected, and so is a reply without the
    // wechat extras.
    answer(WXEntryActivity.class, new Intent().putExtra("wechat.command", "auth").putExtra("wechat.code", "C2").putExtra("wechat.state", "forged"));
    assertTrue(login.toString().startsWith("rejected E_WECHAT_STATE"));
    login = begin("WeChatAuth", "authorize", String.format(LOGIN, "s4"));
    answer(WXEntryActivity.class, new Intent().putExtra("other", "x"));
    assertTrue(login.toString().startsWith("rejected E_WECHAT_CALLBACK:"));
    login = begin("WeChatAuth", "authorize", String.format(LOGIN, "s5"));
    // Resuming with no reply starts a timeout: the promise is still pending at 4900 ms and
    // rejected by 5100 ms.
    react.pause();
    react.resume();
    pass(4900);
    assertEquals("pending", login.toString());
    pass(200);
    assertTrue(login.toString().startsWith("rejected E_WECHAT_CALLBACK_MISSING"));
  }

  @Test
  public void weChatPayChecksTheOrderAndTheStandInAnswersUnpaid() throws Exception {
    installWeChat();
    assertEquals("resolved true", call("WeChatPay", "isAvailable", ""));
    // The first order has no sign, and the second has a packageValue other than Sign=WXPay; both
    // fail the parameter checks.
    assertTrue(call("WeChatPay", "pay", String.format(ORDER, "Sign=WXPay", "")).startsWith("rejected E_WECHAT_PAY_PARAMS"));
    assertTrue(call("WeChatPay", "pay", String.format(ORDER, "prepay_id=wx1", ",\"sign\":\"S\"")).startsWith("rejected E_WECHAT_PAY_PARAMS"));
    PromiseImpl payment = begin("WeChatPay", "pay", String.format(ORDER, "Sign=WXPay", ",\"sign\":\"S\""));
    answer(WXPayEntryActivity.class, new Intent().putExtra("wechat.command", "pay").putExtra("wechat.errCode", 0));
    // The reply carries errCode 0, yet the payment resolves errCode −2 with errStr unpaid.
    assertEquals("resolved {\"errCode\":-2,\"errStr\":\"unpaid\"}", payment.toString());
    payment = begin("WeChatPay", "pay", String.format(ORDER, "Sign=WXPay", ",\"sign\":\"S\""));
    // With no reply, 8000 ms ends in a launch rejection.
    pass(8000);
    assertTrue(payment.toString().startsWith("rejected E_WECHAT_PAY_LAUNCH"));
  }

  @Test
  public void appleSignInOpensTheBrowserAndTakesTheRedirect() throws Exception {
    // An authorize URL on another host is refused.
    assertTrue(call("AppleAuth", "authorize", "\"https://example.com/auth/authorize?x\", \"a0\"").startsWith("rejected E_APPLE_INVALID_REQUEST"));
    PromiseImpl signIn = begin("AppleAuth", "authorize", String.format(APPLE, "a1"));
    Intent browser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("appleid.apple.com", browser.getData().getHost());
    Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("elnolor://apple-auth?state=a1&code=c1"));
    List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(redirect, 0);
    assertEquals(1, handlers.size());
    assertEquals(AppleAuthRedirectActivity.class.getName(), handlers.get(0).activityInfo.name);
    answer(AppleAuthRedirectActivity.class, redirect);
    // The resolved map carries only the state, and the React screen is started again afterwards.
    assertEquals("resolved {\"state\":\"a1\"}", signIn.toString());
    assertEquals(ReactMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    signIn = begin("AppleAuth", "authorize", String.format(APPLE, "a2"));
    // A forged state is rejected, and an error parameter with the right state rejects as
    // cancelled.
    answer(AppleAuthRedirectActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("elnolor://apple-auth?state=forged")));
    assertTrue(signIn.toString().startsWith("rejected E_APPLE_STATE"));
    signIn = begin("AppleAuth", "authorize", String.format(APPLE, "a3"));
    answer(AppleAuthRedirectActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("elnolor://apple-auth?state=a3&error=user_cancelled_authorize")));
    assertTrue(signIn.toString().startsWith("rejected E_APPLE_CANCELLED"));
    signIn = begin("AppleAuth", "authorize", String.format(APPLE, "a4"));
    // Returning without a redirect rejects as cancelled within 1000 ms.
    react.pause();
    react.resume();
    pass(1000);
    assertTrue(signIn.toString().startsWith("rejected E_APPLE_CANCELLED"));
  }
}
