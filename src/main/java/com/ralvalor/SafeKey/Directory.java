package com.ralvalor.SafeKey;

/**
 * The id buffer holds 2 bytes and the name buffer holds 8.
 */
public class Directory {

    public byte[] id = new byte[2]; 	// 容器ID

    public byte type;					// COS/JAVA

    public short room;					// 剩余空间

    public byte create_Acl;			// 创建权限控制码

    public byte delete_Acl;			// 删除权限控制码

    public byte key_Acl;				// 通道保护状态控制码

    public byte[] name = new byte[8]; 	// 容器名

}
