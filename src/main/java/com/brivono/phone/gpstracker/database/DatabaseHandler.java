/*
 * Wraps the app's local SQLite store of users, circles, circle roles, location-sharing settings,
 * invitations, chats and notifications. A private SQLiteOpenHelper builds the schema and seeds
 * lookup rows: user types 1 admin and 2 member, and share states 1 ON and 2 OFF. The query methods
 * compare against these ids as literal numbers. Most reads and writes use the db field, so open()
 * must run first; it also turns on foreign-key enforcement for that connection, which lets the ON
 * DELETE CASCADE links take effect. Some circle, invitation and user writes go to content
 * providers through the context's ContentResolver instead.
 */
package com.brivono.phone.gpstracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHandler {

    final Context context;
    /**
     * Null until open() assigns it, so every method that touches db requires open() to have been
     * called first.
     */
    SQLiteDatabase db;
    DatabaseHelper DBHelper;
    private static final String DATABASE_NAME = "PhoneTracker";
    private static final int DATABASE_VERSION = 1;
    /**
     * The primary key is the pair (_id, req_sender_id), so the same circle can hold one pending
     * invitation per sender.
     */
    private static final String CREATE_TABLE_INVITATION_INFO = "CREATE TABLE IF NOT EXISTS invitation_info(sender_first_name TEXT,user_type_id INTEGER,sender_contact_no TEXT,_id INTEGER,req_sender_id INTEGER,circle_name TEXT,receiver_id INTEGER,image_path blob" +
            ", PRIMARY KEY(_id, req_sender_id))";
    private static final String CREATE_TABLE_USER = "CREATE TABLE IF NOT EXISTS user(_id INTEGER PRIMARY KEY ,first_name TEXT,last_name TEXT,mobile_no TEXT UNIQUE,latitude TEXT,longitude TEXT,image blob,device_id TEXT)";
    private static final String CREATE_TABLE_SHARE = "CREATE TABLE IF NOT EXISTS share(_id INTEGER PRIMARY KEY,sharing TEXT)";
    /**
     * The key (user_id, circle_id) gives each user one sharing setting per circle, and share_id
     * points at the seeded share rows. With foreign keys on, deleting the user, circle or share
     * row removes the matching rows here.
     */
    private static final String CREATE_TABLE_LOC_SHARING = "CREATE TABLE IF NOT EXISTS location_share(user_id INTEGER,share_id INTEGER,circle_id INTEGER, PRIMARY KEY(user_id, circle_id), FOREIGN KEY (user_id) REFERENCES user (_id) ON DELETE CASCADE, FOREIGN KEY (share_id) REFERENCES share (_id) ON DELETE CASCADE, FOREIGN KEY (circle_id) REFERENCES circle (_id) ON DELETE CASCADE)";
    private static final String CREATE_TABLE_USER_TYPE = "CREATE TABLE IF NOT EXISTS user_type(_id INTEGER PRIMARY KEY,type TEXT)";
    /**
     * The key includes user_type_id, so one user may hold both an admin row (1) and a member row
     * (2) in the same circle.
     */
    private static final String CREATE_TABLE_CIRCLEUSER = "CREATE TABLE IF NOT EXISTS circle_user(circle_id INTEGER,user_id INTEGER,user_type_id INTEGER, PRIMARY KEY(circle_id, user_id, user_type_id), FOREIGN KEY (circle_id) REFERENCES circle (_id) ON DELETE CASCADE, FOREIGN KEY (user_id) REFERENCES user (_id) ON DELETE CASCADE, FOREIGN KEY (user_type_id) REFERENCES user_type (_id) ON DELETE CASCADE)";
    private static final String CREATE_TABLE_CIRCLE = "CREATE TABLE IF NOT EXISTS circle(_id INTEGER PRIMARY KEY,name TEXT)";
    public static final String TABLE_CIRCLE = "circle";
    public static final String CHATS_TABLE_NAME="chats";
    /**
     * The column names come from DatabaseHandler-qualified constants declared further down.
     * Qualifying them makes the forward reference legal, and because they are compile-time
     * constants they are folded into the string instead of being read as null.
     */
    private static final String CREATE_CHATS_TABLE_QUERY="CREATE TABLE " + CHATS_TABLE_NAME+"( "+
            DatabaseHandler.CHATS_ID + " INTEGER PRIMARY KEY "+" , "+
            DatabaseHandler.SENDER_DEVICE_ID +" TEXT NOT NULL"+" , "+
            DatabaseHandler.RECEIVER_DEVICE_ID+" TEXT NOT NULL"+" , "+
            DatabaseHandler.TIME_OF_CHAT +" TEXT"+" , "+
            DatabaseHandler.READ_STATUS +" INTEGER NOT NULL"+" , "+
            DatabaseHandler.CHAT_MESSAGE + " TEXT"+" , "+
            DatabaseHandler.CHAT_WITH_DEVICE_ID + " TEXT )";

    public static final String TABLE_NOTIFICATION="notification";
    private static final String CREATE_NOTIFICATION_TABLE_QUERY="CREATE TABLE " + TABLE_NOTIFICATION+"(" +
            DatabaseHandler.KEY_ID + " INTEGER PRIMARY KEY"+" ," +
            DatabaseHandler.KEY_MESSAGE + " TEXT" + " , "+
            DatabaseHandler.KEY_READ + " INTEGER"+ " , "+
            DatabaseHandler.KEY_DATA + " TEXT"+" ," +
            DatabaseHandler.KEY_TIME_OF_NOTIFICAION +" TEXT"+ " )";





    public static final String KEY_DATA= "data";
    public static final String KEY_SENDER_FIRST_NAME = "sender_first_name";
    public static final String KEY_SENDER_CONTACT_NO = "sender_contact_no";
    public static final String KEY_FIRST_NAME = "first_name";
    public static final String KEY_LAST_NAME = "last_name";
    public static final String KEY_CONTACT_NO = "mobile_no";
    public static final String KEY_TAG_NAME = "name";
    public static final String KEY_ID = "_id";
    /**
     * Chats store their flag in a column named read, while the notification table uses read_status
     * (KEY_READ); the two constants are not interchangeable.
     */
    public static final String READ_STATUS="read";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_DEVICE_ID = "device_id";
    /**
     * Same column name as KEY_ID; both tables use _id as the integer primary key.
     */
    public static final String CHATS_ID="_id";
    public static final String SENDER_DEVICE_ID="sender_device_id";
    public static final String RECEIVER_DEVICE_ID="receiver_device_id";
    public static final String TIME_OF_CHAT="time_of_chat";
    public static final String CHAT_MESSAGE="message";
    public static final String CHAT_WITH_DEVICE_ID="chat_with_device_id";

    public static final String KEY_TIME_OF_NOTIFICAION="time_of_notification";
    public static final String KEY_READ = "read_status";

    public static final String KEY_IMAGE = "image";
    public static final String TABLE_USER = "user";
    public static final String TABLE_INVITATION_RECORD = "invitation_info";
    /**
     * Shares its value with CHAT_MESSAGE, so the chats and notification tables both call their
     * text column message.
     */
    public static final String KEY_MESSAGE="message";
    public static final String KEY_SENDER_IMAGE = "image_path";

    public static final String KEY_CIRCLE_ID = "circle_id";
    private static final String KEY_USER_ID = "user_id";
    public static final String KEY_RECEIVER_ID = "receiver_id";
    private static final String KEY_SHARE_ID = "share_id";
    private static final String KEY_SHARING = "sharing";
    private static final String KEY_TYPE = "type";
    public static final String KEY_USER_TYPE_ID = "user_type_id";
    private static final String TABLE_SHARE = "share";
    private static final String TABLE_LOCATION_SHARE = "location_share";
    private static final String TABLE_USER_TYPE = "user_type";
    private static final String TABLE_CIRCLE_USER = "circle_user";
    public static final String KEY_CIRCLE_NAME = "circle_name";
    public static final String KEY_REQUEST_SENDER_ID = "req_sender_id";

    /**
     * Builds the schema on first open at DATABASE_VERSION 1 and hands out the connection that
     * open() stores in db.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        SQLiteDatabase database;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

        }
        /**
         * Left empty; foreign-key enforcement is switched on in DatabaseHandler.open() for each
         * connection it returns.
         */
        public void onOpen(SQLiteDatabase database) {

        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            try {
                if (!db.isReadOnly()) {
                    db.execSQL("PRAGMA foreign_keys=ON;");
                }
                // Lookup tables user_type and share, then user and circle, are created before the
                // link tables circle_user and location_share that reference them.
                db.execSQL(CREATE_TABLE_USER_TYPE);
                db.execSQL(CREATE_TABLE_SHARE);
                db.execSQL(CREATE_TABLE_USER);
                db.execSQL(CREATE_TABLE_CIRCLE);
                db.execSQL(CREATE_TABLE_CIRCLEUSER);
                db.execSQL(CREATE_TABLE_LOC_SHARING);
                db.execSQL(CREATE_TABLE_INVITATION_INFO);
                db.execSQL(CREATE_CHATS_TABLE_QUERY);
                db.execSQL(CREATE_NOTIFICATION_TABLE_QUERY);
                // Seeds the fixed ids the queries depend on: user_type 1 is admin and 2 is member,
                // which getAllCreatedCircle and the circle-role queries test as literals.
                ContentValues cv = new ContentValues();
                cv.put(KEY_ID, 1);
                cv.put(KEY_TYPE, "admin");
                long newrowId = db.insert(TABLE_USER_TYPE, null, cv);
                Log.d("d", "new row id " + newrowId);
                ContentValues cv1 = new ContentValues();
                cv1.put(KEY_ID, 2);
                cv1.put(KEY_TYPE, "member");
                long newrowId1 = db.insert(TABLE_USER_TYPE, null, cv1);
                Log.d("d", " new row id " + newrowId1);
                // Share rows 1 (ON) and 2 (OFF) are the values that location_share.share_id holds
                // and that updateLocationShare writes.
                ContentValues cv2 = new ContentValues();
                cv2.put(KEY_ID, 1);
                cv2.put(KEY_SHARING, "ON");
                long newrowId2 = db.insert(TABLE_SHARE, null, cv2);
                Log.d("d", " new row id " + newrowId2);
                ContentValues cv3 = new ContentValues();
                cv3.put(KEY_ID, 2);
                cv3.put(KEY_SHARING, "OFF");
                long newrowId3 = db.insert(TABLE_SHARE, null, cv3);
                Log.d("d", " new row id" + newrowId3);
            } catch (SQLException e) {
                // If any statement throws SQLException, the remaining statements and seed inserts
                // are skipped, and the exception is only printed, not rethrown.
                e.printStackTrace();

            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Re-runs onCreate on the existing file, so tables created with IF NOT EXISTS keep
            // their rows.
            db.execSQL("DROP TABLE IF EXISTS presets");
            onCreate(db);
        }
    }

    public DatabaseHandler(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }


    //---opens the database
    public SQLiteDatabase open() throws SQLException {
        // getWritableDatabase creates the file and calls onCreate on the first call, then returns
        // the cached connection on later calls.
        db = DBHelper.getWritableDatabase();
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
        // Returns the stored connection if it is open, otherwise fetches a writable one again and
        // keeps it in db.
        return (db != null && db.isOpen()) ? db : (db = DBHelper.getWritableDatabase());
    }

    public void close() {
    }


    /**
     * db.insert returns the new rowid, or -1 if the insert fails. Ids 1 and 2 already exist from
     * seeding, so reusing either returns -1.
     */
    public long insertUserTypeinfo(int user_type_id, String type) {
        // Create a new row of values to insert.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, user_type_id);
        initialValues.put(KEY_TYPE, type);
        // Insert the new row.
        return db.insert(TABLE_USER_TYPE, null, initialValues);

    }

    /**
     * _id is the primary key and mobile_no is UNIQUE, so a repeat of either makes db.insert return
     * -1 instead of adding a row. The image bytes go into a blob column.
     */
    public long insertUserinfo(int _id, String first_name, String last_name, String mob_no, String lat, String lang, byte[] image, String deviceId) {
        // Create a new row of values to insert.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, _id);
        initialValues.put(KEY_FIRST_NAME, first_name);
        initialValues.put(KEY_LAST_NAME, last_name);
        initialValues.put(KEY_CONTACT_NO, mob_no);
        initialValues.put(KEY_LATITUDE, lat);
        initialValues.put(KEY_LONGITUDE, lang);
        initialValues.put(KEY_IMAGE, image);
        initialValues.put(KEY_DEVICE_ID, deviceId);
        // Insert the new row.
        return db.insert(TABLE_USER, null, initialValues);
    }


    /**
     * Goes through the content resolver, not db, so it does not depend on open(). The String _id
     * lands in the integer _id column, where SQLite's integer affinity stores numeric text as a
     * number.
     */
    public void insertCircleInfo(String _id, String name) {

        // Create a new row of values to insert.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, _id);
        initialValues.put(KEY_TAG_NAME, name);
        // Insert the new row.
        context.getContentResolver().insert(CircleProvider.CONTENT_URI,initialValues);

    }

    /**
     * Passing user_type_id 1 makes the user an admin of the circle and 2 a member. The
     * three-column key rejects an exact duplicate, and insert returns -1.
     */
    public long insertCircleUserInfo(int circle_id, int user_id, int user_type_id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CIRCLE_ID, circle_id);
        initialValues.put(KEY_USER_ID, user_id);
        initialValues.put(KEY_USER_TYPE_ID, user_type_id);
        // Insert the new row.
        return db.insert(TABLE_CIRCLE_USER, null, initialValues);
    }

    /**
     * circle_id is stored as _id. image_path is text put into a blob column.
     */
    public void insertInvitationInfo(String sender_first_name, int user_type_id, String sender_contact_no,int circle_id, int req_sender_id, String circleName, int receiverId,String image_path) {
        ContentValues values=new ContentValues();
        values.put(KEY_SENDER_FIRST_NAME,sender_first_name);
        values.put(KEY_USER_TYPE_ID,user_type_id);
        values.put(KEY_SENDER_CONTACT_NO,sender_contact_no);
        values.put(KEY_ID,circle_id);
        values.put(KEY_CIRCLE_NAME,circleName);
        values.put(KEY_REQUEST_SENDER_ID,req_sender_id);
        values.put(KEY_RECEIVER_ID,receiverId);
        values.put(KEY_SENDER_IMAGE, image_path);
        // Sent through the content resolver rather than db, so this method works without open().
        context.getContentResolver().insert(InvitationProvider.CONTENT_URI, values);

    }


    /**
     * The id must not collide with the seeded 1 (ON) or 2 (OFF), or db.insert returns -1.
     */
    public long insertShare(int id, String share) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, id);
        initialValues.put(KEY_SHARING, share);
        // Insert the new row.
        return db.insert(TABLE_SHARE, null, initialValues);

    }

    /**
     * A second row for the same user and circle is rejected.
     */
    public long insertLocSharing(int user_id, int share_id, int circle_id) {
        // share_id should be an existing share _id, for example 1 or 2; with foreign keys on, any
        // other value makes the insert fail and return -1.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CIRCLE_ID, circle_id);
        initialValues.put(KEY_SHARE_ID, share_id);
        initialValues.put(KEY_USER_ID, user_id);
        //Insert the row
        return db.insert(TABLE_LOCATION_SHARE, null, initialValues);
    }

    public Cursor getAllUserTypeInfo() {
        return db.query(TABLE_USER_TYPE, new String[]{KEY_ID, KEY_TYPE}, null, null, null, null, null);
    }

    public Cursor getAllCircleInfo() {
        return db.query(TABLE_CIRCLE, new String[]{KEY_ID, KEY_TAG_NAME}, null, null, null, null, null);

    }

    /**
     * Returns null when no circle has this id; circle_id is an int, so appending it to the SQL
     * text is enough.
     */
    public String getCircleNameAccToId(int circle_id) {
        String name = null;
        String getCircleName = "SELECT " + KEY_TAG_NAME + " From " + TABLE_CIRCLE + " Where " + KEY_ID + " = " + circle_id;
        Cursor c = db.rawQuery(getCircleName, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            name = c.getString(c.getColumnIndex(KEY_TAG_NAME));
        }
        c.close();
        return name;
    }

    /**
     * The caller owns and must close the returned cursor. The LEFT JOIN keeps a circle_user row
     * even without a matching user row, so the user columns of that row come back null.
     */
    public Cursor getAllmemberfromAcircle(int circle_id) {

        String fetchCircleQuery = "SELECT "+DatabaseHandler.TABLE_USER+"."+KEY_ID+",user.first_name,"
        +"user.image,user.latitude,user.longitude,"+DatabaseHandler.TABLE_CIRCLE_USER+"."+KEY_USER_TYPE_ID
                +" FROM "+DatabaseHandler.TABLE_CIRCLE_USER+" LEFT JOIN "
                +DatabaseHandler.TABLE_USER+ " ON "+DatabaseHandler.TABLE_USER+"."+KEY_ID
                +" = "+DatabaseHandler.TABLE_CIRCLE_USER+"."+KEY_USER_ID
                +" WHERE "+DatabaseHandler.TABLE_CIRCLE_USER+"."+KEY_CIRCLE_ID+" = "+circle_id;

        Cursor c = db.rawQuery(fetchCircleQuery, null);

        return c;
    }

    /**
     * Returns true only when user_type has no rows, which after a successful onCreate means the
     * seed rows 1 and 2 were not written.
     */
    public boolean CheckEmpty() {

        Cursor c = getAllUserTypeInfo();
        int count = c.getCount();
        c.close();
        if (count > 0) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Because (_id, req_sender_id) is the primary key of invitation_info, this targets at most one
     * invitation: the one for circle _id from that sender.
     */
    public void deleteInvitationInfo(int _id,int req_sender_id) {
        context.getContentResolver().delete(InvitationProvider.CONTENT_URI,
                KEY_ID + " = ?" +
                        " AND " + KEY_REQUEST_SENDER_ID + " = ?", new String[] {_id + "", req_sender_id + ""});
    }

    /**
     * Returns the first row's user_type_id, or -1 when the user is not in the circle. If the user
     * has both an admin and a member row there, the query has no ORDER BY, so which value comes
     * back depends on SQLite's row order.
     */
    public int getUsertypeid(String user_id, int circle_id) {

        String query = "SELECT " + KEY_USER_TYPE_ID + " FROM " + TABLE_CIRCLE_USER
                + "  WHERE " + KEY_USER_ID + " = ?"
                + " AND " + KEY_CIRCLE_ID + " = " + circle_id;


        Cursor c = db.rawQuery(query, new String[]{user_id});
        int userTypeId = -1;
        while (c.moveToNext())
        {
            userTypeId = c.getInt(c.getColumnIndex(KEY_USER_TYPE_ID));
            break;
        }
        c.close();
        return userTypeId;
    }

    /**
     * Returns one row per circle_user entry, with user_id and mobile_no. mobile_no is null where
     * no user row matches, and the caller closes the cursor.
     */
    public Cursor getContactFromCircle(int circle_id){

        String fetchContactQuery="SELECT "+TABLE_CIRCLE_USER+"."+KEY_USER_ID+" ,"+TABLE_USER+"."+KEY_CONTACT_NO +
                " FROM "+TABLE_CIRCLE_USER+" LEFT JOIN "+TABLE_USER +" ON "+TABLE_CIRCLE_USER+"."+KEY_USER_ID+" = "+TABLE_USER+"."+KEY_ID+
                " WHERE  "+TABLE_CIRCLE_USER+"."+KEY_CIRCLE_ID+" = "+circle_id;
        Cursor c=db.rawQuery(fetchContactQuery,null);
        return c;
    }
    public Cursor getInvitationInfo() {
        return db.query(TABLE_INVITATION_RECORD, new String[]{KEY_ID, KEY_CIRCLE_NAME}, null, null, null, null, null);
    }

    /**
     * Yields one row per sender for the given circle, since req_sender_id completes the invitation
     * key.
     */
    public Cursor getInvitationInfoThrCircle(int selectedcircleid) {

        String getInvitationInfoCircleQuery="Select "+KEY_RECEIVER_ID+", "+KEY_USER_TYPE_ID+", "+KEY_REQUEST_SENDER_ID+" From "+TABLE_INVITATION_RECORD
         +" Where "+KEY_ID+" = " + selectedcircleid;
        return db.rawQuery(getInvitationInfoCircleQuery,null);
    }

    /**
     * Always returns -1 whatever the provider reports, because the update count from the content
     * resolver is not kept. Only latitude and longitude of the row with this _id are changed.
     */
    public long updateUserinfo(int id, String lat, String lang) {

        ContentValues values = new ContentValues();
        values.put(KEY_LATITUDE, lat);
        values.put(KEY_LONGITUDE, lang);
        context.getContentResolver().update(MyContacts.CONTENT_URI,values,KEY_ID + " = " + id,null);
        return -1l;

    }

    /**
     * Counts the circles where the user holds the admin type 1. COUNT(*) always yields exactly one
     * row, so reading the first row is valid even when the count is 0.
     */
    public int getAllCreatedCircle(String user_id){

        String queryFetchCircle="SELECT COUNT(*) AS total_circle"
                +"  FROM "+TABLE_CIRCLE_USER+" WHERE "+KEY_USER_ID+" = ?"
                +" AND "+KEY_USER_TYPE_ID+" = 1";

        Cursor c=db.rawQuery(queryFetchCircle,new String[]{user_id});
        c.moveToNext();
        int count=c.getInt(c.getColumnIndex("total_circle"));
        c.close();
        return count;
    }

    /**
     * Clears the link tables before circle and user, then the parents. share, user_type and chats
     * are not touched, so the seeded lookup rows survive and the schema stays usable.
     */
    public void deleteAllRecord(){
        db.execSQL("delete from location_share");
        db.execSQL("delete from circle_user");
        db.execSQL("delete from notification");
        db.execSQL("delete from invitation_info");
        db.execSQL("delete from circle");
        db.execSQL("delete from user");
    }
    /**
     * Sizes the array from getCount, then fills it in cursor order. An empty user table gives a
     * zero-length array.
     */
    public int[] getuserid()
    {
        String[] columns={KEY_ID};
        Cursor c =db.query(TABLE_USER,columns, null, null, null, null, null);
        int i=0;
        int[] userIds = new int[c.getCount()];
        for(c.moveToFirst();!c.isAfterLast();c.moveToNext())
        {
            userIds[i++]=c.getInt(c.getColumnIndex(KEY_ID));
        }

        c.close();
        return userIds;
    }

    public void deleteCircleName(String circle_id) {
        context.getContentResolver().delete(CircleProvider.CONTENT_URI,
                KEY_ID + " = ?"
                , new String[] {circle_id});
    }


    /**
     * Removes a single role row: all three key columns must match, so a user's other role in the
     * same circle stays.
     */
    public void deleteFromCircleUser(String circle_id, String user_id, String user_type_id) {
        db.delete(TABLE_CIRCLE_USER,
                KEY_CIRCLE_ID + " = ?" +
                        " AND " + KEY_USER_ID + " = ?" +
                        " AND " + KEY_USER_TYPE_ID + " = ?", new String[] {circle_id, user_id, user_type_id});
    }

    /**
     * Matches on circle and user only, so both the admin and the member row of that user in the
     * circle are removed.
     */
    public void deleteCircleUserWhnMmbrDeleted(String circle_id, String user_id) {
        db.delete(TABLE_CIRCLE_USER,
                        KEY_CIRCLE_ID + " = ?" +
                                " AND " + KEY_USER_ID + " = ?", new String[] {circle_id, user_id});

    }

    public void deleteFromLocationShare(String circle_id, String user_id) {
        db.delete(TABLE_LOCATION_SHARE,
                KEY_CIRCLE_ID + " = ?" +
                        " AND " + KEY_USER_ID + " = ?", new String[] {circle_id, user_id});
    }


    /**
     * Sets the role of every circle_user row for this user in this circle and returns the number
     * of rows changed. For example, ("10", "7", "1") makes user 7 an admin of circle 10.
     */
    public long updateCircleUser(String circle_id, String new_admin_id, String user_type_id) {
        ContentValues values = new ContentValues();
        values.put(KEY_USER_TYPE_ID, user_type_id);

       return db.update(TABLE_CIRCLE_USER, values,
                KEY_CIRCLE_ID + " = ?" +
                        " AND " + KEY_USER_ID + " = ?",
                new String[]{circle_id, new_admin_id});
    }

    /**
     * user_id and circle_id select the row. policy_id is a share _id, e.g. 1 for ON and 2 for OFF.
     */
    public int updateLocationShare(int user_id, int policy_id, int circle_id) {
        ContentValues values = new ContentValues();
        values.put(KEY_SHARE_ID, policy_id);


        return db.update(TABLE_LOCATION_SHARE, values,
                KEY_USER_ID + " = ?" +
                        " AND " + KEY_CIRCLE_ID + " = ?",
                new String[] {user_id + "", circle_id + ""});


    }

    /**
     * Returns the share _id stored for this user and circle, or -1 when no location_share row
     * exists. The (user_id, circle_id) key allows at most one row.
     */
    public int getPolicyId(String user_id, int circle_id) {
        String query = "SELECT " + KEY_SHARE_ID + " From " + TABLE_LOCATION_SHARE
                + " WHERE " + KEY_USER_ID + " = ?"
                + " AND " + KEY_CIRCLE_ID + " = " + circle_id;
        Cursor c = db.rawQuery(query, new String[]{user_id});
        int shareId = -1;
        while (c.moveToNext()) {
            shareId = c.getInt(c.getColumnIndex(KEY_SHARE_ID));
            break;
        }
        c.close();
        return shareId;
    }


    /**
     * Circles where this user is admin and which have no member (type 2) row for anyone. For
     * example, if the user is admin of 10 and 11 and only 11 has a member, the cursor holds 10.
     */
    public Cursor getonlyAdminCircleId(String user_id) {

        /*query for getting only admin circles circle_id*/
        String getOnlyAdminCirclesId = "SELECT DISTINCT uc.circle_id FROM " + TABLE_CIRCLE_USER + "  uc WHERE uc.circle_id NOT " +
                "IN ( " +
                "SELECT uci.circle_id FROM circle_user uci  WHERE uci.user_type_id = 2" +
                ") AND uc.user_id = ? AND uc.user_type_id = 1";

        Cursor c = db.rawQuery(getOnlyAdminCirclesId, new String[]{user_id});
        return c;
    }


    /*query for getting only admin as well as member circles circle_id*/
    public Cursor getAdminandMemberCircleId(String user_id) {

        // The inner subquery rebuilds the admin-only set from getonlyAdminCircleId, and the outer
        // query keeps the user's other admin circles, i.e. those with at least one member. In the
        // example above it returns 11. The same id is bound to both placeholders.
        String getAdminMemberCirclesId = "SELECT u_c.circle_id  FROM circle_user u_c " +
                "WHERE u_c.circle_id NOT IN  " +
                "(SELECT DISTINCT uc.circle_id FROM circle_user  uc " +
                "WHERE uc.circle_id NOT IN " +
                "( SELECT uci.circle_id FROM circle_user uci  WHERE uci.user_type_id = 2)" +
                "  AND uc.user_id = ? AND uc.user_type_id = 1 " +
                ") " +
                "AND u_c.user_id = ?  AND u_c.user_type_id = 1";


        Cursor c = db.rawQuery(getAdminMemberCirclesId, new String[]{user_id, user_id});
        return c;

    }


    /*query for getting only member circles circle_id*/
    public Cursor getMemberCircleId(String user_id) {
        // Lists circles where the user holds the member type 2, whether or not they are also admin
        // there.
        String getMemberCirclesId = "SELECT " + KEY_CIRCLE_ID + " "+
                " From " + TABLE_CIRCLE_USER + " " +
                "WHERE user_id = ?" +
                " AND user_type_id = 2";
        Cursor c = db.rawQuery(getMemberCirclesId, new String[]{user_id});
        return c;
    }

    /**
     * Every user _id except the given one, in cursor order. If only that user exists, the array is
     * empty.
     */
    public int[] getMemberUserId(int user_id) {

        String getMemberId = "SELECT " + KEY_ID + " FROM " + TABLE_USER + " WHERE " + KEY_ID + " != " + user_id;

        Cursor c = db.rawQuery(getMemberId, null);
        int i=0;
        int[] userid=new int[c.getCount()];
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
        {
            userid[i++] = c.getInt(c.getColumnIndex(KEY_ID));
        }
        c.close();
        return userid;
    }

    /**
     * At most one row, since _id is the primary key. The caller must close the cursor.
     */
    public Cursor getUserInfo(String user_id) {
        String fetchUserInfo = "SELECT " + KEY_FIRST_NAME + "," + KEY_LAST_NAME + "," + KEY_IMAGE + "," + KEY_CONTACT_NO + "," + KEY_LATITUDE + "," + KEY_LONGITUDE + " FROM " + TABLE_USER + " WHERE " + KEY_ID + " = ?";
        Cursor c = db.rawQuery(fetchUserInfo, new String[]{user_id});
        return c;
    }

    /**
     * The loop keeps the last value read, but the primary-key match yields at most one row. The
     * result is null when the user is absent.
     */
    public String getMobileNo(String usrid) {
        String mo_no = null;
        String getMobileNo = "SELECT " + KEY_CONTACT_NO + " FROM " + TABLE_USER + " WHERE " + KEY_ID + " = ?";
        Cursor c = db.rawQuery(getMobileNo, new String[]{usrid});
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            mo_no = c.getString(c.getColumnIndex(KEY_CONTACT_NO));
        }
        c.close();
        return mo_no;
    }

    public void deleteUser(String usrId) {
        context.getContentResolver().delete(MyContacts.CONTENT_URI,
                KEY_ID + " = ?", new String[]{usrId});


    }

    /**
     * Returns how many circle_user rows mention the user, counting an admin and a member row
     * separately. 0 means the user is in no circle.
     */
    public int fetchUserIdFromCircleUser(String usrId) {
        String fetchId = "Select " + KEY_USER_ID + " From " + TABLE_CIRCLE_USER
                + " Where " + KEY_USER_ID + " = ?";
        Cursor c = db.rawQuery(fetchId, new String[]{usrId});
        int count = c.getCount();
        c.close();
        return count;
    }

    public Cursor getLatLang(String userId) {
        String getLatLangQuery = "SELECT " + KEY_LATITUDE + ", " + KEY_LONGITUDE
                + " FROM " + TABLE_USER
                + " WHERE " + KEY_ID + " = ?";
        return db.rawQuery(getLatLangQuery, new String[]{userId});
    }

    /**
     * Returns the _id of the first row SQLite yields, with no ORDER BY. Callers must ensure the
     * circle table has a row: with none, moveToFirst returns false and reading the column fails.
     */
    public int getcircleId() {

        String query = "SELECT _id FROM circle";
        Cursor c = db.rawQuery(query, null);
        c.moveToFirst();
        int circle_id = c.getInt(c.getColumnIndex("_id"));
        c.close();
        return circle_id;


    }



    /**
     * The result is 0 or 1 because _id is the primary key, so this works as an existence check for
     * the user.
     */
    public int getUserCount(int _id) {
        String getUserInfoCount="SELECT "+KEY_ID+" From "+TABLE_USER +" Where "+KEY_ID+ " = " +_id;
        Cursor c=db.rawQuery(getUserInfoCount,null);
        int count=c.getCount();
        return count;
    }

}
