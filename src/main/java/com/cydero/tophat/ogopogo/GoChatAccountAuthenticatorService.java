/*
 * Exposes an account authenticator through a bound Service; the binder comes from the
 * authenticator created in onCreate. The authenticator declines interactive flows and answers
 * credential and feature queries with false. Its one working path is getAuthToken. It accepts the
 * caller if it runs under this app's own uid. Otherwise it maps the caller's uid to its packages,
 * hashes each package's signing certificates with SHA-256 and compares the colon-separated
 * uppercase hex against a fixed set. Only an accepted caller receives the token AccountManager
 * already has cached for that account and type.
 */
package com.cydero.tophat.ogopogo;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

public class GoChatAccountAuthenticatorService extends Service {
    private GoChatAccountAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        // Depends on onCreate having built the authenticator; the Service lifecycle runs onCreate
        // before onBind.
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new GoChatAccountAuthenticator(this);
    }

    public static class GoChatAccountAuthenticator extends AbstractAccountAuthenticator {
        private static final String TAG = "GoChatAuthenticator";
        private static final String ERROR_UNSUPPORTED =
                "GoChat authenticator does not support interactive account flows.";

        private final Context context;

        private static final Set<String> TRUSTED_SIGNING_FINGERPRINTS = new HashSet<>();

        static {
            // Trusted signing certificate SHA-256 fingerprints as uppercase hex with ':' separators.
            TRUSTED_SIGNING_FINGERPRINTS.add("C7:30:2F:2F:F4:07:5A:07:09:3B:5C:D3:17:A9:DC:C3:76:54:C0:BE:3B:1A:35:82:A9:EA:5F:1F:A7:EA:92:09");
            TRUSTED_SIGNING_FINGERPRINTS.add("F0:2E:E6:D7:E2:D8:45:9E:6E:A7:BB:84:03:0E:18:1B:B2:95:A9:FC:24:97:04:D3:2C:1F:B2:AF:F0:3B:22:21");
        }

        public GoChatAccountAuthenticator(Context context) {
            super(context);
            // Keeps the application context, which outlives the Service instance passed in.
            this.context = context.getApplicationContext();
        }

        private static Bundle createUnsupportedBundle() {
            Bundle bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ERROR_MESSAGE, ERROR_UNSUPPORTED);
            return bundle;
        }

        /**
         * From API 28, a package with multiple signers yields its current signers, and a single
         * signer yields its whole certificate history, so a package whose key was rotated matches
         * on any listed certificate. Returns null when the package is unknown or has no signing
         * info.
         */
        private static Signature[] getSignatures(PackageManager pm, String packageName) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                    if (pi.signingInfo == null) return null;
                    if (pi.signingInfo.hasMultipleSigners()) {
                        return pi.signingInfo.getApkContentsSigners();
                    } else {
                        return pi.signingInfo.getSigningCertificateHistory();
                    }
                } else {
                    @SuppressWarnings("deprecation")
                    PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                    return pi.signatures;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Package not found for signature check: " + packageName, e);
                return null;
            }
        }

        /**
         * One matching certificate is enough to accept the package.
         */
        private boolean hasAnyTrustedSignature(PackageManager pm, String packageName) {
            Signature[] sigs = getSignatures(pm, packageName);
            if (sigs == null) return false;
            for (Signature sig : sigs) {
                String fp = sha256Fingerprint(sig);
                if (fp != null && TRUSTED_SIGNING_FINGERPRINTS.contains(fp)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * -1 is the default used when the options carry no caller uid, and it is rejected. Several
         * packages can share one uid; the uid is accepted as soon as any one of them matches.
         */
        private boolean isCallerTrusted(int callerUid) {
            if (callerUid == -1) return false;
            // Callers running under this app's own UID are trusted.
            if (callerUid == android.os.Process.myUid()) return true;

            PackageManager pm = context.getPackageManager();
            String[] packages = pm.getPackagesForUid(callerUid);
            if (packages == null) return false;

            for (String packageName : packages) {
                if (hasAnyTrustedSignature(pm, packageName)) return true;
            }
            return false;
        }


        /**
         * A 32-byte digest becomes 32 two-digit pairs joined by 31 colons, 95 characters in all,
         * which equals the 32*3-1 capacity. Uppercase %02X is needed because set membership is an
         * exact string comparison, so lowercase hex would never match. Returns null if hashing
         * fails, and the caller then skips that signature.
         */
        private static String sha256Fingerprint(Signature sig) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] digest = md.digest(sig.toByteArray());
                StringBuilder sb = new StringBuilder(digest.length * 3 - 1);
                for (int i = 0; i < digest.length; i++) {
                    if (i > 0) sb.append(':');
                    sb.append(String.format("%02X", digest[i]));
                }
                return sb.toString();
            } catch (Exception e) {
                Log.e(TAG, "Failed to compute signature fingerprint", e);
                return null;
            }
        }


        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response,
                                 String accountType,
                                 String authTokenType,
                                 String[] requiredFeatures,
                                 Bundle options) {
            // The returned Bundle holds only an error message and no account.
            return createUnsupportedBundle();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                         Account account,
                                         Bundle options) {
            Bundle bundle = new Bundle();
            // Credentials are never confirmed, whatever account is asked about.
            bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return bundle;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Property editing is not offered; the exception is thrown to AccountManager's caller.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response,
                                   Account account,
                                   String authTokenType,
                                   Bundle options) {
            // AccountManager puts the caller's uid into the options for getAuthToken; this is the
            // only input the acceptance check uses.
            int callerUid = options.getInt(AccountManager.KEY_CALLER_UID, -1);
            if (!isCallerTrusted(callerUid)) {
                Log.w(TAG, "Rejected getAuthToken from untrusted caller uid=" + callerUid);

                Bundle err = new Bundle();
                // A rejected caller gets an error code and message and no account fields.
                err.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_REQUEST);
                err.putString(AccountManager.KEY_ERROR_MESSAGE, "Caller signature is not trusted.");
                return err;
            }

            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);

            AccountManager accountManager = AccountManager.get(context);
            // peekAuthToken only reads a token already cached for this account and type. When none
            // exists, the result carries just the account name and type, with no token.
            String token = accountManager.peekAuthToken(account, authTokenType);
            if (!TextUtils.isEmpty(token)) {
                result.putString(AccountManager.KEY_AUTHTOKEN, token);
            }
            return result;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            // The token type string doubles as its own display label.
            return authTokenType;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response,
                                  Account account,
                                  String[] features) {
            Bundle result = new Bundle();
            // No feature is reported as supported, whatever is asked.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                        Account account,
                                        String authTokenType,
                                        Bundle options) {
            // Declined the same way as addAccount.
            return createUnsupportedBundle();
        }
    }
}
