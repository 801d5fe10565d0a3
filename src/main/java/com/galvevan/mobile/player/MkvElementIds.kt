/*
 * Shared constants for the MKV cue repair: EBML element IDs, with marker bits kept, for comparison
 * with readId results, plus limits and defaults.
 */
package com.galvevan.mobile.player

// EBML element IDs
internal const val ID_EBML_HEADER = 0x1A45DFA3L
internal const val ID_SEGMENT = 0x18538067L
internal const val ID_SEEK_HEAD = 0x114D9B74L
internal const val ID_SEEK = 0x4DBBL
internal const val ID_SEEK_ID = 0x53ABL
internal const val ID_SEEK_POSITION = 0x53ACL
internal const val ID_INFO = 0x1549A966L
internal const val ID_TIMECODE_SCALE = 0x2AD7B1L
internal const val ID_CUES = 0x1C53BB6BL
internal const val ID_CUE_POINT = 0xBBL
internal const val ID_CUE_TIME = 0xB3L
internal const val ID_CUE_TRACK_POSITIONS = 0xB7L
internal const val ID_CUE_CLUSTER_POSITION = 0xF1L

/**
 * Caps a single element body at 16 MiB; larger SeekHead, Info or Cues elements are not read.
 */
internal const val MAX_ELEMENT_BYTES = 16 * 1024 * 1024
internal const val DEFAULT_TIMECODE_SCALE = 1_000_000L
internal const val TAG = "MkvCuesRepair"
