// Replacement for ActiveAndroid (not served): a select or delete on one model's table, with SQL clauses as given.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause) {
        where = clause;
        return this;
    }

    public From orderBy(String clause) {
        orderBy = clause;
        return this;
    }

    /** The selected rows as new instances; a delete runs and returns null. */
    public <T extends Model> List<T> execute() {
        String table = ActiveAndroid.table(type);
        if (delete) {
            ActiveAndroid.db().delete(table, where, null);
            return null;
        }
        return query(table, null);
    }

    /** The first selected row, or null when none. */
    public <T extends Model> T executeSingle() {
        List<T> list = query(ActiveAndroid.table(type), "1");
        return list.isEmpty() ? null : list.get(0);
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> query(String table, String limit) {
        ArrayList<T> list = new ArrayList<>();
        try (Cursor c = ActiveAndroid.db().query(table, null, where, null, null, null, orderBy, limit)) {
            while (c.moveToNext()) list.add((T) ActiveAndroid.read(type, c));
        }
        return list;
    }
}
