package ai.literal.core.database

import android.content.Context
import android.database.sqlite.*
import dalradex.InsightDao

class LiteralDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "literal.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE insights(id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, " +
                    "payload TEXT, timestamp INTEGER, synced INTEGER DEFAULT 0)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun insightDao() = InsightDao(this)

    companion object {
        private var instance: LiteralDatabase? = null

        @Synchronized
        fun getInstance(context: Context): LiteralDatabase =
            instance ?: LiteralDatabase(context.applicationContext).also { instance = it }
    }
}
