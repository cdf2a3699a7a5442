/*
 * Byte values for command headers: a group byte, a command ID within that group, and payload
 * flags, plus a few plain Int settings. DeviceEventSendManager passes group and ID pairs from here
 * to getHeaderByCmdTypeID. IDs are not unique across groups, so a command is identified only by
 * its group and ID together.
 */
package com.dortevex.soundcore.spplink.service.constant

class CommandConstant {
    companion object {
        const val MIN_CMD_LENGTH = 10
        /**
         * Positions 5 and 6 match the indices where getHeaderByCmdTypeID writes cmdType and cmdId
         * in its 7-byte header.
         */
        const val GROUP_ID_POSITION = 5
        const val COMMAND_ID_POSITION = 6
        /**
         * device log command
         */
        const val COMMAND_GROUP_DEVICE_LOG: Byte = -1
        /**
         * These IDs go with COMMAND_GROUP_DEVICE_LOG, which is -1 and so is sent as the byte 0xFF.
         */
        const val COMMAND_ID_DEVICE_LOG_ENABLE_COLLECTION: Byte = 32
        const val COMMAND_ID_DEVICE_LOG_REQUEST_LIST: Byte = 33
        const val COMMAND_ID_DEVICE_LOG_START_DUMP: Byte = 34
        const val COMMAND_ID_DEVICE_LOG_DUMPING: Byte = 35
        const val COMMAND_ID_DEVICE_LOG_DELETE: Byte = 39


        const val COMMAND_GROUP_CHARGING_BOX: Byte = 7
        const val COMMAND_GROUP_BINDING_KEY: Byte = 11
        const val COMMAND_GROUP_DEVICE: Byte = 1
        const val COMMAND_GROUP_AUDIO: Byte = 24
        const val COMMAND_GROUP_MORE_SETTING: Byte = 16
        const val COMMAND_GROUP_TRANSPORT_DATA: Byte = 26
        const val COMMAND_GROUP_TRANSPORT_DATA_WITH_FILE_END_TIME: Byte = 27
        const val COMMAND_ID_OPEN_BT_TRANSPORT: Byte = 15
        const val COMMAND_ID_CLOSE_BT_TRANSPORT: Byte = 17
        /**
         * Sequence flags for a transfer: start is 0, in progress is 1, and end is 2.
         */
        const val TRANSPORT_START: Byte = 0x00
        const val TRANSPORTING: Byte = 0x01
        const val TRANSPORT_END: Byte = 0x02

        const val COMMAND_ID_GET_FILE_HEAD: Byte = 7
        const val COMMAND_ID_GET_FILE_DATA_SLICE: Byte = 8
        const val COMMAND_ID_GET_FILE_DATA_FINISHED: Byte = 10
        const val COMMAND_ID_GET_ALL_RECORD_FILE: Byte = 14

        /**
         * Byte is signed in Kotlin, so values above 0x7F need toByte(). For example, 0x88 is
         * stored as -120.
         */
        const val COMMAND_ID_DEVICE_READY_TO_BIND_KEY: Byte = 0x88.toByte()

        const val COMMAND_ID_BINDING_KEY: Byte = 0x87.toByte()

        const val COMMAND_ID_SYNC_TIME: Byte = 0xA6.toByte()

        const val COMMAND_ON: Byte = 1
        const val COMMAND_OFF: Byte = 0

        const val COMMAND_ID_GET_DEVICE_INFO: Byte = 1
        const val COMMAND_ID_DEVICE_CHARGING_STATUS: Byte = 4
        /**
         * This shares the value 4 with COMMAND_ID_DEVICE_CHARGING_STATUS, so the two differ only
         * by the group they are sent with.
         */
        const val COMMAND_ID_GET_CHARGING_BOX_CHARGING_STATUS: Byte = 4
        const val COMMAND_ID_ENTER_OTA: Byte = 11

        /**
         * This equals COMMAND_GROUP_TRANSPORT_DATA, which is also 26.
         */
        const val COMMAND_GROUP_WIFI_MODE_TEMP_ID: Byte = 26
        const val COMMAND_ID_TRANSPORTING_WITH_RECORD: Byte = 6
        const val COMMAND_GROUP_SECRET_KEY: Byte = 46
        const val COMMAND_ID_SECRET_KEY_SEN_PUBLIC_KEY: Byte = 1
        const val CHARGE_BOX_OPAQUE_STYLE = 0
        const val CHARGE_BOX_ENGLISH = 1
        /**
         * No type is written here, but toByte() makes it a Byte like the other OTA IDs, which run
         * from 0xBF down to 0xBA.
         */
        const val COMMAND_ID_CANCEL_OTA = 0xBF.toByte()
        const val COMMAND_ID_FINISH_OTA: Byte = 0xBE.toByte()
        const val COMMAND_ID_OTA_PACKET: Byte = 0xBD.toByte()
        const val COMMAND_ID_START_OTA: Byte = 0xBC.toByte()
        const val COMMAND_ID_PERPARE_OTA_PACKET: Byte = 0xBB.toByte()
        const val COMMAND_ID_END_WIFI_OTA_PACKET: Byte = 0xBA.toByte()
        /**
         * The value 16 also appears as COMMAND_ID_DELETE_FILE and COMMAND_GROUP_MORE_SETTING.
         */
        const val COMMAND_ID_SUPPLEMENT_FRAME: Byte = 16
        const val COMMAND_ID_GET_SUPPLEMENT_FRAME_FILE_DATA_SLICE: Byte = 18
        const val COMMAND_ID_GET_SUPPLEMENT_FRAME_FILE_DATA_FINISHED: Byte = 19
        const val COMMAND_ID_BATTERY_INFO: Byte = 3
        const val COMMAND_ID_DELETE_FILE: Byte = 16
        const val SUCCESS_FLAG = 4

        const val COMMAND_ID_FINDMY_ENABLE: Byte = 0xA2.toByte()
        const val COMMAND_ID_RESET_DEVICE: Byte = 0xB8.toByte()
        const val COMMAND_ID_RECORD_CONTROL: Byte = 0x82.toByte()
    }
}
