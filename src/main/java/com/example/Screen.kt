/*
 * Top-level destinations the app's navigation can switch between.
 */
package com.example

enum class Screen {
    BROWSER,
    TABS,
    BOOKMARKS_HISTORY,
    EARNING_REWARDS,
    PROFILE,
    SETTINGS,
    SUBSCRIPTION_PLAN,
    ADMIN_DASHBOARD
}
