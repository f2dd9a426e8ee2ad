/*
 * Drives the KakaoTalk Cordova plugin through CordovaHost against the Kakao SDK classes under
 * stubs and Robolectric's package manager. Sign-in state lives in the shared UserApiClient
 * instance, which setUp resets because it outlives each test. Installing the com.kakao.talk
 * package switches login and share onto their KakaoTalk paths. Each test reads the plugin's answer
 * through exec, its log lines under tag KAKAOKOTLIN, and the activities it started from the shadow
 * application.
 */
package com.bribetra.plugin.kakao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.Profile;
import com.kakao.sdk.user.model.User;
import com.talmelio.deliveryk.CordovaHost;

import kotlin.Unit;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class KakaoTalkTest {
    /**
     * The args are a one-element JSON array holding a feed template with id 42 and two images. It
     * has no logo or button keys, so the share test can check that those come out as empty
     * strings.
     */
    private static final String FEED = "[{\"custom_feed_template\": {\"templateId\": 42, \"title\": \"Order\","
            + " \"content\": \"Ready\", \"images\": [\"https://img/0.png\", \"https://img/1.png\"]}}]";
    /**
     * The companion instance of the UserApiClient under stubs; tests give it an account and read
     * its token to see what the plugin did.
     */
    private final UserApiClient users = UserApiClient.Companion.getInstance();
    private final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    private CordovaHost host;

    @Before
    public void setUp() {
        // The instance is shared across tests, so the account, the cancel switch and the token
        // from an earlier test would leak in without this. A logout with no token only calls back
        // with an error, which the lambda ignores.
        users.setAccount(null);
        users.setCancels(false);
        users.logout(error -> Unit.INSTANCE);
        host = CordovaHost.start();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
    }

    private PluginResult exec(String action, String args) {
        host.exec("KakaoTalk", action, args);
        // Only the first result matters here; null means the plugin sent nothing back for this
        // call's callback id.
        return host.results.isEmpty() ? null : host.results.get(0);
    }

    private boolean logged(String message) {
        // Matches the whole message, not a prefix.
        return ShadowLog.getLogsForTag("KAKAOKOTLIN").stream().anyMatch(item -> item.msg.equals(message));
    }

    private Intent started() {
        // Each call takes the next started intent off the queue and gives null once none is left,
        // so a second call proves only one activity was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private JSONObject login(String email) throws Exception {
        // The stub hands out fresh random tokens only while an account is set, so this account is
        // what lets the login below succeed.
        users.setAccount(new User(7L, new Account(email, new Profile("Kim", "https://img/kim.png"))));
        PluginResult result = exec("login", "[]");
        // getStatus returns an int, so the enum is compared by ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void initialisingGivesTheSdkTheKeyAndLogsTheKeyHash() {
        // Any action would do; the plugin only has to run once and call KakaoSdk.init, whose stub
        // keeps the key in appKey.
        exec("logout", "[]");
        assertEquals("YOUR_NATIVE_APP_KEY", KakaoSdk.INSTANCE.getAppKey());
        assertTrue(ShadowLog.getLogsForTag("KAKAOKOTLIN").stream().anyMatch(item -> item.msg.startsWith("keyHash: ")));
    }

    @Test
    public void loginWithoutKakaoTalkSignsInWithTheAccountAndSendsTheUser() throws Exception {
        // With no com.kakao.talk package installed, login goes through the account path, so its
        // log line and the stub's current tokens are what the answer must carry.
        JSONObject user = login("kim@example.com");
        assertTrue(logged("카카오 계정으로 로그인 성공"));
        assertEquals(7L, user.getLong("id"));
        assertEquals("Kim", user.getString("nickname"));
        assertEquals("kim@example.com", user.getString("email"));
        assertEquals("https://img/kim.png", user.getString("profile_image"));
        assertEquals(users.getToken().getAccessToken(), user.getString("access_token"));
        assertEquals(users.getToken().getRefreshToken(), user.getString("refresh_token"));
        assertEquals("success", user.getString("status"));
    }

    @Test
    public void loginWithKakaoTalkInstalledSignsInThroughIt() throws Exception {
        install("com.kakao.talk");
        assertEquals("success", login("kim@example.com").getString("status"));
        assertTrue(logged("카카오톡으로 로그인 성공"));
    }

    @Test
    public void loginCancelledInKakaoTalkAnswersWithAnErrorAndTriesNoAccountLogin() {
        install("com.kakao.talk");
        // The account is present but cancels makes the KakaoTalk login fail. A null token
        // afterwards shows that no account login ran, since that login would have set one.
        users.setAccount(new User(7L, new Account("kim@example.com", null)));
        users.setCancels(true);
        PluginResult result = exec("login", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Login cancelled", result.getStrMessage());
        assertNull(users.getToken());
    }

    @Test
    public void loginOfAnAccountWithoutEmailIsMarkedFail() throws Exception {
        // A null email leaves the key out of the answer and turns its status into fail, even
        // though the call itself reports OK.
        JSONObject user = login(null);
        assertFalse(user.has("email"));
        assertEquals("fail", user.getString("status"));
    }

    @Test
    public void loginWithNoAccountSendsTheFailure() {
        // setUp cleared the account, so the stub's error message reaches the caller as the result
        // string.
        PluginResult result = exec("login", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("No Kakao account to sign in", result.getStrMessage());
    }

    @Test
    public void logoutEndsTheTokenAndAnswersFailureWithoutOne() throws Exception {
        login("kim@example.com");
        assertEquals(PluginResult.Status.OK.ordinal(), exec("logout", "[]").getStatus());
        assertNull(users.getToken());
        assertTrue(logged("로그아웃 성공. SDK에서 토큰 삭제됨"));
        // With the token already gone, the stub's "Not signed in" error is passed through as the
        // message.
        assertEquals("Not signed in", exec("logout", "[]").getStrMessage());
        assertTrue(logged("로그아웃 실패. SDK에서 토큰 삭제됨"));
    }

    @Test
    public void unlinkEndsTheTokenAndForgetsTheAccount() throws Exception {
        login("kim@example.com");
        assertEquals(PluginResult.Status.OK.ordinal(), exec("unlink", "[]").getStatus());
        assertNull(users.getToken());
        assertNull(users.getAccount());
        assertTrue(logged("연결 끊기 성공. SDK에서 토큰 삭제 됨"));
        // Unlink cleared the token too, so a second unlink fails.
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("unlink", "[]").getStatus());
        assertTrue(logged("연결 끊기 실패"));
    }

    @Test
    public void shareOfAFeedOpensKakaoTalkWithTheTemplateAndEmptyMissingKeys() throws Exception {
        install("com.kakao.talk");
        // With com.kakao.talk installed, sharing goes through ShareClient, whose stub starts an
        // ACTION_SEND intent carrying the template id and its arguments as JSON.
        assertEquals(PluginResult.Status.OK.ordinal(), exec("share", FEED).getStatus());
        Intent intent = started();
        assertEquals("com.kakao.talk", intent.getPackage());
        assertEquals(42L, intent.getLongExtra("template_id", 0));
        JSONObject args = new JSONObject(intent.getStringExtra("template_args"));
        assertEquals("Order", args.getString("title"));
        assertEquals("Ready", args.getString("content"));
        // The second image lands under image_url1, so image keys count from 0.
        assertEquals("https://img/1.png", args.getString("image_url1"));
        assertEquals("", args.getString("logo_url"));
        assertEquals("", args.getString("first_button_title"));
    }

    @Test
    public void shareOfAListKeepsItsFirstFiveItems() throws Exception {
        install("com.kakao.talk");
        StringBuilder list = new StringBuilder();
        // Builds seven items, t0 to t6. Only the first five, title0 to title4, should survive.
        for (int i = 0; i < 7; i++) {
            list.append(i == 0 ? "" : ",").append("{\"title\": \"t").append(i).append("\", \"description\": \"d\",")
                    .append(" \"image_url\": \"u\", \"path\": \"p\", \"web_path\": \"w\"}");
        }
        exec("share", "[{\"custom_list_template\": {\"templateId\": 9, \"list\": [" + list + "]}}]");
        JSONObject args = new JSONObject(started().getStringExtra("template_args"));
        assertEquals("t4", args.getString("title4"));
        assertFalse(args.has("title5"));
    }

    @Test
    public void webShareOpensTheSharerPageOnceAndAnswers() {
        // With activity checking on, starting an intent that nothing resolves fails. With neither
        // com.kakao.talk nor a browser present, share answers ERROR.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("share", FEED).getStatus());

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        packages.addActivityIfNotPresent(browser);
        // A browser that only views http and https pages, with no Custom Tabs service, so the
        // sharer page opens through a plain view intent.
        packages.addIntentFilterForActivity(browser, view);
        assertEquals(PluginResult.Status.OK.ordinal(), exec("share", FEED).getStatus());
        Uri page = started().getData();
        assertEquals("42", page.getQueryParameter("template_id"));
        assertEquals("YOUR_NATIVE_APP_KEY", page.getQueryParameter("app_key"));
        assertNull(started());

        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        packages.addServiceIfNotPresent(tabs);
        // A service answering the Custom Tabs action lets CustomTabsClient find this browser, so
        // the launched intent is pinned to its package.
        packages.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        assertEquals(PluginResult.Status.OK.ordinal(), exec("share", FEED).getStatus());
        assertEquals("org.example.browser", started().getPackage());
        assertNull(started());
    }

    @Test
    public void shareWithNeitherTemplateIsAJsonErrorAndWithoutTemplateIdAnError() {
        // An object with neither template is a JSON error. A list template without templateId is a
        // plain error, and neither starts any activity.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), exec("share", "[{}]").getStatus());
        PluginResult result = exec("share", "[{\"custom_list_template\": {\"list\": []}}]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertNull(started());
    }

    @Test
    public void anyOtherActionIsInvalid() {
        // Any action name the plugin does not handle, such as talk, gives INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("talk", "[]").getStatus());
    }
}
