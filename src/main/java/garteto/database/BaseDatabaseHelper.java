package garteto.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * An SQLiteOpenHelper that opens either its database file or, when storage can't be used, an
 * in-memory database with the same tables (created through onCreate).
 */
public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {
    private SQLiteDatabase inMemoryDatabase;

    protected BaseDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    protected SQLiteDatabase openDatabase(boolean inMemory) {
        if (!inMemory) {
            return getWritableDatabase();
        }
        if (inMemoryDatabase == null || !inMemoryDatabase.isOpen()) {
            inMemoryDatabase = SQLiteDatabase.create(null);
            onCreate(inMemoryDatabase);
        }
        return inMemoryDatabase;
    }

    /**
     * Closes the open databases; the file keeps its rows for the next open.
     */
    protected void resetDatabase() {
        close();
        if (inMemoryDatabase != null) {
            inMemoryDatabase.close();
            inMemoryDatabase = null;
        }
    }
}
