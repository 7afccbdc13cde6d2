/*
 * Exercises the companion client against a test provider installed under a fixed package. Rows
 * inserted through the content resolver back each call, and each call returns a Bundle with a
 * success flag and either values or an error name. The package and resolver shadows let tests
 * remove the package or lock the user to reach the error paths. A link helper checks which URLs
 * the companion's activity would handle.
 */
package com.cydero.tophat.ogopogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserManager;

import companion.CompanionAppProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceShadows.Packages.class, DeviceShadows.Resolver.class})
public class ContentProviderClientTest {
    private static final String COMPANION = "com.example.companion";

    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packageManager = shadowOf(context.getPackageManager());

    @Before
    public void setUp() {
        CompanionAppProvider.install(packageManager::installPackage, COMPANION);
    }

    // Takes alternating column names and values, so an odd count runs off the end of the array.
    // Every value is stored as its String.valueOf text, so 7 becomes "7", and the table name
    // selects the provider path.
    private void insert(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        context.getContentResolver().insert(Uri.parse("content://" + COMPANION + ".provider/" + table), values);
    }

    @Test
    public void companionCallsReturnTheCompanionsData() {
        insert("shared_values", "userId", 7, "sharedValueId", 1, "sharedInt", 12, "sharedString", "gold");
        // This row has the same sharedValueId but belongs to user 8, so a client for user 7 must
        // not see "other user".
        insert("shared_values", "userId", 8, "sharedValueId", 1, "sharedString", "other user");
        insert("sessions", "userId", 7, "startedAt", 100, "duration", 30);
        insert("sessions", "userId", 7, "startedAt", 200, "duration", 45);
        insert("messages", "userId", 7, "groupId", "g", "messageId", "m1", "messageCreatedAt", 1, "messageText", "hi");
        insert("messages", "userId", 7, "groupId", "g", "messageId", "m2", "messageCreatedAt", 2, "messageText", "yo",
                "read", 1);
        ContentProviderClient client = new ContentProviderClient(context, 7, COMPANION, true);

        assertEquals(CompanionAppProvider.DATABASE_VERSION, client.getDatabaseVersion().getInt("version"));
        Bundle shared = client.getSharedString(1);
        assertTrue(shared.getBoolean("success"));
        assertEquals("gold", shared.getString("sharedString"));
        assertEquals(12, client.getSharedInt(1).getInt("sharedInt"));
        // With 150 as the bound, the session that started at 100 is left out and the one at 200
        // gives 45.
        assertEquals(45L, client.getSumOfSessionDurations(150).getLong("sumOfSessionDurations"));
        // m1 has no read column and m2 has read=1, so one unread message remains.
        assertEquals(1, client.getTotalUnreadCount().getInt("unreadCount"));
        // Group "g" reports "yo", the text of m2, which has the later creation time of 2.
        assertEquals("yo", client.getGroupInfo("g").getString("messageText"));

        Bundle installed = client.isAppInstalled();
        assertTrue(installed.getBoolean("success"));
        // The installed companion's version name ends in the database version, which ties the
        // installed package to the provider it serves.
        assertEquals("1.0." + CompanionAppProvider.DATABASE_VERSION, installed.getString("packageVersionName"));
        Bundle probe = client.probeProvider();
        assertTrue(probe.getBoolean("success"));
        assertEquals(COMPANION + ".provider", probe.getString("contentProviderAuthoritiesEnabled"));
    }

    @Test
    public void aMissingCompanionGivesErrorBundles() {
        // With the package removed no provider can be found, so data calls report
        // CannotFindTransport.
        packageManager.deletePackage(COMPANION);
        ContentProviderClient client = new ContentProviderClient(context, 7, COMPANION, false);

        Bundle call = client.getTotalUnreadCount();
        assertFalse(call.getBoolean("success"));
        assertEquals("CannotFindTransport", call.getString("error"));
        // Error bundles also carry device details, such as the profile flag, next to the error
        // name.
        assertTrue(call.containsKey("deviceInfo_isProfile"));

        Bundle installed = client.isAppInstalled();
        assertEquals("CompanionAppNotInstalled", installed.getString("error"));
        Bundle probe = client.probeProvider();
        assertFalse(probe.getBoolean("success"));
        assertEquals("CannotFindTransport", probe.getString("error"));
        assertFalse(probe.getBoolean("contentProviderClientAcquireSucceeded"));
    }

    @Test
    public void aLockedUserIsAnsweredWithoutCallingTheCompanion() {
        // Locking the user is enough to turn the call into a UserLocked error, while the package
        // and provider stay installed.
        shadowOf((UserManager) context.getSystemService(UserManager.class)).setUserUnlocked(false);
        Bundle call = new ContentProviderClient(context, 7, COMPANION, false).getDatabaseVersion();
        assertEquals("UserLocked", call.getString("error"));
    }

    @Test
    public void linksOpenInTheCompanionOnlyWhenItHandlesThem() {
        ComponentName linkActivity = new ComponentName(COMPANION, COMPANION + ".LinkActivity");
        packageManager.addActivityIfNotPresent(linkActivity);
        // The filter matches only https links to one host, with the DEFAULT and BROWSABLE
        // categories that a view intent from a link carries.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        filter.addDataAuthority("chat.example.com", null);
        packageManager.addIntentFilterForActivity(linkActivity, filter);
        AppLinkHelper helper = new AppLinkHelper(context, COMPANION, true);

        assertTrue(helper.wouldOpenInCompanionApp("https://chat.example.com/group/1"));
        assertFalse(helper.wouldOpenInCompanionApp("https://elsewhere.example.com/"));
        assertFalse(helper.wouldOpenInCompanionApp(""));
        // A helper with no companion package reports false even for a link that matches the
        // filter.
        assertFalse(new AppLinkHelper(context, null, false).wouldOpenInCompanionApp("https://chat.example.com/"));
    }
}
