/*
 * Keeps the app's persistent flags, counters and settings in one private SharedPreferences file,
 * so that separate components can share state by reading and writing the same keys. Each getter
 * reads one key and returns a fixed default when the key is absent. Every write goes through
 * editPrefs, which commits synchronously. The keys fall into groups: first-run setup, boot
 * recovery (a deadline in elapsed milliseconds plus a relaunch counter), runtime visibility flags,
 * a focus-regain window with its counter, a one-shot relaunch flag, and user settings for the
 * server URL and remote control.
 */
package management.screen.smandroid

import android.content.Context
import android.content.SharedPreferences

object PrefsManager {
    /**
     * Renaming this file name or any key below would leave previously stored values unread, so the
     * getters would fall back to their defaults.
     */
    private const val PREFS_NAME = "smandroid_prefs"
    private const val KEY_SETUP_DONE = "setup_done"
    private const val KEY_RUN_ON_BOOT = "run_on_boot"
    private const val KEY_MAIN_IN_FOREGROUND = "main_in_foreground"
    private const val KEY_SETTINGS_OPEN = "settings_open"
    private const val KEY_BOOT_GRACE_DEADLINE_ELAPSED_MS = "boot_grace_deadline_elapsed_ms"
    private const val KEY_BOOT_RELAUNCH_COUNT = "boot_relaunch_count"
    private const val KEY_ALLOW_FOCUS_REGAIN = "allow_focus_regain"
    private const val KEY_FOCUS_REGAIN_WINDOW_START_ELAPSED_MS = "focus_regain_window_start_elapsed_ms"
    private const val KEY_FOCUS_REGAIN_COUNT = "focus_regain_count"
    private const val KEY_RELAUNCH_ON_NEXT_OPEN = "relaunch_on_next_open"
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_REMOTE_CTRL = "remote_control"

    /**
     * Returned by getServerUrl when no URL has been stored.
     */
    const val DEFAULT_URL = "https://screen.management/"

    /**
     * Looks the preferences up on every call and caches no instance, so any Context from the same
     * app reaches the same file.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ── First-run ───────────────────────────────────────────────────────────

    fun isSetupDone(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_SETUP_DONE, false)

    fun setSetupDone(ctx: Context, v: Boolean) =
        prefs(ctx).editPrefs { putBoolean(KEY_SETUP_DONE, v) }

    // ── Run on boot ─────────────────────────────────────────────────────────

    fun getRunOnBoot(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_RUN_ON_BOOT, true)

    fun setRunOnBoot(ctx: Context, v: Boolean) =
        prefs(ctx).editPrefs { putBoolean(KEY_RUN_ON_BOOT, v) }

    /**
     * Returns 0 until a deadline is set, and again after clearBootRecoveryState.
     */
    fun getBootGraceDeadlineElapsedMs(ctx: Context): Long =
        prefs(ctx).getLong(KEY_BOOT_GRACE_DEADLINE_ELAPSED_MS, 0L)

    fun setBootGraceDeadlineElapsedMs(ctx: Context, v: Long) =
        prefs(ctx).editPrefs { putLong(KEY_BOOT_GRACE_DEADLINE_ELAPSED_MS, v) }

    /**
     * Returns 0 when absent, so counting starts from zero after a clear.
     */
    fun getBootRelaunchCount(ctx: Context): Int =
        prefs(ctx).getInt(KEY_BOOT_RELAUNCH_COUNT, 0)

    fun setBootRelaunchCount(ctx: Context, v: Int) =
        prefs(ctx).editPrefs { putInt(KEY_BOOT_RELAUNCH_COUNT, v) }

    /**
     * Removes both boot-recovery keys in a single commit, so the getters return their 0 defaults
     * afterwards.
     */
    fun clearBootRecoveryState(ctx: Context) =
        prefs(ctx).editPrefs {
            remove(KEY_BOOT_GRACE_DEADLINE_ELAPSED_MS)
            remove(KEY_BOOT_RELAUNCH_COUNT)
        }

