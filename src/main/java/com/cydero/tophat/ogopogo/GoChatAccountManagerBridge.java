/*
 * Stores short string values for one user in Android's AccountManager so that a companion package
 * can read them. Each value is saved as an auth token on an account of this app's own type, named
 * by one of a fixed set of keys and prefixed with that key. putSharedValue creates or updates the
 * user's account before writing and removes accounts that belong to other users. Reads and deletes
 * only look the account up and never create one. An account is identified by its stored user id,
 * or by its name when no id is stored, and a change of display name renames or recreates the
 * account.
 */
package com.cydero.tophat.ogopogo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GoChatAccountManagerBridge {

  private static final String TAG = "GoChatAccountManager";
  private static final String USER_ID_USER_DATA_KEY = "user_id";
  private static final String DISPLAY_NAME_USER_DATA_KEY = "display_name";

  /**
   * The public methods accept only these keys, and recreateAccountWithDisplayName copies exactly
   * these tokens to the new account, so a key added here is both allowed and carried across a
   * recreation.
   */
  private static final Set<String> SUPPORTED_KEYS =
      new HashSet<>(
          Arrays.asList(
              "social-access-token",
              "device-token",
              "social-referrer",
              "deferred-deeplink",
              "social-group-id",
              "social-user-id"));

  private final Context context;
  private final AccountManager accountManager;
  private final boolean enableDebugLogging;
  /**
   * Package that is made able to see each managed account on Android O and later; see
   * ensureVisibility.
   */
  private final String companionAppId;

  public GoChatAccountManagerBridge(
      Context context, String companionAppId, boolean enableDebugLogging) {
    // The application context is kept because it outlives any activity passed in, and its package
    // name also forms the account type.
    this.context = context.getApplicationContext();
    this.accountManager = AccountManager.get(this.context);
    this.companionAppId = companionAppId;
    this.enableDebugLogging = enableDebugLogging;
  }

  /**
   * Returns false for an empty user id, an unsupported key, an empty value, a failed account
   * creation or any exception; otherwise stores the value wrapped with its key.
   */
  public boolean putSharedValue(String userId, String displayName, String key, String value) {
    if (!isValidRequest(userId, key)) {
      return false;
    }

    if (TextUtils.isEmpty(value)) {
      return false;
    }

    try {
      final Account account = ensureAccount(userId, displayName);
      if (account == null) {
        return false;
      }

      accountManager.setAuthToken(account, key, wrapValue(key, value));
      ensureVisibility(account);
      logDebug("Stored authenticator value for key=" + key + " accountType=" + account.type);
      return true;
    } catch (Exception e) {
      Log.e(TAG, "Failed to put shared value for key=" + key, e);
      return false;
    }
  }

  /**
   * Returns null for an invalid request, a user with no account, a missing token, a token without
   * this key's prefix, or any exception.
   */
  public String getSharedValue(String userId, String key) {
    if (!isValidRequest(userId, key)) {
      return null;
    }

    try {
      final Account account = findAccount(userId, getManagedAccountType());
      if (account == null) {
        logDebug("No account found for userId=" + userId + " key=" + key);
        return null;
      }

      final String authToken = accountManager.peekAuthToken(account, key);
      final String value = unwrapValue(key, authToken);
      logDebug(
          "Read authenticator value for key="
              + key
              + " accountType="
              + account.type
              + " foundValue="
              + (value != null));
      return value;
    } catch (Exception e) {
      Log.e(TAG, "Failed to get shared value for key=" + key, e);
      return null;
    }
  }

  public boolean deleteSharedValue(String userId, String key) {
    if (!isValidRequest(userId, key)) {
      return false;
    }

    try {
      final Account account = findAccount(userId, getManagedAccountType());
      if (account == null) {
        // A missing account counts as success, since there is nothing to delete.
        return true;
      }

      // The existing token is invalidated first and then set to null for this key; an empty token
      // skips the invalidate step.
      final String existingToken = accountManager.peekAuthToken(account, key);
      if (!TextUtils.isEmpty(existingToken)) {
        accountManager.invalidateAuthToken(account.type, existingToken);
      }
      accountManager.setAuthToken(account, key, null);
      logDebug("Deleted authenticator value for key=" + key + " accountType=" + account.type);
      return true;
    } catch (Exception e) {
      Log.e(TAG, "Failed to delete shared value for key=" + key, e);
      return false;
    }
  }

  /**
   * success &= lets the loop go on after a failed removal while keeping the result false; an
   * exception while listing accounts also makes the result false.
   */
  public boolean clearAllAccounts() {
    final String accountType = getManagedAccountType();
    boolean success = true;
    try {
      for (Account account : accountManager.getAccountsByType(accountType)) {
        success &= removeAccount(account);
      }
    } catch (Exception e) {
      success = false;
      Log.e(TAG, "Failed to clear accounts for type=" + accountType, e);
    }
    logDebug("Cleared all managed authenticator accounts. Success=" + success);
    return success;
  }

  /**
   * Returns the user's account, creating it when absent, or null when creation fails and no
   * account for the user turns up.
   */
  private Account ensureAccount(String userId, String requestedDisplayName) {
    final String accountType = getManagedAccountType();
    Account account = findAccount(userId, accountType);
    // The name is resolved before other users' accounts are pruned, so an existing account name
    // can still be reused as the display name.
    final String displayName = getResolvedDisplayName(account, userId, requestedDisplayName);

    // Only one managed account is kept: drop accounts belonging to other users.
    for (Account existingAccount : accountManager.getAccountsByType(accountType)) {
      if (!userId.equals(getAccountUserId(existingAccount))) {
        removeAccount(existingAccount);
      }
    }

    if (account != null) {
      Account updatedAccount = updateAccountMetadata(account, userId, displayName);
      ensureVisibility(updatedAccount);
      return updatedAccount;
    }

    // The account name is the display name, and the user id is kept in user data.
    account = new Account(displayName, accountType);
    final boolean created = accountManager.addAccountExplicitly(account, null, null);
    // The lookup is repeated after the add so that, if the add failed, an account already matching
    // the user id is used; null is returned only when neither exists.
    final Account existingAccount = findAccount(userId, accountType);
    if (!created && existingAccount == null) {
      Log.e(TAG, "Failed to add account for userId=" + userId + " accountType=" + accountType);
      return null;
    }

    account = existingAccount != null ? existingAccount : account;
    accountManager.setUserData(account, USER_ID_USER_DATA_KEY, userId);
    accountManager.setUserData(account, DISPLAY_NAME_USER_DATA_KEY, displayName);
    logDebug("Created authenticator account for userId=" + userId + " accountType=" + accountType);

    ensureVisibility(account);
    return account;
  }

  private void ensureVisibility(Account account) {
    // setAccountVisibility exists only from API 26 (Android O), so earlier versions return without
    // change.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    try {
      accountManager.setAccountVisibility(account, companionAppId, AccountManager.VISIBILITY_VISIBLE);
    } catch (Exception e) {
      Log.e(TAG, "Failed to set account visibility for package=" + companionAppId, e);
    }
  }

  private Account findAccount(String userId, String accountType) {
    // The first match wins, in the order getAccountsByType returns accounts.
    for (Account account : accountManager.getAccountsByType(accountType)) {
      if (userId.equals(getAccountUserId(account))) {
        return account;
      }
    }
    return null;
  }

  private String getAccountUserId(Account account) {
    final String userData = accountManager.getUserData(account, USER_ID_USER_DATA_KEY);
    // Missing or empty user data falls back to the name, so an account named "u1" with no stored
    // id matches user id "u1".
    return !TextUtils.isEmpty(userData) ? userData : account.name;
  }

  private String getManagedAccountType() {
    // For example, package com.example.app gives the type com.example.app.account.
    return context.getPackageName() + ".account";
  }

  /**
   * Returns the account to use from now on, which is a different object when the account was
   * renamed or recreated.
   */
  private Account updateAccountMetadata(Account account, String userId, String displayName) {
    accountManager.setUserData(account, USER_ID_USER_DATA_KEY, userId);

    final String existingDisplayName =
        accountManager.getUserData(account, DISPLAY_NAME_USER_DATA_KEY);
    // Nothing more is written when both the account name and the stored display name already
    // match.
    if (displayName.equals(account.name) && displayName.equals(existingDisplayName)) {
      return account;
    }

    accountManager.setUserData(account, DISPLAY_NAME_USER_DATA_KEY, displayName);

    // If only the stored display name differed, the write above is enough and the same account is
    // returned.
    if (!displayName.equals(account.name)) {
      try {
        final AccountManagerFuture<Account> future =
            accountManager.renameAccount(account, displayName, null, null);
        // getResult blocks until the rename finishes or throws.
        final Account renamedAccount = future.getResult();
        if (renamedAccount != null) {
          accountManager.setUserData(renamedAccount, USER_ID_USER_DATA_KEY, userId);
          accountManager.setUserData(renamedAccount, DISPLAY_NAME_USER_DATA_KEY, displayName);
          logDebug(
              "Renamed authenticator account for userId="
                  + userId
                  + " to displayName="
                  + displayName);
          return renamedAccount;
        }
      } catch (Exception e) {
        Log.e(
            TAG, "Failed to rename account for userId=" + userId + " to displayName=" + displayName,
            e);
      }

      logDebug(
          "Falling back to recreating authenticator account for userId="
              + userId
              + " after renameAccount failed.");
      // Reached when the rename throws or yields null.
      return recreateAccountWithDisplayName(account, userId, displayName);
    }

    return account;
  }

  private Account recreateAccountWithDisplayName(
      Account account, String userId, String displayName) {
    // The stored values are read before removal and put on the new account, so none is lost. If
    // removal fails, the old account is returned unchanged and keeps its stored values.
    final Map<String, String> storedValues = new HashMap<>();
    for (String key : SUPPORTED_KEYS) {
      storedValues.put(key, accountManager.peekAuthToken(account, key));
    }
    if (!removeAccount(account)) {
      Log.e(
          TAG,
          "Failed to recreate account for userId=" + userId + " because removal failed.");
      return account;
    }

    final Account recreatedAccount = new Account(displayName, account.type);
    final boolean created = accountManager.addAccountExplicitly(recreatedAccount, null, null);
    if (!created) {
      Log.e(
          TAG,
          "Failed to recreate account for userId=" + userId + " with displayName=" + displayName);
      return account;
    }

    accountManager.setUserData(recreatedAccount, USER_ID_USER_DATA_KEY, userId);
    accountManager.setUserData(recreatedAccount, DISPLAY_NAME_USER_DATA_KEY, displayName);
    for (Map.Entry<String, String> storedValue : storedValues.entrySet()) {
      // A null entry is a key the old account never held, so it is not copied.
      if (storedValue.getValue() != null) {
        accountManager.setAuthToken(recreatedAccount, storedValue.getKey(), storedValue.getValue());
      }
    }
    return recreatedAccount;
  }

  private boolean removeAccount(Account account) {
    try {
      return accountManager.removeAccountExplicitly(account);
    } catch (Exception e) {
      Log.e(
          TAG, "Failed to remove account " + account.name + " of type " + account.type, e);
      return false;
    }
  }

  /**
   * userId is checked before the key, so an empty user id is logged as such even when the key is
   * also unsupported.
   */
  private boolean isValidRequest(String userId, String key) {
    if (TextUtils.isEmpty(userId)) {
      logDebug("Ignoring request because userId is empty for key=" + key);
      return false;
    }

    if (!SUPPORTED_KEYS.contains(key)) {
      logDebug("Ignoring unsupported shared value key=" + key);
      return false;
    }

    return true;
  }

  /**
   * For example, an empty requested name with an existing account named "u1" keeps "u1", and with
   * no account the user id is used.
   */
  private static String getResolvedDisplayName(Account account, String userId, String displayName) {
    if (!TextUtils.isEmpty(displayName)) {
      return displayName;
    }

    return account != null && !TextUtils.isEmpty(account.name) ? account.name : userId;
  }

  // Stored tokens are prefixed with their key so a value can be checked against the key it was saved under.
  private static String wrapValue(String key, String value) {
    // For example, key "device-token" and value "abc" give "device-token::abc".
    return key + "::" + value;
  }

  private static String unwrapValue(String key, String value) {
    if (TextUtils.isEmpty(value)) {
      return null;
    }
    final String prefix = key + "::";
    // With the same example, key "device-token" returns "abc", while a token stored under another
    // key's prefix returns null.
    return value.startsWith(prefix) ? value.substring(prefix.length()) : null;
  }

  /**
   * Debug messages appear only when the constructor flag is set, whereas Log.e errors are always
   * written.
   */
  private void logDebug(String message) {
    if (enableDebugLogging) {
      Log.d(TAG, message);
    }
  }
}
