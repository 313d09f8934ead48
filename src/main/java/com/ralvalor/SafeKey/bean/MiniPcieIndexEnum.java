/*
 * Maps the numeric key index callers pass, such as 1 to 3 for SM2 decryption, to the two-byte card
 * ID of its encryption private key. Lookup scans the constants in order and throws
 * IllegalArgumentException for any other index, such as 99.
 */
package com.ralvalor.SafeKey.bean;

/**
 * <p>密钥索引与卡内加密私钥ID的对应关系</p>
 */
public enum MiniPcieIndexEnum {

    KEY_1(1, new byte[]{0x01, 0x01}),
    KEY_2(2, new byte[]{0x01, 0x02}),
    KEY_3(3, new byte[]{0x01, 0x03});

    /**
     * 密钥索引
     */
    private int index;

    /**
     * 加密私钥在卡内的ID
     */
    private byte[] encPrivateIndex;

    MiniPcieIndexEnum(int index, byte[] encPrivateIndex) {
        this.index = index;
        this.encPrivateIndex = encPrivateIndex;
    }

    public byte[] getEncPrivateIndex() {
        return encPrivateIndex;
    }

    /**
     * 根据密钥索引获取对应信息
     * @param index 密钥索引
     */
    public static MiniPcieIndexEnum getInfoFromIndex(int index) {
        for (MiniPcieIndexEnum t : MiniPcieIndexEnum.values()) {
            if (t.index == index) {
                return t;
            }
        }
        throw new IllegalArgumentException(String.format("MiniPcieIndexEnum 枚举转换异常[index=%d]", index));
    }
}
