/*
 * Exercises the account bridge and its authenticator service under Robolectric. Values put through
 * the bridge become auth tokens of one account of the app's account type, and are then read back,
 * deleted and cleared. The authenticator, bound the way the account service binds it, answers
 * getAuthToken according to the caller uid. The helpers read the one-slot result array right after
 * each authenticator call returns, so they depend on the authenticator answering before that call
 * returns.
 */
package com.cydero.tophat.ogopogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoChatAccountTest {
    /**
     * Passed to the bridge as its second argument; no package by this name is installed in these
     * tests.
     */
    private static final String COMPANION = "com.example.companion";
    /**
     * setUp checks this against the app's resource string, so a changed account type fails every
     * test at once instead of deep inside the assertions.
     */
    private static final String TYPE = "com.cydero.monopolygo.account";

    private final Application context = RuntimeEnvironment.getApplication();
    private final AccountManager accounts = AccountManager.get(context);
    /**
     * One bridge built with the test's application serves all steps of a test, so its writes are
     * visible through the AccountManager field.
     */
    private final GoChatAccountManagerBridge bridge = new GoChatAccountManagerBridge(context, COMPANION, true);

    @Before
    public void setUp() {
        assertEquals(TYPE, context.getString(com.cydero.monopolygo.R.string.gochat_account_type));
    }

    @Test
    public void aSharedValueIsStoredAndReadBackThroughTheAccounts() {
        // Traced: value "abc" under key "device-token" is stored as the auth token
        // "device-token::abc" of an account named after the display name "Ann", and getSharedValue
        // returns it without the key prefix.
        assertTrue(bridge.putSharedValue("u1", "Ann", "device-token", "abc"));
        Account account = accounts.getAccountsByType(TYPE)[0];
        assertEquals("Ann", account.name);
        assertEquals("device-token::abc", accounts.peekAuthToken(account, "device-token"));
        assertEquals("abc", bridge.getSharedValue("u1", "device-token"));

        // Deleting the key leaves the account in place; only clearAllAccounts removes it, after
        // which no account of the type remains.
        assertTrue(bridge.deleteSharedValue("u1", "device-token"));
        assertNull(bridge.getSharedValue("u1", "device-token"));
        assertTrue(bridge.clearAllAccounts());
        assertEquals(0, accounts.getAccountsByType(TYPE).length);
    }

    @Test
    public void onlyTheLatestUsersAccountIsKeptAndBadRequestsAreRefused() {
        assertTrue(bridge.putSharedValue("u1", "Ann", "social-user-id", "1"));
        // A second user replaces the first instead of adding an account, and an empty display name
        // makes the user id "u2" the account name, so u1's value is gone.
        assertTrue(bridge.putSharedValue("u2", "", "social-user-id", "2"));
        assertEquals(1, accounts.getAccountsByType(TYPE).length);
        assertEquals("u2", accounts.getAccountsByType(TYPE)[0].name);
        assertNull(bridge.getSharedValue("u1", "social-user-id"));
        assertEquals("2", bridge.getSharedValue("u2", "social-user-id"));

        // Refused in turn: the key "password" (only device-token and social-user-id are accepted
        // here), an empty user id and an empty value; none leaves a token. Deleting for the
        // unknown user "u3" still reports true.
        assertFalse(bridge.putSharedValue("u2", "Bob", "password", "x"));
        assertFalse(bridge.putSharedValue("", "Bob", "device-token", "x"));
        assertFalse(bridge.putSharedValue("u2", "Bob", "device-token", ""));
        assertNull(bridge.getSharedValue("u2", "device-token"));
        assertTrue(bridge.deleteSharedValue("u3", "device-token"));

        // An accepted put with a display name renames the existing account from "u2" to "Bob".
        assertTrue(bridge.putSharedValue("u2", "Bob", "device-token", "t"));
        assertEquals("Bob", accounts.getAccountsByType(TYPE)[0].name);
        assertEquals("t", bridge.getSharedValue("u2", "device-token"));
    }

    @Test
    public void aNewDisplayNameKeepsTheValuesStoredUnderOtherKeys() {
        // Renaming from "Ann" to "Annie" must carry the earlier device-token over, so both keys
        // read back from the renamed account.
        assertTrue(bridge.putSharedValue("u1", "Ann", "device-token", "abc"));
        assertTrue(bridge.putSharedValue("u1", "Annie", "social-user-id", "1"));
        assertEquals("Annie", accounts.getAccountsByType(TYPE)[0].name);
        assertEquals("abc", bridge.getSharedValue("u1", "device-token"));
        assertEquals("1", bridge.getSharedValue("u1", "social-user-id"));
    }

    /**
     * A one-slot array, because the anonymous response below can only write through a final
     * reference; each onResult overwrites the previous answer.
     */
    private final Bundle[] result = new Bundle[1];
    /**
     * Only onResult records anything: refusals also arrive through onResult, as a bundle holding
     * KEY_ERROR_CODE or KEY_ERROR_MESSAGE, and that is what the assertions read.
     */
    private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
        @Override
        public void onResult(Bundle value) {
            result[0] = value;
        }

        @Override
        public void onRequestContinued() {}

        @Override
        public void onError(int errorCode, String errorMessage) {}
    };

    /** The authenticator as the system's account service binds it. */
    private IAccountAuthenticator bind() {
        // The app is granted ACCOUNT_MANAGER before a new service instance is built and bound with
        // the authenticator intent on each call.
        shadowOf(context).grantPermissions("android.permission.ACCOUNT_MANAGER");
        GoChatAccountAuthenticatorService service =
                Robolectric.buildService(GoChatAccountAuthenticatorService.class).create().get();
        return IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    /**
     * KEY_CALLER_UID in the options tells the authenticator which uid asks; the method returns
     * whatever onResult stored during the call.
     */
    private Bundle getAuthToken(Account account, int callerUid) throws Exception {
        Bundle options = new Bundle();
        options.putInt(AccountManager.KEY_CALLER_UID, callerUid);
        bind().getAuthToken(response, account, "device-token", options);
        return result[0];
    }

    @Test
    public void theAuthenticatorHandsTheTokenOnlyToTrustedCallers() throws Exception {
        bridge.putSharedValue("u1", "Ann", "device-token", "abc");
        Account account = accounts.getAccountsByType(TYPE)[0];

        // The app's own uid receives the full stored token text.
        assertEquals("device-token::abc", getAuthToken(account, Process.myUid()).getString(AccountManager.KEY_AUTHTOKEN));

        // The next uid is mapped to a newly installed package whose signature differs from the
        // app's; that caller gets ERROR_CODE_BAD_REQUEST and no token.
        int otherUid = Process.myUid() + 1;
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.untrusted";
        other.signatures = new Signature[]{new Signature("30820122")};
        shadowOf(context.getPackageManager()).installPackage(other);
        shadowOf(context.getPackageManager()).setPackagesForUid(otherUid, other.packageName);
        Bundle refused = getAuthToken(account, otherUid);
        assertEquals(AccountManager.ERROR_CODE_BAD_REQUEST, refused.getInt(AccountManager.KEY_ERROR_CODE));
        assertFalse(refused.containsKey(AccountManager.KEY_AUTHTOKEN));
        // Uid -1 has no package at all and also gets no token.
        assertFalse(getAuthToken(account, -1).containsKey(AccountManager.KEY_AUTHTOKEN));

        // Interactive account creation is answered with an error message rather than a result.
        bind().addAccount(response, TYPE, null, null, new Bundle());
        assertEquals("GoChat authenticator does not support interactive account flows.",
                result[0].getString(AccountManager.KEY_ERROR_MESSAGE));
    }
}
