/*
 * Local SQLite store for transcript sentences with emotion annotations, notes with due, done and
 * notified flags, recorded voices and per-session categories. Live transcript messages and emotion
 * messages arrive as JSON and are merged into the sentences table keyed by session and utterance
 * id, in either order. Reads go through rows, which turns each result row into a JSONObject.
 * Schema version 2 adds the category table and the note pinned and deleted columns through
 * migrate, which runs both on a fresh create and on an upgrade from version 1.
 */
package com.norvovo.beantest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class UiStore extends SQLiteOpenHelper {
    /**
     * Version 2 is what makes onUpgrade run migrate for databases created at version 1.
     */
    UiStore(Context c) { super(c, "norvovo-ui-v1.db", null, 2); }
    @Override public void onCreate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE sentences(sid TEXT NOT NULL,uid TEXT NOT NULL,text TEXT NOT NULL,stamp INTEGER NOT NULL,emotion TEXT DEFAULT '',tone TEXT DEFAULT '',evidence TEXT DEFAULT '',PRIMARY KEY(sid,uid))");
        d.execSQL("CREATE TABLE notes(id INTEGER PRIMARY KEY AUTOINCREMENT,text TEXT NOT NULL,stamp INTEGER NOT NULL,due INTEGER DEFAULT 0,done INTEGER DEFAULT 0,notified INTEGER DEFAULT 0,sid TEXT DEFAULT '',uid TEXT DEFAULT '')");
        d.execSQL("CREATE TABLE voices(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,kind TEXT NOT NULL,path TEXT NOT NULL,stamp INTEGER NOT NULL)");
        // Running migrate here gives a fresh database the same schema as an upgraded one; it must
        // run only once per database, since adding a column that already exists fails.
        migrate(d);
    }
    private void migrate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE IF NOT EXISTS session_categories(sid TEXT PRIMARY KEY,category TEXT NOT NULL DEFAULT 'other')");
        d.execSQL("ALTER TABLE notes ADD COLUMN pinned INTEGER DEFAULT 0");
        d.execSQL("ALTER TABLE notes ADD COLUMN deleted INTEGER DEFAULT 0");
    }
    /**
     * Only old versions below 2 migrate, so o=1 with n=2 runs migrate once, and o=2 does nothing.
     */
    @Override public void onUpgrade(SQLiteDatabase d, int o, int n) { if(o<2) migrate(d); }
    /**
     * A missing row and a missing value both give "other".
     */
    String category(String sid){ List<JSONObject> c=rows("SELECT category FROM session_categories WHERE sid=?",sid); return c.isEmpty()?"other":c.get(0).optString("category","other"); }
    /**
     * CONFLICT_REPLACE on the sid primary key turns this into an upsert.
     */
    void category(String sid,String cat){ ContentValues v=new ContentValues(); v.put("sid",sid); v.put("category",cat); getWritableDatabase().insertWithOnConflict("session_categories",null,v,SQLiteDatabase.CONFLICT_REPLACE); }
    /**
     * The flag name becomes a column name, so only "pinned" and "deleted" are accepted and
     * anything else throws.
     */
    void noteFlag(long id,String f,int v){ if(!f.equals("pinned")&&!f.equals("deleted"))throw new IllegalArgumentException(); ContentValues cv=new ContentValues(); cv.put(f,v); getWritableDatabase().update("notes",cv,"id=?",new String[]{id+""}); }
    /**
     * Clears notified so the edited note counts as not yet notified for its new due time.
     */
    void editNote(long id,String text,long due){ ContentValues v=new ContentValues(); v.put("text",text); v.put("due",due); v.put("notified",0); getWritableDatabase().update("notes",v,"id=?",new String[]{id+""}); }

    /**
     * Stores only final "bean_live" transcripts with non-empty ids and non-blank text, and returns
     * whether it stored one.
     */
    synchronized boolean transcript(JSONObject j){
        if(!j.optBoolean("is_final")||!"bean_live".equals(j.optString("source")))return false;
        String sid=j.optString("session_id"),uid=j.optString("utterance_id"),text=j.optString("text");
        if(sid.isEmpty()||uid.isEmpty()||text.trim().isEmpty())return false;
        SQLiteDatabase d=getWritableDatabase(); ContentValues v=new ContentValues();
        v.put("sid",sid); v.put("uid",uid); v.put("text",text); v.put("stamp",j.optLong("received_at_ms",System.currentTimeMillis()));
        // Insert returns -1 when the (sid,uid) row already exists, for example one created earlier
        // by emotion; then only the text is updated, keeping the first stamp and any emotion
        // columns.
        if(d.insertWithOnConflict("sentences",null,v,SQLiteDatabase.CONFLICT_IGNORE)==-1L){
            v.remove("stamp");
            d.update("sentences",v,"sid=? AND uid=?",new String[]{sid,uid});
        }
        return true;
    }
    /**
     * Missing emotion, tone or evidence fields are written as empty strings, since optString
     * defaults to "".
     */
    synchronized void emotion(JSONObject j){
        String sid=j.optString("session_id"),uid=j.optString("utterance_id");
        if(sid.isEmpty()||uid.isEmpty())return;
        ContentValues v=new ContentValues();
        v.put("emotion",j.optString("emotion")); v.put("tone",j.optString("tone")); v.put("evidence",j.optString("evidence"));
        getWritableDatabase().update("sentences",v,"sid=? AND uid=?",new String[]{sid,uid});
        // Creates the sentence if it is not stored yet; an existing row is left as updated above.
        v.put("sid",sid); v.put("uid",uid); v.put("text",j.optString("text")); v.put("stamp",j.optLong("utterance_time_ms",System.currentTimeMillis())); getWritableDatabase().insertWithOnConflict("sentences",null,v,SQLiteDatabase.CONFLICT_IGNORE);
    }
    /**
     * Integer columns become longs and every other type is read as a string; a null value leaves
     * its key absent, and a column that fails to convert is skipped.
     */
    List<JSONObject> rows(String sql,String... args){
        List<JSONObject> out=new ArrayList<>();
        try(Cursor c=getReadableDatabase().rawQuery(sql,args)){
            while(c.moveToNext()){
                JSONObject j=new JSONObject();
                for(int i=0;i<c.getColumnCount();i++){
                    try{ if(c.getType(i)==Cursor.FIELD_TYPE_INTEGER)j.put(c.getColumnName(i),c.getLong(i)); else j.put(c.getColumnName(i),c.getString(i)); }catch(Exception ignored){}
                }
                out.add(j);
            }
        }
        return out;
    }
    long addNote(String t,long due,String sid,String uid){
        ContentValues v=new ContentValues(); v.put("text",t); v.put("stamp",System.currentTimeMillis()); v.put("due",due); v.put("sid",sid); v.put("uid",uid);
        // Returns the new row id and throws on failure instead of returning -1.
        return getWritableDatabase().insertOrThrow("notes",null,v);
    }
    /**
     * Reopening a note (b false) also clears notified, while marking it done leaves notified as it
     * was.
     */
    void done(long id,boolean b){ ContentValues v=new ContentValues(); v.put("done",b?1:0); if(!b)v.put("notified",0); getWritableDatabase().update("notes",v,"id=?",new String[]{id+""}); }
    void notified(long id){ ContentValues v=new ContentValues(); v.put("notified",1); getWritableDatabase().update("notes",v,"id=?",new String[]{id+""}); }
    /**
     * The stamp is the insertion time, and a failed insert throws.
     */
    void addVoice(String name,String kind,String path){ ContentValues v=new ContentValues(); v.put("name",name); v.put("kind",kind); v.put("path",path); v.put("stamp",System.currentTimeMillis()); getWritableDatabase().insertOrThrow("voices",null,v); }
}
