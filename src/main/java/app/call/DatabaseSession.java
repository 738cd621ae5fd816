package app.call;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One open connection to the app's database file. Callers create their tables themselves and
 * close both db and helper when done.
 */
public class DatabaseSession
{
	/** The one database file of the app (users, history and favorites tables). */
	public static final String DATABASE_NAME = "app.db";

	public SQLiteOpenHelper helper;
	public SQLiteDatabase database;

	public void open(Context context)
	{
		helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db)
			{
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		database = helper.getWritableDatabase();
	}

	public boolean tableExists(String table)
	{
		Cursor cursor = database.rawQuery("select count(*) from sqlite_master where type = 'table' and name = ?", new String[] { table });
		try
		{
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		}
		finally
		{
			cursor.close();
		}
	}
}
