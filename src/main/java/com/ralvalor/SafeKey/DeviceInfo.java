/*
 * Plain data holder for card information: a serial number, COS version, chip type and a reserved
 * int, with getters, setters and a toString for logging.
 */
package com.ralvalor.SafeKey;

import java.util.Arrays;

public class DeviceInfo {

    /**
     * 卡片序列号
     */
    public byte[] cardid = new byte[32];

    /**
     * COS版本号
     */
    public byte[] cosver = new byte[64];

    /**
     * 芯片类型
     */
    public int cardtype;

    /**
     * 保留字段
     */
    public int reserve;

    public byte[] getCardid() {
        return cardid;
    }

    /**
     * Stores the caller's array reference and replaces the preallocated 32-byte buffer, so the
     * length is whatever the caller passes.
     */
    public void setCardid(byte[] cardid) {
        this.cardid = cardid;
    }

    public byte[] getCosver() {
        return cosver;
    }

    public void setCosver(byte[] cosver) {
        this.cosver = cosver;
    }

    public int getCardtype() {
        return cardtype;
    }

    public void setCardtype(int cardtype) {
        this.cardtype = cardtype;
    }

    public int getReserve() {
        return reserve;
    }

    public void setReserve(int reserve) {
        this.reserve = reserve;
    }

    @Override
    public String toString() {
        // Arrays.toString prints every byte as a signed decimal, so all 64 cosver bytes appear,
        // trailing zeros included.
        return "DeviceInfo{" +
                "cardid=" + Arrays.toString(cardid) +
                ", cosver=" + Arrays.toString(cosver) +
                ", cardtype=" + cardtype +
                ", reserve=" + reserve +
                '}';
    }
}
