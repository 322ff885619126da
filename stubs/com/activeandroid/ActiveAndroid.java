// Replacement for ActiveAndroid (not served): one SQLite database, tables made from @Table/@Column classes.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ActiveAndroid {
    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> created = ConcurrentHashMap.newKeySet();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        if (helper != null) return;
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "app.db", null, 1) {
            // Empty, so a table exists only once table() has run for its class. ActiveAndroid
            // itself creates the tables of all model classes when its database is first created.
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            // Empty as well, so no migration scripts run, unlike ActiveAndroid.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized void dispose() {
        if (helper != null) helper.close();
        helper = null;
        created.clear();
    }

    public static void beginTransaction() {
        db().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        db().setTransactionSuccessful();
    }

    public static void endTransaction() {
        db().endTransaction();
    }

    /** The database; used by Model and the query classes. */
    public static synchronized SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /** The table name of a model class, creating the table on first use (not under a lock: a writer may hold the database). */
    public static String table(Class<?> type) {
        String name = type.getAnnotation(Table.class).name();
        if (!created.contains(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(type)) {
                Class<?> t = f.getType();
                String kind = t == String.class ? "TEXT"
                        : t == Float.class || t == float.class || t == Double.class || t == double.class ? "REAL" : "INTEGER";
                sql.append(", ").append(f.getAnnotation(Column.class).name()).append(' ').append(kind);
            }
            db().execSQL(sql.append(')').toString());
            created.add(type);
        }
        return name;
    }

    static List<Field> columns(Class<?> type) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class)) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    /** A new instance of type filled from the cursor's current row; used by the query classes. */
    public static <T extends Model> T read(Class<T> type, Cursor c) {
        try {
            T item = type.getDeclaredConstructor().newInstance();
            item.id = c.getLong(c.getColumnIndexOrThrow("Id"));
            for (Field f : columns(type)) {
                int i = c.getColumnIndexOrThrow(f.getAnnotation(Column.class).name());
                Class<?> t = f.getType();
                if (c.isNull(i)) {
                    if (!t.isPrimitive()) f.set(item, null);
                } else if (t == String.class) f.set(item, c.getString(i));
                else if (t == Integer.class || t == int.class) f.set(item, c.getInt(i));
                else if (t == Long.class || t == long.class) f.set(item, c.getLong(i));
                else if (t == Boolean.class || t == boolean.class) f.set(item, c.getInt(i) != 0);
                else if (t == Float.class || t == float.class) f.set(item, c.getFloat(i));
                else if (t == Double.class || t == double.class) f.set(item, c.getDouble(i));
            }
            return item;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
