// Replacement for ActiveAndroid (not served): base of the @Table entities; save() writes the @Column fields.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public abstract class Model {
    /** Row id; null until the first save. */
    Long id;

    /** Inserts the row, or updates it by id (inserting again if it was deleted meanwhile). */
    public final void save() {
        String table = ActiveAndroid.table(getClass());
        SQLiteDatabase db = ActiveAndroid.db();
        ContentValues values = new ContentValues();
        try {
            for (Field f : ActiveAndroid.columns(getClass())) {
                String name = f.getAnnotation(Column.class).name();
                Object v = f.get(this);
                if (v == null) values.putNull(name);
                else if (v instanceof Boolean) values.put(name, (Boolean) v ? 1 : 0);
                else if (v instanceof Integer) values.put(name, (Integer) v);
                else if (v instanceof Long) values.put(name, (Long) v);
                else if (v instanceof Float) values.put(name, (Float) v);
                else if (v instanceof Double) values.put(name, (Double) v);
                else values.put(name, v.toString());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (id != null && db.update(table, values, "Id=?", new String[]{id.toString()}) > 0) return;
        if (id != null) values.put("Id", id);
        id = db.insertOrThrow(table, null, values);
    }
}
