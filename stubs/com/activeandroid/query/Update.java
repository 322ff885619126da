// Replacement for ActiveAndroid (not served): UPDATE of one model's table, with the set and where clauses as given.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

public final class Update {
    private final Class<? extends Model> type;
    private String set;
    private String where;

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    public Update set(String clause) {
        set = clause;
        return this;
    }

    public Update where(String clause) {
        where = clause;
        return this;
    }

    public void execute() {
        String table = ActiveAndroid.table(type);
        ActiveAndroid.db().execSQL("UPDATE " + table + " SET " + set + (where == null ? "" : " WHERE " + where));
    }
}
