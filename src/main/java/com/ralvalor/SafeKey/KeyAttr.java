/*
 * Mutable record of one key's attributes: id, type, access codes, a 32-byte key buffer and retry
 * state.
 */
package com.ralvalor.SafeKey;

public class KeyAttr {


    public byte  id;

    public byte  type;

    public byte  use_Acl;

    public byte  update_Acl;

    public byte[] key= new byte[32];

    public byte  new_state;

    public byte  try_num;

    public byte  unlock_role;

    public byte  len;
}
