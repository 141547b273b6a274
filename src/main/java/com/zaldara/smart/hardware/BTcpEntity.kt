package com.zaldara.smart.hardware

/**
 * One frame of the lock protocol. toString() gives it as hex text (the fields as the caller wrote
 * them, the rest lower-case):
 * "08" + SN (6 bytes) + MOD (2 bytes) + total frame length in bytes (2 bytes) + DATA length in
 * bytes (2 bytes) + CMD (2 bytes) + DATA + "0d". CMD thus sits at bytes 13-14 (hex characters
 * 26-29) and DATA starts at byte 15 (hex character 30), where the pages read the lock's replies.
 * DATA is written as the caller gives it; its length field counts DATA.length / 2 bytes.
 *
 * The pages write the fields under three spellings (setCMD(...), cmd and CMD, the same for MOD,
 * SN and DATA); all of them set the same four values.
 */
class BTcpEntity {
    @JvmField var CMD = ""
    @JvmField var MOD = ""
    @JvmField var SN = ""
    @JvmField var DATA = ""

    var cmd: String
        get() = CMD
        set(value) { CMD = value }
    var mod: String
        get() = MOD
        set(value) { MOD = value }
    var sn: String
        get() = SN
        set(value) { SN = value }
    var data: String
        get() = DATA
        set(value) { DATA = value }

    fun setCMD(value: String) { CMD = value }
    fun setMOD(value: String) { MOD = value }
    fun setSN(value: String) { SN = value }
    fun setDATA(value: String) { DATA = value }

    /**
     * For SN 12, MOD 4, CMD 4 and DATA 8 hex characters: (2+12+4+8+4+8+2)/2 = 20 bytes, written
     * 0014; DATA's field is 0004.
     */
    override fun toString(): String {
        // 08, SN, MOD, the two length fields (4 bytes), CMD, DATA and 0d.
        val frameLength = (2 + SN.length + MOD.length + 8 + CMD.length + DATA.length + 2) / 2
        // Each length takes four lower-case hex digits; a value above 0xffff takes more and moves
        // CMD.
        return "08" + SN + MOD + "%04x".format(frameLength) + "%04x".format(DATA.length / 2) +
                CMD + DATA + "0d"
    }
}
