/*
 * Stand-in for androidx.sqlite:sqlite-bundled-jvm, which the registry does not serve: a
 * SQLiteDriver that hands every call on to sqlite-jdbc.
 */
package androidx.sqlite.driver.bundled

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.SQLiteStatement
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

class BundledSQLiteDriver : SQLiteDriver {
    override fun open(fileName: String): SQLiteConnection =
        BundledSQLiteConnection(DriverManager.getConnection("jdbc:sqlite:$fileName"))
}

private class BundledSQLiteConnection(val connection: Connection) : SQLiteConnection {
    // sqlite-jdbc does not tell whether SQLite is inside a transaction, so the statements that
    // begin and end one are followed here.
    var inTransaction = false

    override fun inTransaction(): Boolean = inTransaction

    override fun prepare(sql: String): SQLiteStatement = BundledSQLiteStatement(this, sql)

    override fun close() = connection.close()
}

private class BundledSQLiteStatement(val owner: BundledSQLiteConnection, val sql: String) : SQLiteStatement {
    private val statement: PreparedStatement = owner.connection.prepareStatement(sql)
    // Read once before the first step: sqlite-jdbc's metadata fails once a result set is closed,
    // and throws for statements with no result columns.
    private val columnNames: List<String> = try {
        val meta = statement.metaData
        (1..meta.columnCount).map { meta.getColumnName(it) }
    } catch (e: Exception) {
        emptyList()
    }
    private var resultSet: ResultSet? = null
    private var executed = false

    // Bind indexes are 1-based, as in JDBC.
    override fun bindBlob(index: Int, value: ByteArray) = statement.setBytes(index, value)
    override fun bindDouble(index: Int, value: Double) = statement.setDouble(index, value)
    override fun bindLong(index: Int, value: Long) = statement.setLong(index, value)
    override fun bindText(index: Int, value: String) = statement.setString(index, value)
    override fun bindNull(index: Int) = statement.setNull(index, Types.NULL)

    // Column indexes are 0-based, JDBC's are 1-based.
    private fun row(): ResultSet = resultSet ?: throw IllegalStateException("no row: $sql")
    override fun getBlob(index: Int): ByteArray = row().getBytes(index + 1)
    override fun getDouble(index: Int): Double = row().getDouble(index + 1)
    override fun getLong(index: Int): Long = row().getLong(index + 1)
    override fun getText(index: Int): String = row().getString(index + 1)
    override fun isNull(index: Int): Boolean = row().getObject(index + 1) == null
    override fun getColumnCount(): Int = columnNames.size
    override fun getColumnName(index: Int): String = columnNames[index]

    // SQLite's type codes: 1 integer, 2 float, 3 text, 4 blob, 5 null.
    override fun getColumnType(index: Int): Int = when (row().getObject(index + 1)) {
        null -> 5
        is Double, is Float -> 2
        is Number -> 1
        is ByteArray -> 4
        else -> 3
    }

    override fun step(): Boolean {
        if (executed) {
            return resultSet?.next() ?: false
        }
        executed = true
        val hasRows = statement.execute()
        val words = sql.trim().uppercase().split(Regex("\\s+"))
        // Only statements that begin with BEGIN, COMMIT, END or ROLLBACK change the flag. A
        // SAVEPOINT opened outside a transaction therefore leaves inTransaction false here,
        // although SQLite is then in a transaction and the bundled driver reports true. A RELEASE
        // that ends the outermost savepoint does not clear the flag either.
        when (words[0]) {
            "BEGIN" -> owner.inTransaction = true
            "COMMIT", "END" -> owner.inTransaction = false
            "ROLLBACK" -> if ("TO" !in words) owner.inTransaction = false
        }
        if (!hasRows) {
            return false
        }
        resultSet = statement.resultSet
        return resultSet!!.next()
    }

    override fun reset() {
        resultSet?.close()
        resultSet = null
        executed = false
    }

    override fun clearBindings() = statement.clearParameters()

    override fun close() {
        reset()
        statement.close()
    }
}
