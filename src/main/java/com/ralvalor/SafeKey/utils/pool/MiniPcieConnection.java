/*
 * Wraps one native device handle with its device number and a flag marking it as an SM2 handle.
 * isValid checks the handle by calling the device info query on a JNIAPI instance the caller
 * passes in.
 */
package com.ralvalor.SafeKey.utils.pool;

import com.ralvalor.SafeKey.DeviceInfo;
import com.ralvalor.SafeKey.JNIAPI;

/**
 *
 * 连接对象封装
 */
public class MiniPcieConnection {

    private boolean isSM2Handle = false;
    private long handle;
    private int devNum;

    public MiniPcieConnection(boolean isSM2Handle, long handle, int devNum) {
        this.isSM2Handle = isSM2Handle;
        this.handle = handle;
        this.devNum = devNum;
    }

    public boolean isSM2Handle() {
        return isSM2Handle;
    }

    public void setSM2Handle(boolean isSM2Handle) {
        this.isSM2Handle = isSM2Handle;
    }

    public long getHandle() {
        return handle;
    }

    public void setHandle(long handle) {
        this.handle = handle;
    }

    public int getDevNum() {
        return devNum;
    }

    public void setDevNum(int devNum) {
        this.devNum = devNum;
    }

    // The handle counts as valid when a device info query on it succeeds
    public boolean isValid(JNIAPI jni) {
        try {
            int result = jni.GetDevInfo(handle, new DeviceInfo());
            // Any nonzero status marks the handle invalid. The DeviceInfo filled by the query is
            // discarded.
            if (0 != result) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
