/*
 * Marks a categories page in the dashboard pager as local or online.
 */
package com.selmevel.rainonleaves.ui.dashboard.pager

enum class ContentSource { LOCAL, ONLINE }
