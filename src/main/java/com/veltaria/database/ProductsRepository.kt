/*
 * Keeps one snapshot of products in a SQLite table. saveProducts replaces the whole table inside
 * one transaction, and getProductByType reads one row back by type. Both run on the IO dispatcher,
 * so callers suspend rather than block the main thread. Only five columns are stored, so a product
 * read back has no name or destination.
 */
package com.veltaria.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.veltaria.model.Product
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The products last fetched from the back end, kept in SQLite. */
@Singleton
class ProductsRepository @Inject constructor(@ApplicationContext context: Context) :
    SQLiteOpenHelper(context, "products.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE products (product_type TEXT, input_type TEXT, hint TEXT, operator TEXT, url TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Replaces the stored products with [products]. */
    suspend fun saveProducts(products: List<Product>) = withContext(Dispatchers.IO) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Deleting first turns the save into a replacement, and an empty list leaves the table
            // empty.
            db.delete("products", null, null)
            for (product in products) {
                val values = ContentValues()
                values.put("product_type", product.productType)
                values.put("input_type", product.inputType)
                values.put("hint", product.hint)
                values.put("operator", product.operator)
                values.put("url", product.url)
                db.insert("products", null, values)
            }
            // Without this mark, endTransaction rolls back, so an exception inside the loop keeps
            // the previous rows.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** The stored product of that type, or null. */
    suspend fun getProductByType(type: String?): Product? = withContext(Dispatchers.IO) {
        // The limit of 1 returns at most one row. The column order here fixes the indexes 0 to 4
        // that build the Product below.
        readableDatabase.query(
            "products", arrayOf("product_type", "input_type", "hint", "operator", "url"),
            "product_type = ?", arrayOf(type), null, null, null, "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) null
            else Product(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4))
        }
    }
}
