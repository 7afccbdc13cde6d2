/*
 * Stand-in for the companion chat app and its content provider (authority "<companion>.provider"),
 * another app that this host does not have. It keeps its own data in SQLite: rows inserted into
 * content://<companion>.provider/<table> for the tables shared_values, sessions and messages. It
 * answers the methods of the companion contract that ContentProviderClient calls from that data,
 * for the userId of each request. install() hands the companion package, with this provider, to
 * the host's installer.
 */
package companion;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.function.Consumer;

public class CompanionAppProvider extends ContentProvider {
    public static final int DATABASE_VERSION = 3;

    private SQLiteDatabase db;

    /** Installs the companion as a device has it, e.g. install(shadowPackageManager::installPackage, pkg). */
    public static void install(Consumer<PackageInfo> packageInstaller, String companionPackage) {
        PackageInfo info = new PackageInfo();
        info.packageName = companionPackage;
        info.versionName = "1.0." + DATABASE_VERSION;
        info.setLongVersionCode(DATABASE_VERSION);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = companionPackage;
        info.applicationInfo.enabled = true;
        ProviderInfo provider = new ProviderInfo();
        provider.authority = companionPackage + ".provider";
        provider.name = CompanionAppProvider.class.getName();
        provider.packageName = companionPackage;
        provider.applicationInfo = info.applicationInfo;
        provider.enabled = true;
        provider.exported = true;
        info.providers = new ProviderInfo[]{provider};
        packageInstaller.accept(info);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE shared_values (userId INTEGER, sharedValueId INTEGER, sharedInt INTEGER,"
                + " sharedString TEXT)");
        db.execSQL("CREATE TABLE sessions (userId INTEGER, startedAt INTEGER, duration INTEGER)");
        db.execSQL("CREATE TABLE messages (userId INTEGER, groupId TEXT, messageId TEXT, messageCreatedBy TEXT,"
                + " messageCreatedAt INTEGER, messageType TEXT, messageText TEXT, read INTEGER DEFAULT 0)");
        db.setVersion(DATABASE_VERSION);
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getLastPathSegment();
        if (!Arrays.asList("shared_values", "sessions", "messages").contains(table)) {
            throw new IllegalArgumentException("Unknown table: " + table);
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        String userId = String.valueOf(extras.getInt("userId"));
        Bundle out = new Bundle();
        switch (method) {
            case "getDatabaseVersion":
                out.putInt("version", db.getVersion());
                break;
            case "getSharedInt":
            case "getSharedString":
                String column = method.equals("getSharedInt") ? "sharedInt" : "sharedString";
                try (Cursor c = db.rawQuery("SELECT " + column + " FROM shared_values WHERE userId = ?"
                        + " AND sharedValueId = ?", new String[]{userId, String.valueOf(extras.getInt("sharedValueId"))})) {
                    if (c.moveToFirst() && !c.isNull(0)) {
                        if (column.equals("sharedInt")) {
                            out.putInt(column, c.getInt(0));
                        } else {
                            out.putString(column, c.getString(0));
                        }
                    }
                }
                break;
            case "getGroupInfo":
                try (Cursor c = db.rawQuery("SELECT messageId, messageCreatedBy, messageCreatedAt, messageType,"
                        + " messageText FROM messages WHERE userId = ? AND groupId = ?"
                        + " ORDER BY messageCreatedAt DESC LIMIT 1", new String[]{userId, extras.getString("groupId")})) {
                    if (c.moveToFirst()) {
                        out.putString("messageId", c.getString(0));
                        out.putString("messageCreatedBy", c.getString(1));
                        out.putLong("messageCreatedAt", c.getLong(2));
                        out.putString("messageType", c.getString(3));
                        out.putString("messageText", c.getString(4));
                    }
                }
                break;
            case "getSumOfSessionDurations":
                out.putLong("sumOfSessionDurations", longOf("SELECT TOTAL(duration) FROM sessions"
                        + " WHERE userId = ? AND startedAt >= ?", userId, String.valueOf(extras.getLong("sinceTimestamp"))));
                break;
            case "getTotalUnreadCount":
                out.putInt("unreadCount", (int) longOf("SELECT COUNT(*) FROM messages WHERE userId = ? AND read = 0", userId));
                break;
            default:
                return super.call(method, arg, extras);
        }
        out.putBoolean("success", true);
        return out;
    }

    private long longOf(String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
