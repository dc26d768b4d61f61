/*
 * Tests GhostWallet.openMenuApp and its helpers against scripted server replies. serve fills
 * ConnectionsManager's directory with one user and that user's bot apps, and network lets pending
 * replies arrive. A bot-backed menu app ends in a BotWebViewSheet, an error toast or a restriction
 * dialog. A link app ends either in LaunchActivity's linkIntent or in a started browser activity.
 * The tests also check that a newer open, a cancelled loading dialog or an account switch drops a
 * pending open, and that MenuLocalization picks titles by language.
 */
package org.elrarix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.bots.BotWebViewSheet;

public class GhostWalletTest extends Host {
    LaunchActivity activity;

    /** The server knows one user with the username, and its app of the short name. */
    static TLRPC.User serve(String username, boolean bot, String app) {
        TLRPC.User user = new TLRPC.User();
        user.id = newId();
        user.first_name = "Wallet Bot";
        user.username = username;
        user.bot = bot;
        TLRPC.BotApp botApp = new TLRPC.BotApp();
        botApp.short_name = app;
        botApp.title = "Wallet";
        ConnectionsManager.directory.clear();
        ConnectionsManager.directory.add(user);
        ConnectionsManager.botApps.put(user.id, List.of(botApp));
        return user;
    }

    BaseFragment fragment(int account) {
        // Account 0 is signed in whatever account the fragment reports, so a test that needs
        // another account signs it in itself.
        signIn(0);
        activity = start();
        BaseFragment fragment = new BaseFragment() {
            {
                // The instance initializer gives the anonymous fragment the account it belongs to.
                currentAccount = account;
            }
        };
        activity.presentFragment(fragment);
        return fragment;
    }

