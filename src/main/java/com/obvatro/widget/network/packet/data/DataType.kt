/*
 * Lists packet data kinds, mostly as paired request and response variants.
 */
package com.obvatro.widget.network.packet.data

enum class DataType {
    NODATA,
    UNKNOWN,
    SEQUENCE_REQ,
    SEQUENCE_RES,
    GRID_REQ,
    GRID_RES,
    IF_GRID_REQ,
    IF_GRID_RES,
    COMPLEX_REQ,
    COMPLEX_RES,
}
