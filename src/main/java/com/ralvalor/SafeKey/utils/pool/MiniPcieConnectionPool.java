/*
 * Shares one set of open handles to device 0 across the process, kept on two idle stacks by
 * whether a handle is for SM2 or for other calculations. Callers take a handle, use it and must
 * give it back with release. Take pops the most recently released handle of that kind, closes and
 * drops any that fail isValid, and opens a new one only once the stack is empty. Release never
 * closes a handle, so a stack can grow to the most handles of its kind out at once.
 */
package com.ralvalor.SafeKey.utils.pool;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.SafeKey.XkfApiCode;

import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 连接池: 复用已释放的句柄, 没有空闲句柄时打开新句柄
 */
public class MiniPcieConnectionPool {

    private static final int DEV_NUM = 0;
    private static final MiniPcieConnectionPool instance = new MiniPcieConnectionPool();
    private static Logger logger = LoggerFactory.getLogger(MiniPcieConnectionPool.class);

    private final JNIAPI jniapi = new JNIAPI();
    private final Deque<MiniPcieConnection> calculateHandles = new ArrayDeque<>();
    private final Deque<MiniPcieConnection> sm2Handles = new ArrayDeque<>();

    private MiniPcieConnectionPool() {
    }

    public static MiniPcieConnectionPool getInstance() {
        return instance;
    }

    public MiniPcieConnection getCalculateHandle() {
        return take(false);
    }

    public MiniPcieConnection getSm2Handle() {
        return take(true);
    }

    /**
     * Shares the pool lock with take, so a handle pushed here is visible to the next take on any
     * thread.
     */
    public synchronized void release(MiniPcieConnection connection) {
        (connection.isSM2Handle() ? sm2Handles : calculateHandles).push(connection);
    }

    public void closeHandle(MiniPcieConnection connection) {
        int ret = jniapi.CloseDev(connection.getHandle());
        logger.info("close handle = " + connection.getHandle() + " ret = " + ret);
    }

    // 取空闲且有效的句柄, 无效的关闭丢弃; 没有则打开新句柄
    private synchronized MiniPcieConnection take(boolean isSM2Handle) {
        Deque<MiniPcieConnection> idle = isSM2Handle ? sm2Handles : calculateHandles;
        while (!idle.isEmpty()) {
            MiniPcieConnection connection = idle.pop();
            if (connection.isValid(jniapi)) {
                return connection;
            }
            closeHandle(connection);
        }
        long[] handle = new long[1];
        int ret = jniapi.OpenDev(DEV_NUM, handle);
        if (ret != 0) {
            throw new IllegalStateException("open dev " + DEV_NUM + " failed: " + XkfApiCode.getErrorMessage(ret));
        }
        logger.info("open dev = " + DEV_NUM + " handle = " + handle[0]);
        return new MiniPcieConnection(isSM2Handle, handle[0], DEV_NUM);
    }
}
