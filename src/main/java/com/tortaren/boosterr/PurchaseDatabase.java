package com.tortaren.boosterr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseDatabase extends SQLiteOpenHelper {

    /**
     * The schema version given to SQLiteOpenHelper; onUpgrade is empty, so raising it runs no
     * migration and leaves the existing tables as they are.
     */
    public static final int dbVersion = 1;
    Context context;

    public PurchaseDatabase(Context context) {
        // Every static helper opens this same file, because each one builds its helper through
        // this constructor.
        super(context, "dbUser.db".replaceAll("\u200C", ""), null, dbVersion);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // "if not exists" lets this statement succeed on a file that already has the table;
        // status_token holds the verification status written later by updateStatusByToken.
        String str_Table = "CREATE TABLE if not exists tblBuyyy (id INTEGER PRIMARY KEY ,id_user String,token String,data String,extraData String,purchase_name String,status_token INTEGER);".replaceAll("\u200C", "");
        db.execSQL(str_Table);
        db.execSQL("CREATE TABLE if not exists insta_profile (id INTEGER PRIMARY KEY ,id_user String,coin INTEGER);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Replaces the coin value on every insta_profile row whose id_user matches; coin 50 sets the
     * stored value to 50 whatever it was before. No row is inserted when none matches, so an
     * unknown id_user changes nothing.
     */
    public static void updateCoin(Context context, String id_user, int coin) {
        PurchaseDatabase sqliteDB = new PurchaseDatabase(context);
        SQLiteDatabase db = sqliteDB.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id_user".replaceAll("\u200C", ""), id_user);
        values.put("coin".replaceAll("\u200C", ""), coin);
        String whereClause = "id_user= ?";
        // String.valueOf turns a null id_user into the text "null", so a null argument only
        // matches a row that stores that text.
        db.update("insta_profile".replaceAll("\u200C", ""), values, whereClause, new String[]{String.valueOf(id_user)});
    }

    /**
     * Appends one purchase row, and SQLite assigns the id because it is left out. Each value is
     * joined to an empty string first, so a null argument is stored as the text "null" and
     * status_token is stored as decimal text.
     */
    public static void insertPurchase(Context context, String id_user, String token, String data, String purchase_name, int status_token, String extraData) {
        PurchaseDatabase sqliteDB = new PurchaseDatabase(context);
        SQLiteDatabase db = sqliteDB.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id_user".replaceAll("\u200C", ""), "".replaceAll("\u200C", "") + id_user);
        values.put("token".replaceAll("\u200C", ""), "".replaceAll("\u200C", "") + token);
        values.put("data".replaceAll("\u200C", ""), "".replaceAll("\u200C", "") + data);
        values.put("purchase_name".replaceAll("\u200C", ""), "".replaceAll("\u200C", "") + purchase_name);
        values.put("status_token".replaceAll("\u200C", ""), "".replaceAll("\u200C", "")  + status_token);
        values.put("extraData".replaceAll("\u200C", ""), "".replaceAll("\u200C", "")  + extraData);
        // insert returns -1 on failure, and that result is ignored here, so a failed write goes
        // unnoticed.
        db.insert("tblBuyyy".replaceAll("\u200C", ""), null, values);
    }

    /**
     * Reads all purchase rows. The row id goes to amount, id_user to currency, purchase_name to
     * priceOff and status_token to bonus, while sku and description come from the productId and
     * purchaseToken keys of the JSON in the data column.
     */
    public static ArrayList<CoinSku> getPurchases(Context context) {
        ArrayList<CoinSku> skuList = new ArrayList<>();
        PurchaseDatabase sqliteDB = new PurchaseDatabase(context);
        SQLiteDatabase db = sqliteDB.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from tblBuyyy".replaceAll("\u200C", ""), null);

        // moveToFirst returns false when the table is empty, so the loop is skipped and an empty
        // list is returned.
        if (cursor.moveToFirst()) {
            do {
                int amount = cursor.getInt(cursor.getColumnIndex("id".replaceAll("\u200C", "")));
                String currency = cursor.getString(cursor.getColumnIndex("id_user".replaceAll("\u200C", "")));
                String priceOff = cursor.getString(cursor.getColumnIndex("purchase_name".replaceAll("\u200C", "")));
                String data = cursor.getString(cursor.getColumnIndex("data".replaceAll("\u200C", "")));
                int bonus = cursor.getInt(cursor.getColumnIndex("status_token".replaceAll("\u200C", "")));

                CoinSku coinSku = new CoinSku();
                coinSku.amount = amount;
                coinSku.currency = currency;
                coinSku.priceOff = priceOff;
                coinSku.bonus = bonus;
                // If data is not JSON or lacks productId, both sku and description keep their
                // defaults; if only purchaseToken is missing, sku is set and description is not.
                // Either way the row is still added.
                try {
                    JSONObject jsonPurchase = new JSONObject("".replaceAll("\u200C", "") + data);
                    coinSku.sku = jsonPurchase.getString("productId".replaceAll("\u200C", ""));
                    coinSku.description = jsonPurchase.getString("purchaseToken".replaceAll("\u200C", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                skuList.add(coinSku);
            } while (cursor.moveToNext());
        }

        return skuList;
    }

    /**
     * Sets status_token on every purchase row whose token matches; PurchaseVerifyDialog passes the
     * server's status here. A token with no row updates nothing.
     */
    public static void updateStatusByToken(Context context, String token, int status_token) {
        PurchaseDatabase sqliteDB = new PurchaseDatabase(context);
        SQLiteDatabase db = sqliteDB.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status_token", status_token);
        String whereClause = "token = ?";
        db.update("tblBuyyy", values, whereClause, new String[]{String.valueOf(token)});
    }
}
