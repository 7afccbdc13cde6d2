/*
 * Stand-in for the device's contacts provider (authority "com.android.contacts"), which only a
 * device has. It keeps data rows (contact_id, lookup, display_name, mimetype, data1) in its own
 * SQLite database, takes them through insert on ContactsContract.Data.CONTENT_URI, and serves
 * Contacts.CONTENT_URI (with has_phone_number), Phone.CONTENT_URI and Email.CONTENT_URI from them.
 * install() hands the device's contacts package, with this provider, to the host's installer.
 */
package device.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class ContactsProvider extends ContentProvider {
    public static final String PACKAGE = "com.android.providers.contacts";

    private SQLiteDatabase db;

    /** Installs the contacts package as a device has it, e.g. install(shadowPackageManager::installPackage). */
    public static void install(Consumer<PackageInfo> packageInstaller) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.enabled = true;
        ProviderInfo provider = new ProviderInfo();
        provider.authority = ContactsContract.AUTHORITY;
        provider.name = ContactsProvider.class.getName();
        provider.packageName = PACKAGE;
        provider.applicationInfo = info.applicationInfo;
        provider.enabled = true;
        provider.exported = true;
        info.providers = new ProviderInfo[]{provider};
        packageInstaller.accept(info);
    }

    @Override
    public boolean onCreate() {
        // Rows live in an in-memory database and are lost with the provider, whereas the device
        // provider keeps them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT,"
                + " display_name TEXT, mimetype TEXT, data1 TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only Data.CONTENT_URI is taken, with contact_id and lookup stored as given, whereas the
        // device provider also accepts raw contacts and links data through raw_contact_id.
        if (!ContactsContract.Data.CONTENT_URI.equals(uri)) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow("data", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String source;
        List<String> args = new ArrayList<>();
        if (ContactsContract.Contacts.CONTENT_URI.equals(uri)) {
            source = "SELECT contact_id AS _id, lookup, display_name, MAX(mimetype = ?) AS has_phone_number"
                    + " FROM data GROUP BY contact_id";
            args.add(Phone.CONTENT_ITEM_TYPE);
        } else if (Phone.CONTENT_URI.equals(uri) || Email.CONTENT_URI.equals(uri)) {
            source = "SELECT * FROM data WHERE mimetype = ?";
            args.add(Phone.CONTENT_URI.equals(uri) ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE);
        } else if (ContactsContract.Data.CONTENT_URI.equals(uri)) {
            source = "SELECT * FROM data";
        } else {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        String columns = projection == null ? "*" : String.join(", ", projection);
        String sql = "SELECT " + columns + " FROM (" + source + ")"
                + (selection == null ? "" : " WHERE " + selection)
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder);
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return db.rawQuery(sql, args.toArray(new String[0]));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates and deletes throw here, whereas the device provider carries them out.
        throw new UnsupportedOperationException("Contacts are added through insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Contacts are added through insert");
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the device provider returns MIME types for its URIs.
        return null;
    }
}
