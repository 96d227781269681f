/*
 * Keeps the app's local SQLite store of tourists, claims, favorite_hotels, overlooked_hotels and
 * buyer details. onCreate builds the whole current schema at once for a fresh install, while
 * onUpgrade walks an older database forward step by step. Both paths must therefore end with the
 * same tables and columns.
 */
package com.elderix.samotravel.anextour;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/*Для работы с базой данных требуется создавать
 * собственный класс-наследник 
 * SQLiteOpenHelper. Этот класс дает удобный способ создания, открытия и управления
 *  базой данных. Нам требуется переопределить два метода: onCreate() и onUpgrade().
 *   Метод onCreate() вызывается в тот момент, когда в приложении впервые идет 
 *   обращение к базе данных и она еще не создана. А в методе onUpgrade() мы должны
 *    произвести все необходимые обновления при изменении версии базы данных.
 *  */
class Samo_DB extends SQLiteOpenHelper {

    /**
     * The helper compares version 5 with the stored version. Raising it makes the platform call
     * onUpgrade with the old number on the next open, and any table or column added for it must
     * appear in both onCreate and onUpgrade.
     */
    public Samo_DB(Context context) {
      // конструктор суперкласса
      super(context, "SamoDB", null, 5);
    }

    final String TAG = "Samo_DB";
    
    
    /**
     * Runs only when no database exists yet, so every later column must be listed here as well as
     * in onUpgrade. The tables hold no keys to one another and store ids as text.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
      Log.d(TAG, "--- onCreate database ---");
      // создаем таблицу с полями
      db.execSQL("create table tourists ("
              +"id integer primary key autoincrement,"
          + "lname text,"
          + "born text,"
          + "pserie text,"
          + "pnumber text,"
          + "pexpire text,"
          + "pgivenorg text,"
          + "pgiven text,"
          + "pgivencode text,"
          + "address text,"
          + "phone text,"
          + "mobile text,"
          + "email text,"
          + "sex text,"
          + "human text,"
          + "name text,"
          + "nationality text,"
          + "bornplace text,"
          + "nationalityKey text,"
          + "bornplaceKey text,"
          + "uid text,"
          +"additional text,"
          +"ptype text"+");");
      
      // claims already includes agent here, while older databases only get it from the last
      // upgrade step.
      db.execSQL("create table claims ("
              + "_id integer primary key autoincrement,"
              + "guid text,"
              + "number text,"
              + "condition text,"
              + "status text,"
              + "payStatus text,"
              + "edate text,"
              +"jsonClaim text,"
              +"agent text"+");");
      // favorite_hotels and overlooked_hotels share one layout.
      db.execSQL("create table favorite_hotels ("
              + "_id integer primary key autoincrement,"
              + "id text,"
              + "state_id text,"
              + "town_from_id text,"
              + "town_id text,"
              + "name text"+");");
      db.execSQL("create table overlooked_hotels ("
              + "_id integer primary key autoincrement,"
              + "id text,"
              + "state_id text,"
              + "town_from_id text,"
              + "town_id text,"
              + "name text"+");");
      db.execSQL("create table buyer ("
              + "_id integer primary key autoincrement,"
              + "name text,"
              + "email text,"
              + "phone text"+");");
    }
    
    /**
     * The blocks are not exclusive, since each one tests only the old version. A database several
     * versions behind therefore runs every later block in order. For example, version 2 skips the
     * first block, creates claims without agent, the two hotel tables and buyer, and then gains
     * agent in claims, matching a fresh install.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Only a version 1 database lacks these two tourists columns.
    	if (oldVersion == 1){
    	   	db.execSQL("ALTER TABLE tourists ADD COLUMN " + "nationalityKey text;");
    	   	db.execSQL("ALTER TABLE tourists ADD COLUMN " + "pgiven text;");
    	   	}
    	// claims is created without agent because the last block adds it. Listing agent here as
    	// well would make that ALTER fail on a duplicate column.
    	if (oldVersion <= 2){
    		db.execSQL("create table claims ("
                  + "_id integer primary key autoincrement,"
                  + "guid text,"
                  + "number text,"
                  + "condition text,"
                  + "status text,"
                  + "payStatus text,"
                  + "edate text,"
                  +"jsonClaim text"+");");
    	}
    	if (oldVersion <= 3){
    		db.execSQL("create table favorite_hotels ("
                  + "_id integer primary key autoincrement,"
                  + "id text,"
                  + "state_id text,"
                  + "town_from_id text,"
                  + "town_id text,"
                  + "name text"+");");
    		db.execSQL("create table overlooked_hotels ("
                  + "_id integer primary key autoincrement,"
                  + "id text,"
                  + "state_id text,"
                  + "town_from_id text,"
                  + "town_id text,"
                  + "name text"+");");
    	}
    	if (oldVersion < 4){
    		db.execSQL("create table buyer ("
                  + "_id integer primary key autoincrement,"
                  + "name text,"
                  + "email text,"
                  + "phone text"+");");
    	}
    	// Adds agent to claims for every older database, including one whose claims table was
    	// created just above.
    	if (oldVersion <= 5){
    		db.execSQL("ALTER TABLE "+"claims"+" ADD COLUMN " + "agent text;");
    	}
    }
  }
