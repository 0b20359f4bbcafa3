/*
 * Wraps SQLDelight's TransacterImpl so each transaction run through it records its enclosing
 * transaction, letting code find the outermost transaction of a nested chain. Both overrides read
 * the driver's current transaction before and inside the super call, and keep that pair in trxMap
 * only while the body runs.
 */
package com.melsaro.sqkon.db.utils

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.TransactionWithReturn
import app.cash.sqldelight.TransactionWithoutReturn
import app.cash.sqldelight.db.SqlDriver

open class SqkonTransacter(driver: SqlDriver) : TransacterImpl(
    driver
) {

    // Maps each running transaction to the transaction that enclosed it (null at the top level)
    protected val trxMap = mutableMapOf<Transacter.Transaction, Transacter.Transaction?>()

    // Hash of the outermost transaction in the chain
    fun Transacter.Transaction.parentTransactionHash(): Int {
        // Recurses up trxMap until a transaction has no recorded parent; with B enclosed by
        // top-level A, B gives A.hashCode().
        return trxMap[this]?.parentTransactionHash() ?: hashCode()
    }

    override fun transaction(noEnclosing: Boolean, body: TransactionWithoutReturn.() -> Unit) {
        // Read before super opens the new transaction, so this is the enclosing one or null.
        val parentTrx = this@SqkonTransacter.driver.currentTransaction()
        super.transaction(noEnclosing) {
            val currentTrx = this@SqkonTransacter.driver.currentTransaction()!!
            trxMap[currentTrx] = parentTrx
            try {
                body()
            } finally {
                // Removed in finally so entries never outlive the body, even when it throws.
                trxMap.remove(currentTrx)
            }
        }
    }

    override fun <R> transactionWithResult(
        noEnclosing: Boolean,
        bodyWithReturn: TransactionWithReturn<R>.() -> R
    ): R {
        val parentTrx = this@SqkonTransacter.driver.currentTransaction()
        return super.transactionWithResult(noEnclosing) {
            // Same parent-recording steps as transaction, but the body's result is returned.
            val currentTrx = this@SqkonTransacter.driver.currentTransaction()!!
            trxMap[currentTrx] = parentTrx
            try {
                bodyWithReturn()
            } finally {
                trxMap.remove(currentTrx)
            }
        }
    }

}
