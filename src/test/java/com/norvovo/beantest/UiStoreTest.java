/*
 * Runs UiStore against Robolectric's SQLite. It checks the upgrade of a hand-built version-1 notes
 * table, the upsert of a repeated final transcript, and the note-flag and edit rules. Each test
 * opens its own UiStore in try-with-resources.
 */
package com.norvovo.beantest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void upgradeFromVersion1AddsCategoriesAndNoteFlags() {
        // UiStore must open this same database name for the upgrade path to run on the old table.
        File path = app.getDatabasePath("norvovo-ui-v1.db");
        // The databases directory may not exist yet in a fresh environment, and opening the file
        // would fail without it.
        path.getParentFile().mkdirs();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null)) {
            old.execSQL("CREATE TABLE notes(id INTEGER PRIMARY KEY AUTOINCREMENT,text TEXT NOT NULL,stamp INTEGER NOT NULL,due INTEGER DEFAULT 0,done INTEGER DEFAULT 0,notified INTEGER DEFAULT 0,sid TEXT DEFAULT '',uid TEXT DEFAULT '')");
            old.execSQL("INSERT INTO notes(text,stamp) VALUES('旧标记',1)");
            // Marking the file as version 1 makes UiStore's open treat it as an older schema to
            // upgrade.
            old.setVersion(1);
        }
        try (UiStore store = new UiStore(app)) {
            // A session with no stored category reads as other; the set below must then read back
            // as work.
            assertEquals("other", store.category("s1"));
            store.category("s1", "work");
            assertEquals("work", store.category("s1"));
            // Id 1 is the single row inserted above; after the upgrade it has pinned and deleted
            // columns, with deleted defaulting to 0.
            store.noteFlag(1, "pinned", 1);
            JSONObject note = store.rows("SELECT * FROM notes").get(0);
            assertEquals("旧标记 1 0", note.optString("text") + " " + note.optLong("pinned") + " " + note.optLong("deleted"));
        }
    }

    @Test public void transcriptUpsertKeepsFirstStampAndEmotion() throws Exception {
        try (UiStore store = new UiStore(app)) {
            JSONObject first = new JSONObject().put("is_final", true).put("source", "bean_live").put("session_id", "s")
                    .put("utterance_id", "u").put("text", "你好").put("received_at_ms", 1000);
            store.transcript(first);
            // The emotion is attached to the sentence by its session and utterance ids.
            store.emotion(new JSONObject().put("session_id", "s").put("utterance_id", "u").put("emotion", "开心"));
            // A copy with the same ids but new text and a later time must update the one row: the
            // text changes while the first stamp (1000) and the emotion stay.
            store.transcript(new JSONObject(first.toString()).put("text", "你好呀").put("received_at_ms", 5000));
            JSONObject row = store.rows("SELECT * FROM sentences").get(0);
            assertEquals("你好呀 1000 开心", row.optString("text") + " " + row.optLong("stamp") + " " + row.optString("emotion"));
        }
    }

    @Test public void noteFlagRefusesOtherColumnsAndEditClearsNotified() {
        try (UiStore store = new UiStore(app)) {
            long id = store.addNote("复诊", 5000, "", "");
            // done is not a column noteFlag accepts; it is changed only through done().
            assertThrows(IllegalArgumentException.class, () -> store.noteFlag(id, "done", 1));
            store.notified(id);
            // The edit replaces text and due and must reset notified to 0, leaving done at 0.
            store.editNote(id, "复诊改期", 9000);
            JSONObject note = store.rows("SELECT * FROM notes").get(0);
            assertEquals("复诊改期 9000 0 0", note.optString("text") + " " + note.optLong("due") + " " + note.optLong("notified") + " " + note.optLong("done"));
        }
    }
}
