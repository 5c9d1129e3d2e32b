/*
 * Defines the app's single SQLite file and creates its four tables: login, first-start settings,
 * memo and remind. Column and table names are public static strings, so other code can build SQL
 * with the same names used here. SQLiteOpenHelper calls onCreate only when the file does not exist
 * yet. Any later schema change to an installed database therefore has to go through onUpgrade
 * together with a higher DATABASE_VERSION.
 */
package com.neusoft.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseOpenHelper extends SQLiteOpenHelper {
	/**
	 * Every helper instance, including the new one made for each plugin call, opens this same
	 * file.
	 */
	private static final String DATABASE_NAME = "pregnant.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
	 * this number is higher.
	 */
	private static final int DATABASE_VERSION = 1;
	// 登录表
	//-------------------------------------------------------------------------------------
	/**
	 * 登录表
	 */
	public static String CP_TABLE_NAME = "pm_login_table";
	/**
	 * id
	 */
	public static String ID = "id";
	/**
	 * 登录名称
	 */
	public static String LOGIN_NAME = "login_name";
	/**
	 * 登录密码
	 */
	public static String LOGIN_PASSWORD = "login_password";
	/**
	 * 登录类型
	 */
	public static String LOGIN_TYPE = "login_type";
	/**
	 * 是否自动登录
	 */
	public static String ISAUTOLOGIN = "isAutoLogin";
	
	//-------------------------------------------------------------------------------------
	// 第一次启动项表
	/**
	 * 第一次启动项表
	 */
	public static String FIRST_TABLE_NAME = "first_table";
	/**
	 * 标记位
	 */
	public static String FIRST_TAG = "tag";
	/**
	 * 本地时间
	 */
	public static String FIRST_Date = "date";
	/**
	 * 启动页背景
	 */
	public static String FIRST_Splash = "splash";
	/**
	 * 启动页时间
	 */
	public static String FIRST_Splash_Date = "splash_date";
	/**
	 * 建卡ID 
	 */
	public static String FIRST_CareId = "care_id";
	/**
	 * 版本类型 
	 */
	public static String FIRST_VersionType = "version_type";
	/**
	 * 设置背景
	 */
	public static String FIRST_BabyBg = "babyBg";
	/**
	 * 设置时间
	 */
	public static String FIRST_BabyDate = "babyDate";
	/**
	 * 保存预产期
	 */
	public static String FIRST_CareDueDate = "careDueDate";

	
	//-------------------------------------------------------------------------------------
	// 备忘录表
	/**
	 * 备忘录表
	 */
	public static String MEMO_TABLE = "memo_table";
	/**
	 * id
	 */
	public static String MEMO_ID = "id";
	/**
	 * 备忘录内容
	 */
	public static String MEMO_CONTENT = "memo_content";
	/**
	 * 备忘录标记
	 */
	public static String ISTAG = "isTag";
	
	//-------------------------------------------------------------------------------------
	// 提醒表
	/**
	 * 提醒表
	 */
	public static String REMIND_TABLE = "remind_table";
	/**
	 * id
	 */
	public static String REMIND_ID = "id";
	/**
	 * 提醒日期
	 */
	public static String REMIND_DATE = "date";
	
	
	/**
	 * 铃声
	 */
	public static String REMIND_SOUND = "sound";
	/**
	 * 是否开启
	 */
	public static String REMIND_ISON = "isstart";
	/**
	 * 提醒内容
	 */
	public static String REMIND_CONTENT = "content";
	/**
	 * 提醒标题
	 */
	public static String REMIND_TITLE = "title";

	/**
	 * The plugin passes null for factory, so SQLite uses its default cursor class.
	 */
	public DataBaseOpenHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS makes each statement a no-op for a table that is already there. An INTEGER
		// PRIMARY KEY column aliases the rowid, so inserts that leave id out get the next free
		// number.
		db.execSQL("CREATE TABLE "
				+ " IF NOT EXISTS "
				+ CP_TABLE_NAME + " ("
				+ ID + " INTEGER PRIMARY KEY,"
				+ LOGIN_NAME + " TEXT,"
				+ LOGIN_PASSWORD + " TEXT,"
				+ LOGIN_TYPE + " TEXT,"
				+ ISAUTOLOGIN + " TEXT" + ");");
		// This table has no primary key, so nothing stops duplicate rows. Every column is TEXT, so
		// dates and flags come back as strings and compare as strings.
		db.execSQL("CREATE TABLE " 
				+ " IF NOT EXISTS "
				+ FIRST_TABLE_NAME + "(" 
				+ FIRST_TAG + " TEXT," 
				+ FIRST_Date + " TEXT," 
				+ FIRST_CareDueDate + " TEXT,"
				+ FIRST_Splash + " TEXT,"
				+ FIRST_CareId + " TEXT,"
				+ FIRST_VersionType + " TEXT," 
				+ FIRST_BabyDate + " TEXT," 
				+ FIRST_BabyBg + " TEXT,"
				+ FIRST_Splash_Date + " TEXT" 
				+ ");");
		db.execSQL("CREATE TABLE "
				+ " IF NOT EXISTS "
				+ MEMO_TABLE + " ("
				+ MEMO_ID + " INTEGER PRIMARY KEY,"
				+ MEMO_CONTENT + " TEXT,"
				+ ISTAG + " TEXT" + ");");
		db.execSQL("CREATE TABLE "
				+ " IF NOT EXISTS "
				+ REMIND_TABLE + " ("
				+ REMIND_ID + " INTEGER PRIMARY KEY,"
				+ REMIND_DATE + " TEXT,"
				+ REMIND_SOUND + " TEXT,"
				+ REMIND_ISON + " TEXT,"
				+ REMIND_CONTENT + " TEXT,"
				+ REMIND_TITLE + " TEXT" + ");");
	}

	/**
	 * The body is empty, so raising the version leaves existing tables and their rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
