package com.nortaria.timetrackerlite.nortaria.data;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Builds a where clause and its bind arguments from the ids in a filter bundle. Every argument
 * name whose long value in the bundle is non-zero adds "column = ?" for its column.
 */
public class FilterQuery {

    private String selection;
    private String[] args;

    /**
     * @param args          the filter bundle
     * @param argNames      keys of long values in args
     * @param columnNames   the column compared with each key, in the same order
     * @param extraArgSlots empty slots added after the filter values, for the caller to fill
     */
    public FilterQuery(Bundle args, String[] argNames, String[] columnNames, int extraArgSlots) {
        StringBuilder where = new StringBuilder();
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < argNames.length; i++) {
            long value = args.getLong(argNames[i], 0);
            if (value != 0) {
                where.append(values.isEmpty() ? " where " : " AND ");
                where.append(columnNames[i]).append(" = ?");
                values.add(Long.toString(value));
            }
        }
        selection = values.isEmpty() ? "" : where.append(" ").toString();
        this.args = new String[values.size() + extraArgSlots];
        for (int i = 0; i < values.size(); i++) {
            this.args[i] = values.get(i);
        }
    }

    /**
     * "" without a filter, otherwise for example " where j.clientId = ? AND j.projectId = ? ".
     */
    public String getSelection() {
        return selection;
    }

    /**
     * The filter values followed by the extra slots.
     */
    public String[] getArgs() {
        return args;
    }
}
