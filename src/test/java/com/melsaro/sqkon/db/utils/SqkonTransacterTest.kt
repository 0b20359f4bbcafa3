/*
 * Checks three things about SqkonTransacter: every nesting level reports the outermost
 * transaction's hash, transactionWithResult returns its body's value, and an exception reaches the
 * caller with trxMap left empty.
 */
package com.melsaro.sqkon.db.utils

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class SqkonTransacterTest {
    private val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
    /**
     * The anonymous subclass exposes trxMap as recorded, so the last test can check it.
     */
    private val transacter = object : SqkonTransacter(driver) {
        val recorded get() = trxMap
    }

    /**
     * The !! throws outside a transaction, so call this only from a transaction body.
     */
    private fun current() = driver.currentTransaction()!!
    private fun outermost() = with(transacter) { current().parentTransactionHash() }

    @Test
    fun nestedTransactionsAnswerWithTheOutermostHash() {
        transacter.transaction {
            val top = current().hashCode()
            assertEquals(top, outermost())
            transacter.transaction {
                assertEquals(top, outermost())
                transacter.transaction { assertEquals(top, outermost()) }
            }
        }
    }

    @Test
    fun transactionWithResultReturnsItsBodysValue() {
        transacter.transaction {
            val top = current().hashCode()
            // The inner body returns outermost(), so the result must equal the top-level hash.
            assertEquals(top, transacter.transactionWithResult { outermost() })
        }
    }

    @Test
    fun throwingBodyReachesTheCallerAndLeavesNothingRecorded() {
        val thrown = assertFailsWith<IllegalStateException> {
            transacter.transaction {
                transacter.transactionWithResult<Unit> { error("boom") }
            }
        }
        assertEquals("boom", thrown.message)
        // After the exception has left both levels, no entry may remain.
        assertTrue(transacter.recorded.isEmpty())
    }
}
