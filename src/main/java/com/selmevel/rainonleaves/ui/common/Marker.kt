/*
 * Declares an empty interface, so implementing it only adds a type.
 */
package com.selmevel.rainonleaves.ui.common

interface Marker