    /** Lets the replies that are on their way arrive. */
    static void network() {
        // Each round sends a blank request, waits for its callback and then runs the main looper.
        // Three rounds cover work that posts further work.
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            ConnectionsManager.getInstance(0).sendRequest(new TLObject(), (response, error) -> done.countDown());
            await(done);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed or cancelled dialog counts as none shown.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void miniAppOpensItsSheetAndReopensItsTab() {
        serve("wallet", true, "start");
        BaseFragment fragment = fragment(0);
        // The failure cases below show that WALLET_APP needs a bot with username "wallet" that has
        // an app named "start".
        GhostWallet.openMenuApp(fragment, ElraRixProduct.WALLET_APP);
        network();
        Dialog sheet = shown();
        assertTrue(sheet instanceof BotWebViewSheet);
        // The sheet's title joins the bot's first name and the app's title.
        assertNotNull(find(sheet.getWindow().getDecorView(), "Wallet Bot: Wallet"));
        GhostWallet.openMenuApp(fragment, ElraRixProduct.WALLET_APP);
        network();
        // Opening again brings the same sheet back rather than creating a new one.
        assertSame(sheet, shown());
    }

    @Test
    public void failuresShowTheErrorOrTheRestriction() {
        // Each row gives a username, a bot flag and an app short name. The first user is unknown,
        // the second is not a bot, and the third has no app called "start".
        String[][] cases = {{"nobody", "true", "start"}, {"wallet", "false", "start"}, {"wallet", "true", "other"}};
        for (String[] failure : cases) {
            serve(failure[0], Boolean.parseBoolean(failure[1]), failure[2]);
            ShadowToast.reset();
            GhostWallet.openMenuApp(fragment(0), ElraRixProduct.WALLET_APP);
            network();
            // The assertion message joins the row, for example "nobodytruestart", so a failure
            // names its case.
            assertEquals(failure[0] + failure[1] + failure[2], "An error occurred.", ShadowToast.getTextOfLatestToast());
            assertNull(shown());
        }
        TLRPC.RestrictionReason reason = new TLRPC.RestrictionReason();
        reason.platform = "all";
        reason.text = "Not available here";
        // A restriction for platform "all" shows its text in a dialog in place of the sheet.
        serve("wallet", true, "start").restriction_reason.add(reason);
        GhostWallet.openMenuApp(fragment(0), ElraRixProduct.WALLET_APP);
        network();
        assertNotNull(find(shown().getWindow().getDecorView(), "Not available here"));
    }

    @Test
    public void openingIsCancelledByANewOpenTheLoadingDialogOrAnAccountSwitch() throws Exception {
        serve("wallet", true, "start");
        BaseFragment fragment = fragment(0);
        GhostWallet.openMenuApp(fragment, ElraRixProduct.WALLET_APP);
        // The second open arrives before any reply, so the wallet open is dropped and MENU_APPS[3]
        // goes to the browser.
        GhostWallet.openMenuApp(fragment, ElraRixProduct.MENU_APPS[3]);
        network();
        assertNull(shown());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(ElraRixProduct.MENU_APPS[3].url, browser.getDataString());

        CountDownLatch network = new CountDownLatch(1);
        // This callback holds the request queue until the network latch is counted down, so the
        // next open gets no reply for now.
        ConnectionsManager.getInstance(0).sendRequest(new TLObject(), (response, error) -> {
            try {
                network.await();
            } catch (InterruptedException ignored) {
            }
        });
        GhostWallet.openMenuApp(fragment, ElraRixProduct.WALLET_APP);
        // After 300 ms of main-looper time with no reply, the loading AlertDialog appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Dialog loading = shown();
        assertTrue(loading instanceof AlertDialog);
        loading.cancel();
        // The reply is let through only after the cancel, and it opens nothing.
        network.countDown();
        network();
        assertNull(shown());

        GhostWallet.openMenuApp(fragment, ElraRixProduct.WALLET_APP);
        // Switching the selected account while the reply is pending drops the open, with no sheet
        // and no toast.
        UserConfig.selectedAccount = 1;
        network();
        UserConfig.selectedAccount = 0;
        assertNull(shown());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void linkAppsGoThroughTheAppsLinkHandling() {
        BaseFragment fragment = fragment(0);
        GhostWallet.openMenuApp(fragment, ElraRixProduct.MENU_APPS[2]);
        // MENU_APPS[2] goes through linkIntent, carrying the account as currentAccount and no
        // force_not_internal_apps extra.
        assertEquals(ElraRixProduct.MENU_APPS[2].url, activity.linkIntent.getDataString());
        assertEquals(0, activity.linkIntent.getIntExtra("currentAccount", -1));
        assertFalse(activity.linkIntent.hasExtra("force_not_internal_apps"));
        GhostWallet.openMenuApp(fragment, ElraRixProduct.MENU_APPS[1]);
        assertEquals(Intent.ACTION_VIEW, activity.linkIntent.getAction());
        // MENU_APPS[1] is sent as an ACTION_VIEW intent with force_not_internal_apps set.
        assertTrue(activity.linkIntent.getBooleanExtra("force_not_internal_apps", false));
    }

    @Test
    public void nothingOpensOutsideTheConfigurationOrForAnotherAccount() {
        // A MenuApp built here is not one of MENU_APPS, so nothing opens.
        GhostWallet.openMenuApp(fragment(0), new ElraRixProduct.MenuApp(true, 1, "https://example.com", null, null, false));
        signIn(1);
        // fragment(1) calls start(), which sets selectedAccount back to 0, so this fragment's
        // account is not the selected one.
        GhostWallet.openMenuApp(fragment(1), ElraRixProduct.MENU_APPS[2]);
        // activity now refers to the activity that fragment(1) started.
        assertNull(activity.linkIntent);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onlyTheWalletBotIsHidden() {
        // The match ignores case: "Wallet" is hidden, while "wallet_bot" and a null username are
        // not.
        assertTrue(GhostWallet.isHiddenMenuBot(serve("Wallet", true, "start")));
        assertFalse(GhostWallet.isHiddenMenuBot(serve("wallet_bot", true, "start")));
        assertFalse(GhostWallet.isHiddenMenuBot(serve(null, true, "start")));
    }

    @Test
    public void titlesFollowTheAppLanguage() {
        String[][] cases = {{"zh-rTW", "錢包"}, {"zh-rCN", "钱包"}, {"en-rGB", "Wallet"}, {"de", "Menu"}};
        for (String[] language : cases) {
            RuntimeEnvironment.setQualifiers(language[0]);
            // zh-rTW gives the traditional title, zh-rCN the simplified one and en-rGB the English
            // one. German gets back the "Menu" that was passed in.
            assertEquals(language[0], language[1], MenuLocalization.title(0, "Menu"));
        }
        // The short name zh_hk picks the traditional title.
        assertEquals("錢包", MenuLocalization.title(0, "Menu", "zh_hk", "zh"));
        // An unknown short name such as "fr" falls back to the base language "zh", which gives the
        // simplified title.
        assertEquals("钱包", MenuLocalization.title(0, "Menu", "fr", "zh"));
        // With 9 as the first argument and English, the given default comes back.
        assertEquals("Menu", MenuLocalization.title(9, "Menu", "en", "en"));
    }
}
