/*
 * Checks on the shared pool that a released handle is handed out again, and that after closeHandle
 * and release the same connection, a later take drops it as invalid and returns a different
 * handle.
 */
package com.ralvalor.SafeKey.utils.pool;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvalor.SafeKey.utils.MiniPcieXKFUtils;

import org.junit.jupiter.api.Test;

class MiniPcieConnectionPoolTest {

    @Test
    void releasedHandleIsReusedAndClosedOneReplaced() throws Exception {
        MiniPcieConnectionPool pool = MiniPcieConnectionPool.getInstance();
        MiniPcieConnection connection = pool.getCalculateHandle();
        pool.release(connection);
        assertSame(connection, pool.getCalculateHandle());

        pool.closeHandle(connection);
        pool.release(connection);
        assertEquals(8, MiniPcieXKFUtils.generateRandom(8).length);
        assertNotEquals(connection.getHandle(), pool.getCalculateHandle().getHandle());
    }
}
