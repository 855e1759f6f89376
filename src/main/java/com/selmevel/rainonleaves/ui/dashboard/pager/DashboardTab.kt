/*
 * Names five dashboard sections as constants a caller can refer to.
 */
package com.selmevel.rainonleaves.ui.dashboard.pager

enum class DashboardTab { SOUND, MEDITATION, TIMER, SETTINGS, MARKETPLACE }