    // ── Runtime state ───────────────────────────────────────────────────────

    fun isMainInForeground(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_MAIN_IN_FOREGROUND, false)

    /**
     * Persisted rather than held in memory, so other components can read it; the default is false.
     */
    fun setMainInForeground(ctx: Context, v: Boolean) =
        prefs(ctx).editPrefs { putBoolean(KEY_MAIN_IN_FOREGROUND, v) }

    fun isSettingsOpen(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_SETTINGS_OPEN, false)

    fun setSettingsOpen(ctx: Context, v: Boolean) =
        prefs(ctx).editPrefs { putBoolean(KEY_SETTINGS_OPEN, v) }

    /**
     * Defaults to true when nothing has been stored.
     */
    fun getAllowFocusRegain(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_ALLOW_FOCUS_REGAIN, true)

    fun setAllowFocusRegain(ctx: Context, v: Boolean) =
        prefs(ctx).editPrefs { putBoolean(KEY_ALLOW_FOCUS_REGAIN, v) }

    fun getFocusRegainWindowStartElapsedMs(ctx: Context): Long =
        prefs(ctx).getLong(KEY_FOCUS_REGAIN_WINDOW_START_ELAPSED_MS, 0L)

    fun setFocusRegainWindowStartElapsedMs(ctx: Context, v: Long) =
        prefs(ctx).editPrefs { putLong(KEY_FOCUS_REGAIN_WINDOW_START_ELAPSED_MS, v) }

    fun getFocusRegainCount(ctx: Context): Int =
        prefs(ctx).getInt(KEY_FOCUS_REGAIN_COUNT, 0)

    fun setFocusRegainCount(ctx: Context, v: Int) =
        prefs(ctx).editPrefs { putInt(KEY_FOCUS_REGAIN_COUNT, v) }

    /**
     * Writes explicit zeros instead of removing the keys; the getters return 0 either way, and
     * both values change in one commit.
     */
    fun resetFocusRegainWindow(ctx: Context) =
        prefs(ctx).editPrefs {
            putLong(KEY_FOCUS_REGAIN_WINDOW_START_ELAPSED_MS, 0L)
            putInt(KEY_FOCUS_REGAIN_COUNT, 0)
        }

    fun setRelaunchOnNextOpen(ctx: Context, v: Boolean) =
        prefs(ctx).editPrefs { putBoolean(KEY_RELAUNCH_ON_NEXT_OPEN, v) }

    /**
     * Read-and-clear: the flag is reset only when it was true. For example, after
     * setRelaunchOnNextOpen(true), the first call returns true and stores false, and a second call
     * returns false without writing.
     */
    fun consumeRelaunchOnNextOpen(ctx: Context): Boolean {
        val p = prefs(ctx)
        val v = p.getBoolean(KEY_RELAUNCH_ON_NEXT_OPEN, false)
        if (v) p.editPrefs { putBoolean(KEY_RELAUNCH_ON_NEXT_OPEN, false) }
        return v
    }

    // ── Settings ────────────────────────────────────────────────────────────

    fun getServerUrl(ctx: Context): String =
        prefs(ctx).getString(KEY_SERVER_URL, DEFAULT_URL) ?: DEFAULT_URL

    /**
     * Stores the string exactly as given, without checking it.
     */
    fun setServerUrl(ctx: Context, url: String) =
        prefs(ctx).editPrefs { putString(KEY_SERVER_URL, url) }

    /**
     * Remote control is on by default.
     */
    fun getRemoteControl(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_REMOTE_CTRL, true)

    fun setRemoteControl(ctx: Context, v: Boolean) =
        prefs(ctx).editPrefs { putBoolean(KEY_REMOTE_CTRL, v) }

    // ── Helper ──────────────────────────────────────────────────────────────
    private inline fun SharedPreferences.editPrefs(block: SharedPreferences.Editor.() -> Unit) {
        // commit writes synchronously before returning; its boolean result is not passed back to
        // callers.
        val e = edit(); e.block(); e.commit()
    }
}
