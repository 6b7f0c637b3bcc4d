package com.nortaria.timetrackerlite.nortaria.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.AppUtils.CursorReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the attachments table: files attached to an owner, found by kind (the ordinal of an
 * AttachmentTarget.Kind) and aID (the owner's row id). Every call runs on the calling thread.
 */
public class AttachmentStore {

    /**
     * One attachment row. The type is the file's MIME type; SQLite keeps text put into the
     * INTEGER column atype as text.
     */
    public static class Attachment {
        private long id;
        private String name;
        private String type;
        private long size;
        private long date;
        private String uri;

        public Attachment(long id, String name, String type, long size, long date, String uri) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.size = size;
            this.date = date;
            this.uri = uri;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public long getSize() {
            return size;
        }

        public long getDate() {
            return date;
        }

        public String getUri() {
            return uri;
        }
    }

    /**
     * The owner's attachments, newest first. Empty when there are none or the read fails.
     */
    public static List<Attachment> getAttachments(int kind, long ownerId) {
        List<Attachment> attachments = new ArrayList<>();

        try {
            Cursor c = App.getDatabase().query("select * from attachments where kind = ? AND aID = ? " +
                            " order by adate DESC, _id DESC",
                    new String[]{Integer.toString(kind), Long.toString(ownerId)});

            if (c != null && c.moveToFirst()) {
                do {
                    attachments.add(new Attachment(
                            CursorReader.getLong(c, "_id"),
                            CursorReader.getString(c, "name"),
                            CursorReader.getString(c, "atype"),
                            CursorReader.getLong(c, "size"),
                            CursorReader.getLong(c, "adate"),
                            CursorReader.getString(c, "fileuri")));
                } while (c.moveToNext());
            }

            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            AppUtils.logError("AttachmentStore.getAttachments", e);
        }

        return attachments;
    }

    public static void addAttachment(String name, int kind, long ownerId, String type, long size,
                                     long date, String fileUri) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("kind", kind);
        values.put("aID", ownerId);
        values.put("atype", type);
        values.put("size", size);
        values.put("adate", date);
        values.put("fileuri", fileUri);

        try {
            App.getDatabase().insert("attachments", null, values);
        } catch (Exception e) {
            AppUtils.logError("AttachmentStore.addAttachment", e);
        }
    }

    public static void deleteAttachment(long id) {
        try {
            App.getDatabase().delete("attachments", " _id=? ",
                    new String[]{Long.toString(id)});
        } catch (Exception e) {
            AppUtils.logError("AttachmentStore.deleteAttachment", e);
        }
    }

    /**
     * Deletes every attachment of the owner, then tells the loader (if any) on the main thread that
     * its content changed.
     */
    public static void deleteAttachments(int kind, long ownerId, final Loader<?> loader) {
        try {
            App.getDatabase().delete("attachments", " kind=? AND aID=? ",
                    new String[]{Integer.toString(kind), Long.toString(ownerId)});
        } catch (Exception e) {
            AppUtils.logError("AttachmentStore.deleteAttachments", e);
        }

        if (loader != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loader.onContentChanged();
                }
            });
        }
    }
}
