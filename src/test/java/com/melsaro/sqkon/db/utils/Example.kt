/*
 * Opens a nested transaction on an in-memory SQLite driver and prints each level's transaction
 * hash beside the outermost hash.
 */
package com.melsaro.sqkon.db.utils

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

fun main() {
    val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
    val transacter = SqkonTransacter(driver)
    fun report(level: String) = with(transacter) {
        // The !! throws when no transaction is open, so report works only inside a transaction
        // body.
        val trx = driver.currentTransaction()!!
        println("$level: transaction ${trx.hashCode()}, outermost ${trx.parentTransactionHash()}")
    }
    transacter.transaction {
        report("outer")
        val value = transacter.transactionWithResult {
            report("inner")
            42
        }
        println("returned $value")
    }
}
