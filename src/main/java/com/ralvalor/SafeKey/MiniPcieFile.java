/*
 * Describes one file by type, size, read/write/use access codes and a two-byte identifier, with a
 * toString for display.
 */
package com.ralvalor.SafeKey;

import java.util.Arrays;

public class MiniPcieFile {

    public byte type;						//文件类型
    public short room;						//文件大小
    public byte read_Acl;					//读权限
    public byte write_Acl;					//写权限
    public byte use_Acl;					//使用权限
    public byte[] id = new byte[2];		//文件标识

    @Override
    public String toString() {
        // room is a signed short, so a size above 32767 prints as a negative number.
        return "MiniPcieFile{" +
                "type=" + type +
                ", room=" + room +
                ", read_Acl=" + read_Acl +
                ", write_Acl=" + write_Acl +
                ", use_Acl=" + use_Acl +
                ", id=" + Arrays.toString(id) +
                '}';
    }
}
